/*
 * Serializable holder for one final photo id, which may be null.
 */
package net.ralnera.vivo_chat.clients.models;

import java.io.Serializable;

public class FacebookPhoto implements Serializable {
    private final String id;

    public FacebookPhoto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
