// Stand-in for org.limeprotocol.Message of the LIME Java library.
package org.limeprotocol;

/**
 * A message; its type is the media type of its content. A received message of a type with no
 * registered document class keeps its type and has no content.
 */
public class Message extends Envelope {

    private MediaType type;
    private Document content;

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public Document getContent() {
        return content;
    }

    public void setContent(Document content) {
        this.content = content;
        this.type = content.getMediaType();
    }
}
