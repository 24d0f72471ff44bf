/*
 * Recognises media bucket links in chat text and extracts media ids or URIs from them. Three
 * precompiled patterns, one per media kind, differ only in the path letter: i, a or v. The is*Url
 * checks report whether such a link appears anywhere in the text. The getId* methods rebuild the
 * id as that letter plus the captured code, and the get*UriFromMessage methods parse the whole
 * matched link into a Uri. Every method uses find, so the link may sit inside a longer message,
 * and the first match wins.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaBucketUrlPatternUtil {

    /**
     * Each prefix is the same letter that appears in the path of its pattern, so prepending it to
     * group 3 restores the full path segment.
     */
    private final static String PREFIX_IMAGE = "i";
    private final static String PREFIX_AUDIO = "a";
    private final static String PREFIX_VIDEO = "v";

    /**
     * Group 2 captures the whole link and group 3 the 2 to 20 alphanumeric characters after the
     * letter. The closing word boundary means a code longer than 20 characters gives no match,
     * because the match cannot end between two letters or digits.
     */
    private static final Pattern MEDIABUCKET_LINK_PATTERN_IMAGE = Pattern.compile(
            "\\b" + "(http?://)?" + "(http://mediabucket.example/i([a-zA-Z0-9]{2,20}))" + "\\b");

    private static final Pattern MEDIABUCKET_LINK_PATTERN_AUDIO = Pattern.compile(
            "\\b" + "(http?://)?" + "(http://mediabucket.example/a([a-zA-Z0-9]{2,20}))" + "\\b");

    private static final Pattern MEDIABUCKET_LINK_PATTERN_VIDEO = Pattern.compile(
            "\\b" + "(http?://)?" + "(http://mediabucket.example/v([a-zA-Z0-9]{2,20}))" + "\\b");


    /**
     * A null argument returns false without matching, and any exception is printed and sent to
     * Crashlytics while still returning false.
     */
    public static boolean isImageUrl(String mediaUrl) {
        boolean resp = false;

        try {
            if (mediaUrl != null) {
                Matcher matcher = MEDIABUCKET_LINK_PATTERN_IMAGE.matcher(mediaUrl);
                if (matcher.find()) {
                    resp = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return resp;
    }

    public static boolean isVideoUrl(String mediaUrl) {
        boolean resp = false;

        try {
            if (mediaUrl != null) {
                Matcher matcher = MEDIABUCKET_LINK_PATTERN_VIDEO.matcher(mediaUrl);
                if (matcher.find()) {
                    resp = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return resp;
    }

    public static boolean isAudioUrl(String mediaUrl) {
        boolean resp = false;

        try {
            if (mediaUrl != null) {
                Matcher matcher = MEDIABUCKET_LINK_PATTERN_AUDIO.matcher(mediaUrl);
                if (matcher.find()) {
                    resp = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return resp;
    }

    /**
     * Unlike the checks above, this does not guard against null, so a null argument makes the
     * matcher throw NullPointerException. For a link whose path is iAb12, group 3 is Ab12 and the
     * result is iAb12; with no image link the result is null.
     */
    public static String getIdImageFromUrl(String imageUrl) {
        String imageId = null;
        Matcher matcher = MEDIABUCKET_LINK_PATTERN_IMAGE.matcher(imageUrl);
        if (matcher.find()) {
            imageId = PREFIX_IMAGE + matcher.group(3);
        }
        return imageId;
    }

    /**
     * Works like the image variant: a path aXy9 yields group 3 Xy9 and the id aXy9.
     */
    public static String getIdAudioFromUrl(String audioUrl) {
        String audioId = null;
        Matcher matcher = MEDIABUCKET_LINK_PATTERN_AUDIO.matcher(audioUrl);
        if (matcher.find()) {
            audioId = PREFIX_AUDIO + matcher.group(3);
        }
        return audioId;
    }

    public static String getIdVideoFromUrl(String videoUrl) {
        String videoId = null;
        Matcher matcher = MEDIABUCKET_LINK_PATTERN_VIDEO.matcher(videoUrl);
        if (matcher.find()) {
            videoId = PREFIX_VIDEO + matcher.group(3);
        }
        return videoId;
    }


    /**
     * Returns null when the text holds no audio link. The Uri is parsed from group 2 only, so any
     * text around the link is dropped.
     */
    public static Uri getAudioUriFromMessage(String message) {
        Uri audioUri = null;
        Matcher matcher = MEDIABUCKET_LINK_PATTERN_AUDIO.matcher(message);
        if (matcher.find()) {
            String urlMedia = matcher.group(2);
            audioUri = Uri.parse(urlMedia);
        }
        return audioUri;
    }


    /**
     * Same approach as the audio variant, using the video pattern.
     */
    public static Uri getVideoUriFromMessage(String message) {
        Uri videoUri = null;
        Matcher matcher = MEDIABUCKET_LINK_PATTERN_VIDEO.matcher(message);
        if (matcher.find()) {
            String urlMedia = matcher.group(2);
            videoUri = Uri.parse(urlMedia);
        }
        return videoUri;
    }
}
