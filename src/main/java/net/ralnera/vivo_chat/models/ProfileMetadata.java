/*
 * Round-trips itself through JSON: toJson writes the public fields and fromJson reads them back,
 * ignoring unknown keys. With NON_EMPTY, null and empty strings are left out of the output.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Extra profile data, stored serialized into JSON in Profile.profileData.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ProfileMetadata {
    public String facebookId;
    public String facebookPhotoSmall; // nullable
    public String facebookPhotoLarge; // nullable
    /**
     * Primitive, so it reads as 0 when the stored JSON lacks the key.
     */
    public int facebookPhotoAlbumCount;
    public String innerAvatar;

    public ProfileMetadata() {
    }

    public String toJson() throws JsonProcessingException {
        // A new ObjectMapper is created on every call; nothing is shared between calls.
        ObjectMapper jsonMapper = new ObjectMapper();
        return jsonMapper.writeValueAsString(this);
    }

    /**
     * Throws IOException on malformed JSON; Profile.getTypedProfileMetadata catches it and falls
     * back to an empty instance.
     */
    public static ProfileMetadata fromJson(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, ProfileMetadata.class);
    }
}
