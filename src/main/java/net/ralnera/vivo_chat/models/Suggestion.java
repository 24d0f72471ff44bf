/*
 * Jackson model of a suggestion with contact details, a rank and the text, mapped to lowercase
 * JSON names; unknown properties are ignored and a missing rank stays 0.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Suggestion {

    @JsonProperty("email")
    public String email;

    @JsonProperty("name")
    public String name;

    @JsonProperty("phoneNumber")
    public String phoneNumber;

    @JsonProperty("rank")
    public int rank;

    @JsonProperty("suggestion")
    public String suggestion;
}
