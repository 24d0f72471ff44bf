/*
 * Immutable record of one chat message or room notice. The display time is taken when the object
 * is built, not when the message was sent.
 */
package net.ralnera.vivo_chat.adapters.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RoomMessageModel {

    private final int roomId;
    private final String userName;
    private final String message;
    private final RoomMessageType type;
    private final String time;
    /**
     * Shared by every instance. Formats as 24-hour hours and minutes, for example 09:05, with no
     * date part.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final String destinationUsername;

    /**
     * Leaves destinationUsername null.
     */
    public RoomMessageModel(int roomId, String userName, String message, RoomMessageType type) {
        this(roomId, userName, message, type, null);
    }

    public RoomMessageModel(int roomId, String userName, String message, RoomMessageType type, String destinationUsername) {
        this.roomId = roomId;
        this.userName = userName;
        this.message = message;
        this.type = type;
        this.destinationUsername = destinationUsername;
        // Stamps the construction moment, so two messages built a day apart can show the same
        // time.
        this.time = dateFormat.format(new Date());
    }

    public int getRoomId() {
        return roomId;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public RoomMessageType getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getDestinationUsername() {
        return destinationUsername;
    }

}
