/*
 * Jackson model linking a session to a room, read and written under capitalised JSON names with
 * unknown properties ignored; create fills only the two ids.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionRoom {

	@JsonProperty("IdSession")
	public UUID idSession;

	@JsonProperty("IdRoom")
	public int idRoom;

	@JsonProperty("IsActive")
	public boolean isActive;

	@JsonProperty("CreationDate")
	public Date creationDate;

	@JsonProperty("LastUpdateDate")
	public Date lastUpdateDate;

	/**
	 * Leaves isActive false and both dates null, so callers must set them when they need them.
	 */
	public static SessionRoom create(UUID idSession, int idRoom)
	{
		SessionRoom session = new SessionRoom();
		session.idSession = idSession;
		session.idRoom = idRoom;
		return session;
	}
}
