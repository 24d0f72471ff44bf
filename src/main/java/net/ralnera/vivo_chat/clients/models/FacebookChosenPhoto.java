/*
 * A photo whose id may be null, where isChosen is true only when an id was given.
 */
package net.ralnera.vivo_chat.clients.models;

public class FacebookChosenPhoto extends FacebookPhoto {
    public FacebookChosenPhoto() {
        super(null);
    }

    public FacebookChosenPhoto(String id) {
        super(id);
    }

    public boolean isChosen() {
        return (getId() != null);
    }
}
