/*
 * Shows the user's Facebook albums in a list and passes a photo chosen from one of them back to
 * whoever started this screen. On view setup, init empties and binds the adapter and asks
 * FacebookClient for albums. The client answers through processAlbums, which runs on the UI thread
 * and fills the adapter. Tapping an album opens FacebookAlbumPhotosActivity for a result. When
 * that returns RESULT_OK, its data intent becomes this activity's own result and the screen
 * finishes.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.widget.ListView;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.FacebookAlbumsAdapter;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.clients.models.FacebookAlbum;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Displays the list of Facebook albums for the Facebook user
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_facebook_albums)
public class FacebookAlbumsActivity extends BaseActivity implements FacebookClient.UserAlbumsListener {

    private static final String TAG = FacebookAlbumsActivity.class.getSimpleName();

    /**
     * Request code that ties the launch in albumSelected to the photoSelected callback; both must
     * use this same constant.
     */
    private static final int PHOTO_REQUEST = 8944;

    @ViewById(R.id.album_list)
    ListView albumListView;
    @Bean
    FacebookAlbumsAdapter albumsAdapter;
    @Bean
    FacebookClient facebookClient;

    @AfterViews
    void init() {
        albumsAdapter.clear();
        albumListView.setAdapter(albumsAdapter);

        facebookClient.getUserAlbums(this);
    }

    @ItemClick(R.id.album_list)
    void albumSelected(FacebookAlbum album) {
        FacebookAlbumPhotosActivity_.intent(this)
                .facebookAlbum(album)
                .startForResult(PHOTO_REQUEST);
    }

    @OnActivityResult(PHOTO_REQUEST)
    void photoSelected(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @UiThread
    @Override
    public void processAlbums(List<FacebookAlbum> albums, Exception e) {
        // On error the failure is only logged: the list stays empty and the screen stays open.
        // Only an empty album list closes it, with a toast that says whether photo permission is
        // missing or there are simply no albums.
        if (e != null) {
            Log.e(TAG, "Failure retrieving albums", e);
        }
        else if (albums.isEmpty()) {
            if (!facebookClient.hasPermissionsToAccessPhotos()) {
                displayToast(R.string.no_facebook_permission_photos);
            }
            else {
                displayToast(R.string.facebook_albums_empty);
            }
            finish();
        }
        else {
            albumsAdapter.addAll(albums);
        }
    }
}
