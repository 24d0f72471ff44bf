// Stand-in for org.limeprotocol.Node of the LIME Java library.
package org.limeprotocol;

/**
 * An address with an optional instance, written name@domain/instance. The instance is everything
 * after the first '/', so it may itself hold '#' or '@'.
 */
public class Node extends Identity {

    private String instance;

    public Node(String name, String domain, String instance) {
        super(name, domain);
        this.instance = instance;
    }

    public Node(String name, String domain) {
        this(name, domain, null);
    }

    public Node(Identity identity) {
        this(identity.getName(), identity.getDomain(), null);
    }

    /**
     * "joao" gives name "joao" with no domain and no instance.
     */
    public static Node parse(String value) {
        String instance = null;
        int slash = value.indexOf('/');
        if (slash >= 0) {
            instance = value.substring(slash + 1);
            value = value.substring(0, slash);
        }
        int at = value.indexOf('@');
        if (at < 0) {
            return new Node(value, null, instance);
        }
        return new Node(value.substring(0, at), value.substring(at + 1), instance);
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    @Override
    public String toString() {
        return instance == null ? super.toString() : super.toString() + "/" + instance;
    }
}
