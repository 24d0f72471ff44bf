/*
 * Payload pairing a phone number with a message text, written under the Portuguese keys "telefone"
 * and "mensagem" instead of the field names. It is built only through its two-argument
 * constructor.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FlagUserModel {

    @JsonProperty("telefone")
    public String phoneNumber;

    @JsonProperty("mensagem")
    public String message;

    public FlagUserModel(String phoneNumber, String message) {
        this.phoneNumber = phoneNumber;
        this.message = message;
    }
}
