/*
 * LIME document for a room invitation event, carrying a room id and a REQUEST or DENY type. The
 * media type is parsed once from MIME_TYPE and handed to DocumentBase in the only constructor.
 * idRoom stays 0 and type stays null until their setters run.
 */
package net.ralnera.vivo_chat.clients.models;

import java.io.Serializable;

import org.limeprotocol.DocumentBase;
import org.limeprotocol.MediaType;

public class GeoRoomConversation extends DocumentBase implements Serializable {

	public enum GeoEventType {
		REQUEST,
		DENY;
	}

	public static final String MIME_TYPE = "application/vnd.takenet.chat.roominvitation+json";
	private static final MediaType mediaType = MediaType.parse(MIME_TYPE);

	private int idRoom;
    private GeoEventType type;
    
    public GeoRoomConversation() {
        super(mediaType);
    }

	public int getIdRoom() {
		return idRoom;
	}

	public void setIdRoom(int idRoom) {
		this.idRoom = idRoom;
	}

	public GeoEventType getType() {
		return type;
	}
	public void setType(GeoEventType type) {
		this.type = type;
	}

}
