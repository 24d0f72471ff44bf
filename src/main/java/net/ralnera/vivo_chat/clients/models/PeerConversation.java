/*
 * LIME document for a peer invitation event whose type is REQUEST, ACCEPT, DENY or LEAVE. The
 * media type is parsed once and given to DocumentBase. type is null until setType is called.
 */
package net.ralnera.vivo_chat.clients.models;

import java.io.Serializable;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;

public class PeerConversation extends DocumentBase implements Serializable {

	public enum EventType {
		REQUEST,
		ACCEPT,
		DENY,
		LEAVE
	}

	public static final String MIME_TYPE = "application/vnd.takenet.chat.invitation+json";
	private static final MediaType mediaType = MediaType.parse(MIME_TYPE);

    private EventType type;


    public PeerConversation() {
        super(mediaType);
    }

    public EventType getType() {
		return type;
	}
	public void setType(EventType type) {
		this.type = type;
	}

}
