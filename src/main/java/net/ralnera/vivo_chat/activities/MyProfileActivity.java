package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

import com.facebook.login.FacebookLogin;

import net.ralnera.vivo_chat.Constants;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarAdapter;
import net.ralnera.vivo_chat.adapters.InnerAvatarLoader;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.analytics.TrackedEvent;
import net.ralnera.vivo_chat.clients.ChatClient;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.clients.models.FacebookAlbum;
import net.ralnera.vivo_chat.exceptions.DuplicatedNicknameException;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.AvatarEnum;
import net.ralnera.vivo_chat.models.Profile;
import net.ralnera.vivo_chat.models.ProfileMetadata;
import net.ralnera.vivo_chat.services.IrisChatManager;
import net.ralnera.vivo_chat.services.SessionManager;
import net.ralnera.vivo_chat.services.SessionManagerImpl;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntegerRes;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The user's own profile: the nickname and the avatar, either one of the app's avatars or a photo
 * from the user's Facebook albums, and the Facebook connection. Every change of the avatar or of
 * the connection is published in the profile that other users' screens read. The screen ends
 * with RESULT_OK only when a nickname is confirmed; leaving it any other way gives
 * RESULT_CANCELED. Once confirmed, rooms stop sending the user here before entering.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_my_profile)
public class MyProfileActivity extends BaseActivity {

    private static final String TAG = MyProfileActivity.class.getSimpleName();

    private static final int FACEBOOK_PHOTO_REQUEST = 8943;

    /**
     * True when a room is waiting for this screen before the user enters it.
     */
    @Extra
    boolean isUpdateAccount;

    @RestService
    ChatClient chatClient;

    @Bean(SessionManagerImpl.class)
    SessionManager sessionManager;

    @Bean
    IrisChatManager irisChatManager;

    @Bean
    FacebookClient facebookClient;

    @Bean
    InnerAvatarLoader innerAvatarLoader;

    @IntegerRes(R.integer.id_store)
    Integer idStore;

    @ViewById(R.id.my_profile_instructions)
    TextView instructions;

    @ViewById(R.id.my_profile_avatar)
    ImageView avatarImageView;

    @ViewById(R.id.my_profile_nickname)
    EditText nicknameEditText;

    @ViewById(R.id.my_profile_confirm)
    Button confirmButton;

    @ViewById(R.id.my_profile_loading)
    ProgressBar loading;

    @ViewById(R.id.my_profile_avatar_grid)
    GridView avatarGrid;

    @ViewById(R.id.my_profile_facebook_disconnect)
    Button facebookDisconnectButton;

    @AfterViews
    void init() {
        AnalyticsHelper.trackPageView("Meu_Perfil");

        instructions.setVisibility(isUpdateAccount ? View.VISIBLE : View.GONE);
        nicknameEditText.setText(preferences.userName().get());
        avatarGrid.setAdapter(new AvatarAdapter(this));
        showAvatar();
    }

    /**
     * The avatar, and the disconnect button while a Facebook account is connected.
     */
    void showAvatar() {
        facebookDisconnectButton.setVisibility(TextUtils.isEmpty(preferences.facebookId().get()) ? View.GONE : View.VISIBLE);
        // Same precedence as the drawer: with a Facebook account the chosen Facebook photo, or
        // else the Facebook profile picture; without one the inner avatar, if any.
        String facebookId = preferences.facebookId().get();
        if (!TextUtils.isEmpty(facebookId)) {
            String facebookPhotoId = preferences.facebookAvatarPhotoId().get();
            if (TextUtils.isEmpty(facebookPhotoId)) {
                facebookClient.loadProfilePhotoAsync(facebookId, avatarImageView);
            } else {
                facebookClient.loadPhotoAsync(facebookPhotoId, avatarImageView);
            }
        } else if (!TextUtils.isEmpty(preferences.innerAvatar().get())) {
            innerAvatarLoader.loadLarge(preferences.innerAvatar().get(), avatarImageView);
        } else {
            avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        }
    }

    /**
     * The Facebook entry of the grid opens the album picker, which needs a Facebook account: it
     * connects one first. Any other entry becomes the avatar at once and replaces a chosen
     * Facebook photo.
     */
    @ItemClick(R.id.my_profile_avatar_grid)
    void avatarSelected(AvatarEnum avatar) {
        if (avatar == AvatarEnum.FACEBOOK_AVATAR) {
            if (TextUtils.isEmpty(preferences.facebookId().get())) {
                beginConnectFacebook();
            } else {
                FacebookAlbumsActivity_.intent(this).themeId(themeId).startForResult(FACEBOOK_PHOTO_REQUEST);
            }
            return;
        }

        preferences.edit()
                .innerAvatar().put(avatar.name())
                .facebookAvatarPhotoId().remove()
                .apply();
        innerAvatarLoader.loadLarge(avatar.name(), avatarImageView);
        AnalyticsHelper.trackEvent(getAvatarEvent(avatar));
        publishProfile();
    }

    /**
     * Facebook's log-in answers the user signed in there, whose id connects the account.
     */
    @Background
    void beginConnectFacebook() {
        try {
            String facebookId = FacebookLogin.logIn().getString("id");
            preferences.facebookId().put(facebookId);
            AnalyticsHelper.trackFacebookIdSet(facebookId);
            endConnectFacebook(null);
        } catch (Exception e) {
            endConnectFacebook(e);
        }
    }

    @UiThread
    void endConnectFacebook(Exception exception) {
        if (exception != null) {
            Log.e(TAG, "Failed to connect to Facebook", exception);
            displayToast(R.string.my_profile_facebook_not_connected);
            return;
        }
        showAvatar();
        publishProfile();
        FacebookAlbumsActivity_.intent(this).themeId(themeId).startForResult(FACEBOOK_PHOTO_REQUEST);
    }

    /**
     * Forgets the Facebook account and the photo chosen from it.
     */
    @Click(R.id.my_profile_facebook_disconnect)
    void disconnectFacebook() {
        String facebookId = preferences.facebookId().get();
        preferences.edit()
                .facebookId().remove()
                .facebookAvatarPhotoId().remove()
                .apply();
        AnalyticsHelper.trackFacebookIdReset(facebookId);
        showAvatar();
        publishProfile();
    }

    /**
     * With a Facebook account, its albums are read first for the photo count.
     */
    void publishProfile() {
        if (TextUtils.isEmpty(preferences.facebookId().get())) {
            beginPublishProfile(0);
            return;
        }
        facebookClient.getUserAlbums(new FacebookClient.UserAlbumsListener() {
            @Override
            public void processAlbums(List<FacebookAlbum> albums, Exception e) {
                int photoCount = 0;
                for (int i = 0; albums != null && i < albums.size(); i++) {
                    photoCount += albums.get(i).getPhotoCount();
                }
                beginPublishProfile(photoCount);
            }
        });
    }

    /**
     * Sends the profile that other users' screens read (PUT /me/profiles), from the preferences
     * as they are when it runs. A failure is only logged.
     */
    @Background(serial = "profile")
    void beginPublishProfile(int facebookPhotoAlbumCount) {
        try {
            ProfileMetadata profileMetadata = new ProfileMetadata();
            profileMetadata.facebookId = preferences.facebookId().get();
            profileMetadata.facebookPhotoSmall = facebookClient.getSmallPhotoUrl(preferences.facebookAvatarPhotoId().get());
            profileMetadata.facebookPhotoAlbumCount = facebookPhotoAlbumCount;
            profileMetadata.innerAvatar = preferences.innerAvatar().get();
            Profile profile = new Profile();
            profile.profileData = profileMetadata.toJson();

            chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getSessionId().toString());
            chatClient.updateProfile(profile);
        } catch (Exception e) {
            Log.e(TAG, "Failed to publish the profile", e);
        }
    }

    private TrackedEvent getAvatarEvent(AvatarEnum avatar) {
        if (avatar == AvatarEnum.DEFAULT) {
            return AnalyticsConstants.Events.CHOOSE_DEFAULT_AVATAR;
        }
        return avatar.name().startsWith("FEMININO") ? AnalyticsConstants.Events.CHOOSE_FEMALE_AVATAR
                : AnalyticsConstants.Events.CHOOSE_MALE_AVATAR;
    }

    /**
     * The album picker returns the chosen photo's id, which becomes the avatar.
     */
    @OnActivityResult(FACEBOOK_PHOTO_REQUEST)
    void onFacebookPhotoResult(int resultCode,
                               @OnActivityResult.Extra(FacebookAlbumPhotosActivity.FACEBOOK_ALBUM_PHOTO_RESULT_EXTRA) String photoId) {
        if (resultCode == RESULT_OK && photoId != null) {
            preferences.facebookAvatarPhotoId().put(photoId);
            showAvatar();
            publishProfile();
        }
    }

    @Click(R.id.my_profile_confirm)
    void confirmNickname() {
        String nickname = nicknameEditText.getText().toString().trim();
        if (nickname.isEmpty()) {
            nicknameEditText.setError(getString(R.string.my_profile_nickname_empty));
            return;
        }

        confirmButton.setEnabled(false);
        loading.setVisibility(View.VISIBLE);
        beginUpdateNickname(nickname);
    }

    /**
     * An unchanged nickname is confirmed without a request. A new one is stored on the server
     * first (PUT /me, which needs the session and the store headers) and only then locally. The
     * old nickname's location is then removed from Iris, so nearby users no longer see it, and
     * the new nickname is registered there, so private messages go out under it. A taken
     * nickname (409) comes back as DuplicatedNicknameException with a suggestion.
     */
    @Background
    void beginUpdateNickname(String nickname) {
        String oldNickname = preferences.userName().get();
        try {
            if (!nickname.equals(oldNickname)) {
                chatClient.setHeader(Constants.SESSION_ID_HEADER, sessionManager.getSessionId().toString());
                chatClient.setHeader(Constants.STORE_ID_HEADER, idStore.toString());
                chatClient.updateAccount(new Account(nickname));

                preferences.userName().put(nickname);
                irisChatManager.removeIrisUserLocation(oldNickname);
                irisChatManager.setNickname();
                AnalyticsHelper.trackEvent(AnalyticsConstants.Events.CHANGE_NICKNAME);
            }
            endUpdateNickname(null);
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode() == HttpStatus.CONFLICT) {
                // The suggestion is not checked with the server; a taken one gets another 409.
                endUpdateNickname(new DuplicatedNicknameException(nickname + new Random().nextInt(100)));
            } else {
                endUpdateNickname(e);
            }
        } catch (Exception e) {
            endUpdateNickname(e);
        }
    }

    @UiThread
    void endUpdateNickname(Exception exception) {
        confirmButton.setEnabled(true);
        loading.setVisibility(View.GONE);

        if (exception == null) {
            preferences.edit()
                    .keepAccountInformation().put(true)
                    .isUserNameChosen().put(true)
                    .apply();
            setResult(RESULT_OK);
            finish();
        } else if (exception instanceof DuplicatedNicknameException) {
            String suggestion = ((DuplicatedNicknameException) exception).getSuggestionNickname();
            nicknameEditText.setText(suggestion);
            nicknameEditText.setError(getString(R.string.my_profile_nickname_taken, suggestion));
        } else if (exception instanceof HttpClientErrorException
                && ((HttpClientErrorException) exception).getStatusCode() == HttpStatus.BAD_REQUEST) {
            nicknameEditText.setError(getString(R.string.my_profile_nickname_invalid));
        } else {
            Log.e(TAG, "Failed to update the nickname", exception);
            displayToast(R.string.my_profile_update_error);
        }
    }
}
