// Stand-in for org.limeprotocol.Identity of the LIME Java library.
package org.limeprotocol;

/**
 * An address without instance, written name@domain (just name when there is no domain).
 */
public class Identity {

    private String name;
    private String domain;

    public Identity(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return domain == null ? name : name + "@" + domain;
    }
}
