/*
 * Shows another user's profile, with avatar, nickname and album photo count, and a menu of actions
 * supplied by the caller, then returns the chosen action. When the extras lack an account, it is
 * fetched in the background, while the menu fragment is added right away with an account built
 * from the user name. The photo count is fetched on a background thread and written on the UI
 * thread, and it shows 0 on any failure. Picking a menu item puts a UserSelectionResult under
 * USER_CONTEXT_RESULT_EXTRA into the result intent with RESULT_OK and closes the screen.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.activities.results.UserSelectionResult;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuFragment;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuFragmentListener;
import net.ralnera.vivo_chat.fragments.dialogFragments.ContextMenuWithIconsItems;
import net.ralnera.vivo_chat.models.Account;
import net.ralnera.vivo_chat.models.ProfileMetadata;
import net.ralnera.vivo_chat.services.ChatManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_profile)
public class ProfileActivity extends BaseActivity implements ContextMenuFragmentListener {

    /**
     * The key under which callers find the UserSelectionResult in the result intent after this
     * screen finishes.
     */
    public static final String USER_CONTEXT_RESULT_EXTRA = "USER_CONTEXT_RESULT_EXTRA";
    public static final int USER_CONTEXT_REQUEST_CODE = 34020;

    private static final String TAG = ProfileActivity.class.getSimpleName();

    @Extra
    String userName;

    @Extra
    Account account;

    @Extra
    Integer roomId;

    @Extra
    String message;

    /**
     * Passed unchanged to ContextMenuFragment; the ids of these items decide the action code in
     * onContextMenuFragmentItemSelected.
     */
    @Extra
    ArrayList<ContextMenuWithIconsItems> menuItems;


    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @ViewById(R.id.nickname_textView)
    TextView nicknameTextView;

    @ViewById(R.id.album_photo_count)
    TextView albumPhotoCountTextView;

    @ViewById(R.id.loading_account)
    ProgressBar loadingAccount;

    @Bean
    AvatarLoader avatarLoader;

    @Bean
    ChatManager chatManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let the action bar overlay the content
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(ContextCompat.getDrawable(this,
                    R.drawable.gradient));
            getSupportActionBar().setTitle("");
        }

    }

    @AfterViews
    void init() {
        if (account == null || account.idAccount == null) {
            loadAccount();
                loadFragment();
        } else {
                loadFragment();
        }
        avatarLoader.loadLargerAvatarAsync(userName, roomId, avatarImageView);
        nicknameTextView.setText(userName);
        beginUpdatePhotoCountAsync(userName, roomId);
    }

    @Background
    void loadAccount() {
        if (account == null || account.idAccount == null) {
            Log.e("ProfileActivity", "Loading Account");
            account = chatManager.fetchAccountOf(userName, roomId);
            Log.e("ProfileActivity", "Loaded Account");
        }
    }

    @UiThread
    void loadFragment(){
        loadingAccount.setVisibility(View.GONE);

        Fragment fragment = ContextMenuFragment.newInstance(this, menuItems, new Account(userName), -1, false);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment);

        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } finally {
            beginUpdatePhotoCountAsync(userName, roomId);
        }

    }


    @Background
    void beginUpdatePhotoCountAsync(String userName, int roomId) {
        try {
            account = chatManager.fetchAccountOf(userName, roomId);

            ProfileMetadata profileMetadata = chatManager.getProfileMetadataFromCacheOrFetch(userName, roomId);
            endUpdatePhotoCountAsync(profileMetadata);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to update photo count", ex);
            endUpdatePhotoCountAsync(null);
        }
    }

    @UiThread
    void endUpdatePhotoCountAsync(ProfileMetadata profileMetadata) {
        // Metadata with 12 album photos shows 12, and a failed fetch shows 0.
        int photoCount = (null != profileMetadata) ?  profileMetadata.facebookPhotoAlbumCount : 0;

        albumPhotoCountTextView.setText(String.valueOf(photoCount));
    }

    @Click(R.id.album_photo_count)
    void albumPhotoCountClick() {
        displayToast(R.string.profile_album_photo_coming_soon);

        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.PROFILE_PHOTO_COUNT_CLICK);
    }

    @Override
    public boolean onContextMenuFragmentItemSelected(int optionPosition, final int itemId) {
        UserSelectionResult result = new UserSelectionResult();
        result.account = account;

        Intent intent = new Intent();
        switch (itemId) {
            case R.id.menu_item_block_user:
                result.actionCode = UserSelectionResult.ActionCode.BlockUser;
                break;
            case R.id.menu_item_unblock_user:
                result.actionCode = UserSelectionResult.ActionCode.UnBlockUser;
                break;
            case R.id.menu_item_to_user_message:
                result.actionCode = UserSelectionResult.ActionCode.PublicToUser;
                break;
            case R.id.menu_item_private_message:
                result.actionCode = UserSelectionResult.ActionCode.PrivateToUser;
                break;
            case R.id.menu_item_denunciate_user:
                result.actionCode = UserSelectionResult.ActionCode.FlagUser;
                intent.putExtra("USER_DENUNCIATED_MESSAGE", message);
                break;
            case R.id.menu_item_banish_user:
                result.actionCode = UserSelectionResult.ActionCode.BanishUserFromRoom;
                break;
            default:
                result.actionCode = UserSelectionResult.ActionCode.PublicToRoom;
                break;
        }

        intent.putExtra(USER_CONTEXT_RESULT_EXTRA, result);
        setResult(RESULT_OK, intent);
        finish();

        return true;
    }

}
