/*
 * Holds a login session read from JSON, with unknown keys ignored. The session and its access key
 * are UUIDs, and the session ties together an account, a profile, an interface and a store by id.
 * The interface and profile type each come as both an id and a name.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {

    /**
     * Same kind of UUID key as Account.accessKey; it is parsed from its string form.
     */
    @JsonProperty("AccessKey")
    public UUID accessKey;

    @JsonProperty("CallbackUri")
    public String callbackUri;

    @JsonProperty("CreationDate")
    public Date creationDate;

    @JsonProperty("IdAccount")
    public Integer idAccount;

    /**
     * Interface id as a Byte, paired with the readable interfaceName below.
     */
    @JsonProperty("IdInterface")
    public Byte idInterface;

    @JsonProperty("IdProfile")
    public Integer idProfile;

    @JsonProperty("IdSession")
    public UUID idSession;

    @JsonProperty("IsActive")
    public Boolean isActive;

    @JsonProperty("LastUpdateDate")
    public Date lastUpdateDate;

    /**
     * Password carried as plain text in the JSON.
     */
    @JsonProperty("Password")
    public String password;

    @JsonProperty("UserName")
    public String userName;

    @JsonProperty("IdStore")
    public Integer idStore;

    @JsonProperty("InterfaceName")
    public String interfaceName;

    @JsonProperty("ProfileTypeName")
    public String profileTypeName;

    @JsonProperty("IdProfileType")
    public Integer idProfileType;

    @JsonProperty("ProfileIdentifier")
    public String profileIdentifier;
}
