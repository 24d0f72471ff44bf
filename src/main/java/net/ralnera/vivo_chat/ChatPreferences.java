/*
 * Declares the keys, value types and defaults of the app's persisted settings, from login and
 * session data to notification switches, last known location and profile details. Each method
 * names one entry; ChatPreferences_ exposes matching typed readers and an editor over a private
 * preferences file named ChatPreferences.
 */
package net.ralnera.vivo_chat;

import java.util.Set;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultStringSet;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * UNIQUE scope stores every entry in one file named after this interface, matching the file name
 * ChatPreferences_ opens.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface ChatPreferences {

    /**
     * Entries with no default annotation read back as an empty string, 0 or false when never
     * written.
     */
    String phoneNumber();

    String authenticationKey();

    String userName();

    boolean isUserNameChosen();

    boolean shouldDisplayTourActivity();

    String password();

    int accountId();

    String activeSessionId();

    String lastP2PUsername();

    int lastRoomId();

    int lastRoomThemeId();

    /**
     * Entries with keyRes are stored under the text of that string resource instead of the method
     * name, and the default given here is what ChatPreferences_ returns when unset.
     */
    @DefaultBoolean(value = false, keyRes = R.string.pref_notification_public_key)
    boolean showPublicNotifications();

    @DefaultBoolean(value = true, keyRes = R.string.pref_notification_to_user_key)
    boolean showDirectedToUserNotifications();

    // Checks if the app can get the user's location
    @DefaultBoolean(value = true, keyRes = R.string.pref_location_public_key)
    boolean canUseUserLocation();

    /**
     * No default values are listed, so an unset entry reads back as null, not an empty set.
     */
    @DefaultStringSet
    Set<String> appSuggestions();

    @DefaultBoolean(value = false)
    boolean keepAccountInformation();

    @DefaultBoolean(value = false)
    boolean tryingSubscribe();

    // User location
    String latitudeUserLocation();

    String longitudeUserLocation();

    long timeUserLocation();

    String providerUserLocation();

    @DefaultBoolean(value = false)
    boolean hasUserLocation();

    String gcmRegistrationId();

    int appVersion();

    String facebookId();

    String facebookAvatarPhotoId();

    String facebookAvatarPhotoSmallUrl();

    String facebookAvatarPhotoLargeUrl();

    Set<String> facebookAvatarAlbum();

    String facebookName();

    String innerAvatar();

    long lastTimeOpenApplicationTimestamp();

    @DefaultBoolean(value = true, keyRes = R.string.pref_receive_p2p_invites_key)
    boolean receiveP2PInvites();

    @DefaultBoolean(value = true, keyRes = R.string.pref_receive_geo_room_invites_key)
    boolean receiveGeoRoomInvites();

    long milisecLastCreatedRoom();
}
