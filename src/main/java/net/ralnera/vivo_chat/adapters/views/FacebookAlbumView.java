/*
 * Renders one album row from a FacebookAlbum: the name, a photo-count line worded by the current
 * locale's plural rules, and the cover photo, which the injected client loads into the row's image
 * view asynchronously. The child views and the client are filled in by FacebookAlbumView_, so bind
 * works only on an instance built through it.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.clients.models.FacebookAlbum;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_facebook_album)
public class FacebookAlbumView extends LinearLayout {

    private final Context context;
    @ViewById(R.id.album_sample_photo)
    ImageView albumSamplePhoto;
    @ViewById(R.id.album_name)
    TextView albumNameTextView;
    @ViewById(R.id.album_photo_count)
    TextView albumPhotoCountTextView;
    @Bean
    FacebookClient facebookClient;

    public FacebookAlbumView(Context context) {
        super(context);
        this.context = context;
    }

    public void bind(FacebookAlbum model) {
        albumNameTextView.setText(model.getName());

        int photoCount = model.getPhotoCount();
        // The count is used twice: it picks the plural form, and it is also the format argument
        // inside that text. In English, for example, 1 gives the 'one' form and 3 gives the
        // 'other' form.
        String photoCountText = getResources().getQuantityString(R.plurals.photo, photoCount, photoCount);
        albumPhotoCountTextView.setText(photoCountText);

        facebookClient.loadPhotoAsync(model.getCoverPhotoId(), albumSamplePhoto, R.drawable.ic_avatar_slot);
    }
}
