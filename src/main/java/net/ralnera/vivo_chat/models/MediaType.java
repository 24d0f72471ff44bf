package net.ralnera.vivo_chat.models;

import android.support.annotation.NonNull;

import java.net.URLConnection;

public enum MediaType {
    Unknown,
    Image,
    Photo,
    Music,
    Audio,
    Video,
    ProfilePictures;

    /**
     * The check is by prefix only, so "audio/mpeg" gives Audio. Photo, Music and ProfilePictures
     * are never returned.
     */
    public static MediaType parseFromMimeType(@NonNull String mimeType) {
        return mimeType.startsWith("audio") ? MediaType.Audio : mimeType.startsWith("image") ? MediaType.Image : mimeType.startsWith("video") ? MediaType.Video : MediaType.Unknown;
    }

    /**
     * Method that tries to figure out the mime type for an audio/video by looking into the extension
     * of the file and compares with a given MediaType if is Audio or Video to be able to identify the
     * the correct mime type.
     *
     * @param name file name (or full path) of the item
     * @param type optional. Can be pass as null.
     * @return In case of an extension not found, returns null.
     */
    public static String getMimeTypeFromNameOrMediaType(String name, MediaType type) {
        // A null guess throws inside the try and is swallowed, so null comes back as is. For
        // example, a guessed "video/mp4" becomes "audio/mp4" when type is Audio.
        String mime = URLConnection.guessContentTypeFromName(name);
        try {
            if (type == MediaType.Video && mime.contains("audio")) {
                mime = mime.replace("audio", "video");
            } else if (type == MediaType.Audio && mime.contains("video")) {
                mime = mime.replace("video", "audio");
            }
        } catch (Exception e) {
        }
        return mime;
    }

    /**
     * Indexes by ordinal, so the constant order is part of the format. An out-of-range i throws.
     */
    public static MediaType getEnum(int i) {
        return values()[i];
    }

    /**
     * Photo is reported as "Image" and Music as "Audio". ProfilePictures falls to "Unknown".
     */
    @Override
    public String toString() {
        switch (this) {
            case Image:
            case Photo:
                return "Image";
            case Music:
            case Audio:
                return "Audio";
            case Video:
                return "Video";
            default:
                return "Unknown";
        }
    }
}
