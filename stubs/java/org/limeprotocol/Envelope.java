// Stand-in for org.limeprotocol.Envelope of the LIME Java library.
package org.limeprotocol;

/**
 * What every envelope carries: its id and the sender and recipient nodes.
 */
public abstract class Envelope {

    private String id;
    private Node from;
    private Node to;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Node getFrom() {
        return from;
    }

    public void setFrom(Node from) {
        this.from = from;
    }

    public Node getTo() {
        return to;
    }

    public void setTo(Node to) {
        this.to = to;
    }
}
