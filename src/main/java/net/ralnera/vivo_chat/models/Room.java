/*
 * Holds a chat room read from JSON: identity, category and classification, owner, activity flags
 * and session counts. The accessors are marked @JsonIgnore so that Jackson binds only the
 * annotated public fields.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Room implements Serializable {

    @JsonProperty("IdRoom")
    public Integer idRoom;

    @JsonProperty("Name")
    public String name;

    @JsonProperty("IdCategory")
    public Integer idCategory;

    @JsonProperty("CategoryName")
    public String categoryName;

    @JsonProperty("IdClassification")
    public Integer idClassification;

    @JsonProperty("ClassificationName")
    public String classificationName;

    @JsonProperty("Description")
    public String description;

    @JsonProperty("ActiveSessionsCount")
    public Integer activeSessionsCount;

    @JsonProperty("IsModerated")
    public Boolean isModerated;

    @JsonProperty("IdAccountOwner")
    public Integer idAccountOwner;

    @JsonProperty("CreationDate")
    public Date creationDate;

    @JsonProperty("LastUpdateDate")
    public Date lastUpdateDate;

    @JsonProperty("IsActive")
    public Boolean isActive;

    /**
     * Limit on sessions across the room, held as a Short; null when absent.
     */
    @JsonProperty("GlobalSessionCountLimit")
    public Short globalSessionCountLimit;

    /**
     * Unboxes activeSessionsCount, so callers need a count that was actually supplied; a null
     * count throws NullPointerException here.
     */
    @JsonIgnore
    public int getActiveSessionsCount() {
        return activeSessionsCount;
    }

    /**
     * Used when a Room is built in code rather than read from JSON.
     */
    @JsonIgnore
    public void setIdRoom(Integer idRoom) {
        this.idRoom = idRoom;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }
}
