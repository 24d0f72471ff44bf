/*
 * Pairs an account id with a room id under the keys IdAccount and IdRoom; as primitive ints, a
 * missing key leaves the value 0.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlacklistAccountRoom  implements Serializable {
    @JsonProperty("IdAccount")
    public int idAccount;

    @JsonProperty("IdRoom")
    public int idRoom;

}
