/*
 * Message posted in a room and addressed to one account in it. It adds IdAccountDestination to the
 * IdRoom and Text that RoomMessage provides.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PublicMessage extends RoomMessage {

    @JsonProperty("IdAccountDestination")
    public Integer idAccountDestination;

    public PublicMessage(Integer idRoom, Integer idAccountDestination, String text) {
        super(idRoom, text);
        this.idAccountDestination = idAccountDestination;
    }
}
