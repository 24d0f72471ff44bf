/*
 * LIME document that pairs an alias node with a target node. Its media type is parsed once from
 * MIME_TYPE and shared by every instance. Both constructors pass that media type to DocumentBase.
 * Only the one-argument constructor fills the alias, and target stays null until setTarget is
 * called.
 */
package net.ralnera.vivo_chat.clients.models;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;
import org.limeprotocol.Node;

public class Alias extends DocumentBase {

	public static final String MIME_TYPE = "application/vnd.iris.alias+json";
    private static final MediaType mediaType = MediaType.parse(MIME_TYPE);

    private Node target;
    private Node alias;

    public Alias(Node alias) {
        super(mediaType);
        this.alias = alias;
    }

    public Alias() {
        super(mediaType);
    }

    public Node getTarget() {
        return target;
    }

    public void setTarget(Node target) {
        this.target = target;
    }

    public Node getAlias() {
        return alias;
    }

    public void setAlias(Node alias) {
        this.alias = alias;
    }
}
