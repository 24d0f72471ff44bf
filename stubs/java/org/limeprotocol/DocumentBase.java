// Stand-in for org.limeprotocol.DocumentBase of the LIME Java library.
package org.limeprotocol;

/**
 * Base of the documents. The media type is not part of the document's JSON: it travels beside
 * it, as the envelope's "type".
 */
public abstract class DocumentBase implements Document {

    private final transient MediaType mediaType;

    public DocumentBase(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public MediaType getMediaType() {
        return mediaType;
    }
}
