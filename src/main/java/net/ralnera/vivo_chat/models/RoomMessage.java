/*
 * Message addressed to a room as a whole: the room id and the text, under the keys IdRoom and
 * Text. It can be built only through its constructor and is the base for PublicMessage.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoomMessage {

    @JsonProperty("IdRoom")
    public Integer idRoom;

    @JsonProperty("Text")
    public String text;

    public RoomMessage(Integer idRoom, String text) {
        this.idRoom = idRoom;
        this.text = text;
    }
}
