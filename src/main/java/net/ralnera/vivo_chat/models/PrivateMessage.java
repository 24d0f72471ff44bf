/*
 * Direct message payload: a destination account id and the text, sent under the keys
 * IdAccountDestination and Text.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivateMessage {

    @JsonProperty("IdAccountDestination")
    public Integer idAccountDestination;

    @JsonProperty("Text")
    public String text;

    public PrivateMessage(Integer idAccountDestination, String text) {
        this.idAccountDestination = idAccountDestination;
        this.text = text;
    }
}
