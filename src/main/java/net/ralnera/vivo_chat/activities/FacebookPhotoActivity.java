/*
 * Shows one Facebook photo at full size and reports whether the user chose to use it or dismiss
 * it. init sets the use button's label and the dismiss button's visibility from
 * isProfileSelection, then has FacebookClient load the photo into the image view. Nothing is set
 * up when photoId is absent. Both buttons end through finishReturning, which always returns
 * RESULT_OK and carries the choice as an int extra. Callers must read that extra rather than the
 * result code to tell use from dismiss.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.clients.FacebookClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Full-size view of a Facebook photo with the option to use the selected image
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_facebook_photo)
public class FacebookPhotoActivity extends BaseActivity {

    public static final String FACEBOOK_PHOTO_RESULT_EXTRA = "PHOTO_RESULT_EXTRA";
    /**
     * RESULT_VALUE_USE and RESULT_VALUE_DISMISS are the only two values placed under
     * FACEBOOK_PHOTO_RESULT_EXTRA.
     */
    public static final int RESULT_VALUE_USE = 1;
    public static final int RESULT_VALUE_DISMISS = 0;

    @Bean
    FacebookClient facebookClient;
    @Extra
    String photoId;
    @Extra
    Boolean isProfileSelection;

    @ViewById(R.id.dismiss_photo_button)
    ImageButton dismissPhotoButton;
    @ViewById(R.id.use_photo_button)
    Button usePhotoButton;
    @ViewById(R.id.photo_image)
    ImageView photoImageView;

    @AfterViews
    void init() {
        if (photoId != null) {
            // Boolean.TRUE.equals treats a missing (null) isProfileSelection as false, so such a
            // launch gets the album label and a hidden dismiss button.
            if (Boolean.TRUE.equals(isProfileSelection)) {
                usePhotoButton.setText(R.string.photo_use_profile);
                dismissPhotoButton.setVisibility(View.VISIBLE);
            }
            else {
                usePhotoButton.setText(R.string.photo_add_album);
                dismissPhotoButton.setVisibility(View.GONE);
            }

            facebookClient.loadSourcePhotoAsync(photoId, photoImageView);
        }
    }

    @Click(R.id.use_photo_button)
    void usePhotoClick() {
        // Only profile selections send an analytics event; album additions return without one.
        if (Boolean.TRUE.equals(isProfileSelection)) {
            AnalyticsHelper.trackEvent(AnalyticsConstants.Events.CHOOSE_PHOTO_FROM_ALBUM);
        }
        finishReturning(RESULT_VALUE_USE);
    }

    @Click(R.id.dismiss_photo_button)
    void dismissPhotoClick() {
        finishReturning(RESULT_VALUE_DISMISS);
    }

    private void finishReturning(int result) {
        Intent data = new Intent();
        data.putExtra(FACEBOOK_PHOTO_RESULT_EXTRA, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
