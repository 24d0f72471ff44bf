package net.ralnera.vivo_chat.clients;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.ralnera.vivo_chat.ChatPreferences_;
import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.models.FacebookAlbum;
import net.ralnera.vivo_chat.clients.models.FacebookPhoto;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Reads the user's Facebook albums and photos from the Graph API and loads Facebook pictures into
 * ImageViews. The user is the one whose id is stored in the facebookId preference. The app keeps
 * no Facebook access token, so none is sent. Pictures come from the /picture edges, which answer
 * with the image itself, and are loaded with Glide on the UI thread, so the load methods may be
 * called from any thread.
 */
@EBean
public class FacebookClient {

    private static final String TAG = FacebookClient.class.getSimpleName();

    private static final String GRAPH_API = "https://graph.facebook.com/v2.8";
    private static final String PHOTOS_PERMISSION = "user_photos";

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    @RootContext
    Context context;

    @Pref
    ChatPreferences_ preferences;

    /**
     * What the last getUserAlbums found; false until then.
     */
    private boolean photosPermissionGranted;

    public interface UserAlbumsListener {
        /**
         * On success albums is never null and e is null; on failure albums is null.
         */
        void processAlbums(List<FacebookAlbum> albums, Exception e);
    }

    public interface AlbumPhotosListener {
        /**
         * On success photos is never null and error is null; on failure photos is null.
         */
        void processPhotos(List<FacebookPhoto> photos, Exception error);
    }

    /**
     * Reads the user's permissions first, so hasPermissionsToAccessPhotos can tell an empty
     * album list from a missing permission, then every page of albums.
     */
    @Background
    public void getUserAlbums(UserAlbumsListener listener) {
        List<FacebookAlbum> albums = null;
        Exception exception = null;
        try {
            String userId = preferences.facebookId().get();

            photosPermissionGranted = false;
            for (JsonNode permission : readGraph(GRAPH_API + "/" + userId + "/permissions").path("data")) {
                if (PHOTOS_PERMISSION.equals(permission.path("permission").asText())
                        && "granted".equals(permission.path("status").asText())) {
                    photosPermissionGranted = true;
                }
            }

            albums = new ArrayList<>();
            for (JsonNode album : readAllPages(GRAPH_API + "/" + userId + "/albums?fields=id,name,count,cover_photo")) {
                // An album without a cover gets a null cover id, which shows the placeholder.
                albums.add(new FacebookAlbum(album.path("id").asText(), album.path("name").asText(),
                        album.path("count").asInt(), album.path("cover_photo").path("id").asText(null)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read the Facebook albums", e);
            albums = null;
            exception = e;
        }
        listener.processAlbums(albums, exception);
    }

    /**
     * Answers from what the last getUserAlbums read, without a request, so it can be called on
     * the UI thread.
     */
    public boolean hasPermissionsToAccessPhotos() {
        return photosPermissionGranted;
    }

    @Background
    public void getPhotosFromAlbum(String albumId, AlbumPhotosListener listener) {
        List<FacebookPhoto> photos = null;
        Exception exception = null;
        try {
            photos = new ArrayList<>();
            for (JsonNode photo : readAllPages(GRAPH_API + "/" + albumId + "/photos?fields=id")) {
                photos.add(new FacebookPhoto(photo.path("id").asText()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read the photos of album " + albumId, e);
            photos = null;
            exception = e;
        }
        listener.processPhotos(photos, exception);
    }

    /**
     * Loads the photo at its largest stored size. On failure the view is left as it is.
     */
    @Background
    public void loadSourcePhotoAsync(String photoId, ImageView imageView) {
        try {
            String source = null;
            int width = -1;
            for (JsonNode image : readGraph(GRAPH_API + "/" + photoId + "?fields=images").path("images")) {
                if (image.path("width").asInt() > width) {
                    width = image.path("width").asInt();
                    source = image.path("source").asText();
                }
            }
            loadImage(source, imageView, 0);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read the sizes of photo " + photoId, e);
        }
    }

    /**
     * A null or empty id shows the placeholder.
     */
    public void loadPhotoAsync(String photoId, ImageView imageView, int placeholderResId) {
        loadImage(pictureUrl(photoId, "normal"), imageView, placeholderResId);
    }

    public void loadPhotoAsync(String photoId, ImageView imageView) {
        loadPhotoAsync(photoId, imageView, R.drawable.ic_avatar_default200);
    }

    /**
     * The user's profile picture; a null or empty id shows the default avatar.
     */
    public void loadProfilePhotoAsync(String facebookUserId, ImageView imageView) {
        loadImage(pictureUrl(facebookUserId, "normal"), imageView, R.drawable.ic_avatar_default200);
    }

    public void loadLargeProfilePhotoAsync(String facebookUserId, ImageView imageView) {
        loadImage(pictureUrl(facebookUserId, "large"), imageView, R.drawable.ic_avatar_default200);
    }

    /**
     * Glide shows the placeholder for a null url, and a new load into the view cancels the one
     * before it, so a recycled row never ends up with another row's picture. The application
     * context is used because the load may be posted after the screen is gone.
     */
    @UiThread
    void loadImage(String url, ImageView imageView, int placeholderResId) {
        DrawableRequestBuilder<String> request = Glide.with(context.getApplicationContext()).load(url);
        if (placeholderResId != 0) {
            request = request.placeholder(placeholderResId);
        }
        request.into(imageView);
    }

    /**
     * The small picture of a photo, which other users' screens load; null for a missing id.
     */
    public String getSmallPhotoUrl(String photoId) {
        return pictureUrl(photoId, "small");
    }

    /**
     * The /picture edge of a user or a photo, or null for a missing id.
     */
    private static String pictureUrl(String id, String type) {
        return TextUtils.isEmpty(id) ? null : GRAPH_API + "/" + id + "/picture?type=" + type;
    }

    /**
     * Collects the "data" items of a list and of the pages that follow it through paging.next.
     */
    private static List<JsonNode> readAllPages(String url) throws IOException {
        List<JsonNode> items = new ArrayList<>();
        while (url != null) {
            JsonNode page = readGraph(url);
            for (JsonNode item : page.path("data")) {
                items.add(item);
            }
            url = page.path("paging").path("next").asText(null);
        }
        return items;
    }

    /**
     * A GET whose answer is read as JSON. Any status other than 2xx throws IOException.
     */
    private static JsonNode readGraph(String url) throws IOException {
        return JSON_MAPPER.readTree(new URL(url));
    }
}
