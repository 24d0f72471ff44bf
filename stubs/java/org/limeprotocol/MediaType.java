// Stand-in for org.limeprotocol.MediaType of the LIME Java library.
package org.limeprotocol;

/**
 * A MIME type such as "text/plain", kept as written.
 */
public class MediaType {

    private final String value;

    private MediaType(String value) {
        this.value = value;
    }

    public static MediaType parse(String value) {
        return new MediaType(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
