/*
 * Holds an account as read from or written to JSON, with each annotated field bound to a
 * capitalized key and unknown keys ignored. Identity rests on the user name alone: equals,
 * hashCode and toString all read only userName, so two accounts with different ids but the same
 * name compare equal.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Account implements Serializable {

    @JsonProperty("UserName")
    public String userName;

    @JsonProperty("IdAccount")
    public Integer idAccount;

    @JsonProperty("CreationDate")
    public Date creationDate;

    @JsonProperty("LastUpdateDate")
    public Date lastUpdateDate;

    @JsonProperty("IsActive")
    public Boolean isActive;

    @JsonProperty("IdGender")
    public Byte idGender;

    @JsonProperty("SessionIdInterface")
    public Byte sessionIdInterface;

    @JsonProperty("SessionInterfaceName")
    public String sessionInterfaceName;

    @JsonProperty("IdStore")
    public Integer idStore;

    @JsonProperty("IsStoreModerator")
    public Boolean isStoreModerator;

    @JsonProperty("BirthDate")
    public Date birthDate;

    @JsonProperty("AccessKey")
    public UUID accessKey;

    @JsonProperty("Password")
    public String password;

    @JsonProperty("CurrentPassword")
    public String currentPassword;

    @JsonProperty("IsTemporary")
    public Boolean isTemporary;

    public String avatarLink;

    public Account() {
    }

    public Account(String userName) {
        this.userName = userName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        // Two accounts whose userName is null count as equal; every other field is ignored.
        return userName != null ? userName.equals(account.userName) : account.userName == null;

    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so equal accounts always share a hash; a null name
        // hashes to 0.
        return userName != null ? userName.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns the bare user name, which is null when no name was set.
        return userName;
    }
}
