/*
 * Holds a user profile read from JSON. Its extra data arrives as a JSON string in profileData, and
 * getTypedProfileMetadata decodes that string into a ProfileMetadata on each call.
 */
package net.ralnera.vivo_chat.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {
    /**
     * Log tag, taken from the class name.
     */
    private static final String TAG = Profile.class.getSimpleName();
    @JsonProperty("IdProfile")
    public Integer idProfile;

    @JsonProperty("IdAccount")
    public Integer idAccount;

    @JsonProperty("CreationDate")
    public Date creationDate;

    @JsonProperty("LastUpdateDate")
    public Date lastUpdateDate;

    @JsonProperty("IsActive")
    public Boolean isActive;

    @JsonProperty("IdProfileType")
    public Integer idProfileType;

    @JsonProperty("ProfileIdentifier")
    public String profileIdentifier;

    /**
     * Raw JSON text that getTypedProfileMetadata parses; it is not parsed when the profile itself
     * is read.
     */
    @JsonProperty("ProfileData")
    public String profileData;

    @JsonProperty("AccountUserName")
    public String accountUserName;

    /**
     * Never returns null. A null profileData, a parse error (logged together with the raw text) or
     * a parse that yields null, such as the text "null", all give a fresh empty ProfileMetadata.
     * Each call builds a new object, so edits to it reach profileData only if the caller
     * serializes it with toJson and stores the result.
     */
    public ProfileMetadata getTypedProfileMetadata() {
        ProfileMetadata result = null;
        if (profileData != null) {
            try {
                result = ProfileMetadata.fromJson(profileData);
            } catch (Exception e) {
                Log.e(TAG, "Could not load profile metadata ('" + profileData + "': " + e.getMessage());
            }
        }
        if (result == null) {
            result = new ProfileMetadata();
        }
        return result;
    }
}
