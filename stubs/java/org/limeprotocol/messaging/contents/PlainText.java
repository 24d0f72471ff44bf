// Stand-in for org.limeprotocol.messaging.contents.PlainText of the LIME Java library.
package org.limeprotocol.messaging.contents;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;

/**
 * Text content; on the wire the content is the JSON string itself.
 */
public class PlainText extends DocumentBase {

    public static final String MIME_TYPE = "text/plain";

    private final String text;

    public PlainText(String text) {
        super(MediaType.parse(MIME_TYPE));
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
