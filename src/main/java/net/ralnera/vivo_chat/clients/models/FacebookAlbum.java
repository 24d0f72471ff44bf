/*
 * Immutable, serializable record of one album: its id, name, photo count and cover photo id. Every
 * field is final and set only in the constructor, so an instance cannot change after it is built.
 */
package net.ralnera.vivo_chat.clients.models;

import java.io.Serializable;

public class FacebookAlbum implements Serializable {
    private final String id, name;
    private final int photoCount;
    private final String coverPhotoId;

    public FacebookAlbum(String id, String name, int photoCount, String coverPhotoId) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverPhotoId = coverPhotoId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public String getCoverPhotoId() {
        return coverPhotoId;
    }
}
