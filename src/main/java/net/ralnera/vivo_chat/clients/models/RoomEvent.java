/*
 * LIME document reporting that a member JOINED or LEFT a room. The shared media type is parsed
 * once from MIME_TYPE, and event is null until it is set.
 */
package net.ralnera.vivo_chat.clients.models;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;

public class RoomEvent extends DocumentBase {

	public static final String MIME_TYPE = "application/vnd.takenet.chat.event+json";
    private static final MediaType mediaType = MediaType.parse(MIME_TYPE);

	public enum Event {
		JOINED,
		LEFT
	}

	private Event event;

	public RoomEvent() {
		super(mediaType);
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
}
