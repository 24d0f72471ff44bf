/*
 * Shows the photos of one Facebook album in a grid and returns the id of the photo the user
 * chooses. init asks FacebookClient for the album's photos, and processPhotos fills the adapter on
 * the UI thread. Tapping a photo opens FacebookPhotoActivity for a result; only a confirmed "use"
 * answer sends the photo id back to the caller and closes this screen.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.GridView;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.FacebookPhotosAdapter;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.clients.models.FacebookAlbum;
import net.ralnera.vivo_chat.clients.models.FacebookPhoto;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint("Registered")
@EActivity(R.layout.activity_facebook_photos)
public class FacebookAlbumPhotosActivity extends BaseActivity implements FacebookClient.AlbumPhotosListener {

    public static final String FACEBOOK_ALBUM_PHOTO_RESULT_EXTRA = "FACEBOOK_ALBUM_PHOTO_RESULT_EXTRA";

    /**
     * Request code that routes the photo screen's result to processAvatarDisplay.
     */
    private static final int DISPLAY_AVATAR_REQUEST = 8995;

    @Extra
    FacebookAlbum facebookAlbum;

    @Bean
    FacebookPhotosAdapter photosAdapter;

    @Bean
    FacebookClient facebookClient;

    @ViewById(R.id.photo_grid)
    GridView photoGrid;

    private FacebookPhoto currentSelectedPhoto;

    @AfterViews
    void init() {
        // Clears the shared adapter bean before attaching it, so the grid starts empty for this
        // album.
        photosAdapter.clear();
        photoGrid.setAdapter(photosAdapter);
        facebookClient.getPhotosFromAlbum(facebookAlbum.getId(), this);
    }

    @Override
    @UiThread
    public void processPhotos(List<FacebookPhoto> photos, Exception error) {
        // On error the grid stays empty and nothing is shown.
        if (error == null) {
            photosAdapter.addAll(photos);
        }
    }

    @ItemClick(R.id.photo_grid)
    void photoSelected(FacebookPhoto photo) {
        // Kept so the result handler knows which photo was opened.
        currentSelectedPhoto = photo;
        FacebookPhotoActivity_.intent(this).photoId(photo.getId()).startForResult(DISPLAY_AVATAR_REQUEST);
    }

    @OnActivityResult(DISPLAY_AVATAR_REQUEST)
    void processAvatarDisplay(int result, @OnActivityResult.Extra(FacebookPhotoActivity.FACEBOOK_PHOTO_RESULT_EXTRA) int avatar) {
        // Any other outcome, such as back or a different answer, leaves this screen open so the
        // user can pick another photo.
        if (result == RESULT_OK && avatar == FacebookPhotoActivity.RESULT_VALUE_USE) {
            Intent data = new Intent();
            data.putExtra(FACEBOOK_ALBUM_PHOTO_RESULT_EXTRA, currentSelectedPhoto.getId());
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
