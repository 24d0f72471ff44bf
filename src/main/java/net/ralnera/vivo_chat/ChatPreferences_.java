/*
 * Reads and writes the settings declared in ChatPreferences, backed by one private
 * SharedPreferences file named ChatPreferences. Each reader method returns a typed field for one
 * key together with its default, and edit() returns an editor whose methods return typed editor
 * fields for the same keys. Both sides resolve resource-based keys through a stored Context, so a
 * value written through the editor is found under the same key by the reader. Reads go to the
 * shared file on each get, so values written and applied elsewhere are seen on the next read.
 */
package net.ralnera.vivo_chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;
import org.androidannotations.api.sharedpreferences.StringSetPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringSetPrefField;

public final class ChatPreferences_
    extends SharedPreferencesHelper
{


    /**
     * Kept so that keys defined as string resources can be resolved each time such a field is
     * requested.
     */
    private Context context_;

    /**
     * Opens the file in private mode; every instance created with the same name shares one
     * underlying store.
     */
    public ChatPreferences_(Context context) {
        super(context.getSharedPreferences("ChatPreferences", Context.MODE_PRIVATE));
        context_ = context;
    }

    /**
     * The editor wraps the same SharedPreferences and Context, so the keys it writes are exactly
     * the keys this class reads.
     */
    public ChatPreferencesEditor_ edit() {
        return new ChatPreferencesEditor_(getSharedPreferences(), context_);
    }

    public StringPrefField phoneNumber() {
        // An unset phone number reads as an empty string rather than null, so callers test for
        // emptiness, not null.
        return stringField("phoneNumber", "");
    }

    public StringPrefField authenticationKey() {
        return stringField("authenticationKey", "");
    }

    public StringPrefField userName() {
        return stringField("userName", "");
    }

    public BooleanPrefField isUserNameChosen() {
        return booleanField("isUserNameChosen", false);
    }

    public BooleanPrefField shouldDisplayTourActivity() {
        return booleanField("shouldDisplayTourActivity", false);
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public IntPrefField accountId() {
        // Default 0 makes an unset account id indistinguishable from a stored id of 0.
        return intField("accountId", 0);
    }

    public StringPrefField activeSessionId() {
        return stringField("activeSessionId", "");
    }

    public StringPrefField facebookId() {
        return stringField("facebookId", "");
    }

    public StringPrefField facebookAvatarPhotoId() {
        return stringField("facebookAvatarPhotoId", "");
    }

    public StringPrefField facebookAvatarPhotoSmallUrl() {
        return stringField("facebookAvatarPhotoSmallUrl", "");
    }

    public StringPrefField facebookAvatarPhotoLargeUrl() {
        return stringField("facebookAvatarPhotoLargeUrl", "");
    }

    public StringSetPrefField facebookAvatarAlbum() {
        // Unlike the string entries, an unset string-set entry reads as null rather than an empty
        // collection.
        return stringSetField("facebookAvatarAlbum", null);
    }

    public StringPrefField facebookName() {
        return stringField("facebookName", "");
    }

    public LongPrefField lastTimeOpenApplicationTimestamp() {
        // Reads 0 until first written; ChatApplication logs this value on every start.
        return longField("lastTimeOpenApplicationTimestamp", 0);
    }

    public StringPrefField lastP2PUsername() {
        return stringField("lastP2PUsername", "");
    }

    public IntPrefField lastRoomId() {
        return intField("lastRoomId", 0);
    }

    public IntPrefField lastRoomThemeId() {
        return intField("lastRoomThemeId", 0);
    }

    public BooleanPrefField showPublicNotifications() {
        // The key is looked up from resources on each call, so it follows the resource text;
        // default false matches the interface declaration.
        return booleanField(context_.getString(R.string.pref_notification_public_key), false);
    }

    public BooleanPrefField showDirectedToUserNotifications() {
        // Defaults to true, so directed notifications are shown until the user turns them off.
        return booleanField(context_.getString(R.string.pref_notification_to_user_key), true);
    }

    public BooleanPrefField canUseUserLocation() {
        // Defaults to true, so location use is allowed until this entry is stored as false.
        return booleanField(context_.getString(R.string.pref_location_public_key), true);
    }

    public StringSetPrefField appSuggestions() {
        // Overwritten by ChatApplication's background fetch; reads null until that fetch has
        // succeeded once.
        return stringSetField("appSuggestions", null);
    }

    public BooleanPrefField keepAccountInformation() {
        return booleanField("keepAccountInformation", false);
    }

    public BooleanPrefField tryingSubscribe() {
        return booleanField("tryingSubscribe", false);
    }

    public StringPrefField latitudeUserLocation() {
        // Coordinates are stored as strings and read as an empty string when unset;
        // hasUserLocation is a separate flag that tells whether they hold a real position.
        return stringField("latitudeUserLocation", "");
    }

    public StringPrefField longitudeUserLocation() {
        return stringField("longitudeUserLocation", "");
    }

    public LongPrefField timeUserLocation() {
        // Default 0 when no location has ever been saved.
        return longField("timeUserLocation", 0);
    }

    public StringPrefField providerUserLocation() {
        return stringField("providerUserLocation", "");
    }

    public BooleanPrefField hasUserLocation() {
        // Defaults to false, so the stored coordinates are not treated as present until this flag
        // is written as true.
        return booleanField("hasUserLocation", false);
    }

    public StringPrefField gcmRegistrationId() {
        return stringField("gcmRegistrationId", "");
    }

    public IntPrefField appVersion() {
        // Default 0 when no version has been stored yet.
        return intField("appVersion", 0);
    }

    public StringPrefField innerAvatar() {
        return stringField("innerAvatar", "");
    }

    public BooleanPrefField receiveP2PInvites() {
        // Both invite switches default to true and use resource-based keys, like the notification
        // switches above.
        return booleanField(context_.getString(R.string.pref_receive_p2p_invites_key), true);
    }

    public BooleanPrefField receiveGeoRoomInvites() {
        return booleanField(context_.getString(R.string.pref_receive_geo_room_invites_key), true);
    }

    public LongPrefField milisecLastCreatedRoom() {
        // Long default 0 when no room creation has been recorded.
        return longField("milisecLastCreatedRoom", 0);
    }

    /**
     * Each method returns a field editor whose put returns this editor, so several puts can be
     * chained before apply writes them together.
     */
    public static final class ChatPreferencesEditor_
        extends EditorHelper<ChatPreferencesEditor_>
    {


        /**
         * Needed so the resource-based keys below resolve to the same text the reader uses.
         */
        private Context context_;

        /**
         * Package-private, so outside code obtains an editor only through edit().
         */
        ChatPreferencesEditor_(SharedPreferences sharedPreferences, Context context) {
            super(sharedPreferences);
            context_ = context;
        }

        public StringPrefEditorField<ChatPreferencesEditor_> phoneNumber() {
            return stringField("phoneNumber");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> authenticationKey() {
            return stringField("authenticationKey");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> userName() {
            return stringField("userName");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> isUserNameChosen() {
            return booleanField("isUserNameChosen");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> shouldDisplayTourActivity() {
            return booleanField("shouldDisplayTourActivity");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> password() {
            return stringField("password");
        }

        public IntPrefEditorField<ChatPreferencesEditor_> accountId() {
            return intField("accountId");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> activeSessionId() {
            return stringField("activeSessionId");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> facebookId() {
            return stringField("facebookId");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> facebookAvatarPhotoId() {
            return stringField("facebookAvatarPhotoId");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> facebookAvatarPhotoSmallUrl() {
            return stringField("facebookAvatarPhotoSmallUrl");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> facebookAvatarPhotoLargeUrl() {
            return stringField("facebookAvatarPhotoLargeUrl");
        }

        public StringSetPrefEditorField<ChatPreferencesEditor_> facebookAvatarAlbum() {
            // Uses the same key string as the reader, so a set written here is what
            // facebookAvatarAlbum() returns.
            return stringSetField("facebookAvatarAlbum");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> facebookName() {
            return stringField("facebookName");
        }

        public LongPrefEditorField<ChatPreferencesEditor_> lastTimeOpenApplicationTimestamp() {
            return longField("lastTimeOpenApplicationTimestamp");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> lastP2PUsername() {
            return stringField("lastP2PUsername");
        }

        public IntPrefEditorField<ChatPreferencesEditor_> lastRoomId() {
            return intField("lastRoomId");
        }

        public IntPrefEditorField<ChatPreferencesEditor_> lastRoomThemeId() {
            return intField("lastRoomThemeId");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> showPublicNotifications() {
            // Resolves the same resource key as the reader; writing under the method name instead
            // would leave the reader on its default.
            return booleanField(context_.getString(R.string.pref_notification_public_key));
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> showDirectedToUserNotifications() {
            return booleanField(context_.getString(R.string.pref_notification_to_user_key));
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> canUseUserLocation() {
            return booleanField(context_.getString(R.string.pref_location_public_key));
        }

        public StringSetPrefEditorField<ChatPreferencesEditor_> appSuggestions() {
            // The set put here replaces the whole stored set under this key.
            return stringSetField("appSuggestions");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> keepAccountInformation() {
            return booleanField("keepAccountInformation");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> tryingSubscribe() {
            return booleanField("tryingSubscribe");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> latitudeUserLocation() {
            return stringField("latitudeUserLocation");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> longitudeUserLocation() {
            return stringField("longitudeUserLocation");
        }

        public LongPrefEditorField<ChatPreferencesEditor_> timeUserLocation() {
            return longField("timeUserLocation");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> providerUserLocation() {
            return stringField("providerUserLocation");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> hasUserLocation() {
            return booleanField("hasUserLocation");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> gcmRegistrationId() {
            return stringField("gcmRegistrationId");
        }

        public IntPrefEditorField<ChatPreferencesEditor_> appVersion() {
            return intField("appVersion");
        }

        public StringPrefEditorField<ChatPreferencesEditor_> innerAvatar() {
            return stringField("innerAvatar");
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> receiveP2PInvites() {
            return booleanField(context_.getString(R.string.pref_receive_p2p_invites_key));
        }

        public BooleanPrefEditorField<ChatPreferencesEditor_> receiveGeoRoomInvites() {
            return booleanField(context_.getString(R.string.pref_receive_geo_room_invites_key));
        }

        public LongPrefEditorField<ChatPreferencesEditor_> milisecLastCreatedRoom() {
            // Same key string as the reader, so writes here update the value
            // milisecLastCreatedRoom() returns.
            return longField("milisecLastCreatedRoom");
        }

    }

}
