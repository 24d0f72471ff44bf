/*
 * Describes one event from JSON, keyed by a UUID and tied to a session by idSession. Type, status
 * and source are small Byte codes; type and status also arrive with a readable name or
 * description. Events can chain through idEventParent and can target an account by id or user
 * name. Every field is boxed, so any key the JSON omits stays null.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    /**
     * UUID parsed from its string form; a malformed value makes Jackson fail the whole read.
     */
    @JsonProperty("IdEvent")
    public UUID idEvent;

    @JsonProperty("IdSession")
    public UUID idSession;

    @JsonProperty("IdEventType")
    public Byte idEventType;

    @JsonProperty("EventTypeName")
    public String eventTypeName;

    @JsonProperty("CreationDate")
    public Date creationDate;

    /**
     * Carried as Long, so values beyond the int range are kept intact.
     */
    @JsonProperty("CorrelationalId")
    public Long correlationalId;

    @JsonProperty("IdEventStatus")
    public Byte idEventStatus;

    @JsonProperty("StatusDescription")
    public String statusDescription;

    @JsonProperty("Text")
    public String text;

    @JsonProperty("LastUpdateDate")
    public Date lastUpdateDate;

    @JsonProperty("SessionCallbackUri")
    public String sessionCallbackUri;

    /**
     * Number of consumer attempts reported by the server; null when not sent.
     */
    @JsonProperty("ConsumerTryCount")
    public Integer consumerTryCount;

    @JsonProperty("IdEventSource")
    public Byte idEventSource;

    @JsonProperty("AccountDestinationUserName")
    public String accountDestinationUserName;

    @JsonProperty("IdEventParent")
    public UUID idEventParent;

    @JsonProperty("IdAccountDestination")
    public Integer idAccountDestination;

    @JsonProperty("IdProfile")
    public Integer idProfile;

    @JsonProperty("IdProfileType")
    public Integer idProfileType;

    @JsonProperty("IdRoom")
    public Integer idRoom;

    @JsonProperty("IdBillingGateway")
    public Short idBillingGateway;

    @JsonProperty("UserName")
    public String userName;

    /**
     * Binds the key "LA" to a field of the same name.
     */
    @JsonProperty("LA")
    public String LA;
}
