/*
 * Puts profile photos into image views. The current user's photo comes from stored preferences.
 * Other users' photos come from profile metadata looked up through the chat manager, whose
 * Facebook id is handed to the Facebook client. The two lookup methods marked @Background run off
 * the UI thread through the subclass, and any exception there is logged and swallowed, so the view
 * keeps whatever it showed.
 */
package net.ralnera.vivo_chat.adapters;

import android.util.Log;
import android.widget.ImageView;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.models.ProfileMetadata;
import net.ralnera.vivo_chat.services.ChatManager;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.limeprotocol.util.StringUtils;

@EBean
public class AvatarLoader{

    private static final String TAG = AvatarLoader.class.getSimpleName();

    @Pref
    ChatPreferences_ preferences;

    @Bean
    InnerAvatarLoader innerAvatarLoader;

    @Bean
    ChatManager chatManager;

    @Bean
    FacebookClient facebookClient;

    public void loadMyAvatarAsync(ImageView imageView) {
        // The Facebook photo takes precedence; the inner avatar key is used only when no Facebook
        // preference is present, and an empty key loads nothing.
        if (preferences.facebookId() != null) {
            facebookClient.loadProfilePhotoAsync(preferences.facebookId().get(), imageView);
        } else {
            String innerAvatar = preferences.innerAvatar().get();
            if (!StringUtils.isNullOrEmpty(innerAvatar)) {
                innerAvatarLoader.load(innerAvatar, imageView);
            }
        }
    }

    @Background
    public void loadSmallAvatarAsync(String userName, int roomId, ImageView imageView) {
        try {
            // Metadata may come from cache or from a fetch, which is why this runs in the
            // background; null metadata loads nothing.
            ProfileMetadata profileMetadata = chatManager.getProfileMetadataFromCacheOrFetch(userName, roomId);
            if (profileMetadata != null)
                loadAvatarAsync(imageView, profileMetadata, false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load small avatar", e);
        }
    }

    @Background
    public void loadLargerAvatarAsync(String userName, int roomId, ImageView imageView) {
        try {
            ProfileMetadata profileMetadata = chatManager.getProfileMetadataFromCacheOrFetch(userName, roomId);

            if (profileMetadata != null)
                loadAvatarAsync(imageView, profileMetadata, true);

        } catch (Exception e) {
            Log.e(TAG, "Failed to load large avatar", e);
        }
    }

    /**
     * Only the photo size is chosen here; the metadata's facebookId is passed on unchecked, so
     * what happens without one is up to the Facebook client.
     */
    public void loadAvatarAsync(ImageView imageView, ProfileMetadata profileMetadata, boolean isLarge) {
        if (isLarge) {
            facebookClient.loadLargeProfilePhotoAsync(profileMetadata.facebookId, imageView);
        } else {
            facebookClient.loadProfilePhotoAsync(profileMetadata.facebookId, imageView);
        }
    }
}
