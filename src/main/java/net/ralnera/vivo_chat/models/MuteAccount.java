/*
 * Names one account by id, under the key IdAccount.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MuteAccount implements Serializable {

    @JsonProperty("IdAccount")
    public Integer idAccount;

    /**
     * The no-argument constructor lets Jackson instantiate the class before filling idAccount.
     */
    public MuteAccount() {
    }

    /**
     * Factory that fills only the id; a null id is stored as null.
     */
    public static MuteAccount create(Integer id) {
        MuteAccount muteAccount = new MuteAccount();
        muteAccount.idAccount = id;
        return muteAccount;
    }

}
