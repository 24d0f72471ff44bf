/*
 * Lists every kind of room entry as direction × visibility × media (text, image, audio, video),
 * plus one room-information entry.
 */
package net.ralnera.vivo_chat.adapters.models;

public enum RoomMessageType {

    RoomInformation,
    IncomingMessage,
    OutgoingMessage,
    IncomingPrivateMessage,
    OutgoingPrivateMessage,
    IncomingPublicMessage,
    IncomingPublicToMyselfMessage,
    OutgoingPublicMessage,
    IncomingImage,
    OutgoingImage,
    IncomingPrivateImage,
    OutgoingPrivateImage,
    IncomingPublicImage,
    IncomingPublicToMyselfImage,
    OutgoingPublicImage,
    IncomingAudio,
    OutgoingAudio,
    IncomingPrivateAudio,
    OutgoingPrivateAudio,
    IncomingPublicAudio,
    IncomingPublicToMyselfAudio,
    OutgoingPublicAudio,
    IncomingVideo,
    OutgoingVideo,
    IncomingPrivateVideo,
    OutgoingPrivateVideo,
    IncomingPublicVideo,
    IncomingPublicToMyselfVideo,
    OutgoingPublicVideo;

    /**
     * The value is the declaration position: RoomInformation is 0 and OutgoingPublicVideo is 28.
     * Inserting or reordering constants changes the numbers.
     */
    public int getValue() {
        return ordinal();
    }

    /**
     * True for the four incoming text variants. Outgoing types and RoomInformation return false
     * here and in the three checks below, which follow the same four-variant pattern for image,
     * audio and video.
     */
    public boolean isIncomingMessage() {
        return equals(IncomingPrivateMessage) || equals(IncomingPublicMessage) || equals(IncomingPublicToMyselfMessage) ||
               equals(IncomingMessage);
    }

    public boolean isIncomingImage() {
        return equals(IncomingPrivateImage) || equals(IncomingPublicImage) || equals(IncomingPublicToMyselfImage) ||
               equals(IncomingImage);
    }

    public boolean isIncomingAudio() {
        return equals(IncomingPrivateAudio) || equals(IncomingPublicAudio) || equals(IncomingPublicToMyselfAudio) ||
               equals(IncomingAudio);
    }

    public boolean isIncomingVideo() {
        return equals(IncomingPrivateVideo) || equals(IncomingPublicVideo) || equals(IncomingPublicToMyselfVideo) ||
               equals(IncomingVideo);
    }

}
