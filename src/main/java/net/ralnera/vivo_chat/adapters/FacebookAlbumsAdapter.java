/*
 * Shows Facebook albums in a list. Each row is a FacebookAlbumView built for the injected root
 * context and rebound to the album at its position.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.views.FacebookAlbumView;
import net.ralnera.vivo_chat.adapters.views.FacebookAlbumView_;
import net.ralnera.vivo_chat.clients.models.FacebookAlbum;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class FacebookAlbumsAdapter extends ArrayAdapter<FacebookAlbum> {

    @RootContext
    Context context;

    public FacebookAlbumsAdapter(Context context) {
        // getView builds its own views, so this layout is never inflated for rows.
        super(context, R.layout.list_item_facebook_album);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FacebookAlbumView albumView;

        if (convertView == null) {
            albumView = FacebookAlbumView_.build(context);
        } else {
            // The cast holds because this adapter only ever hands out FacebookAlbumView rows for
            // reuse.
            albumView = (FacebookAlbumView) convertView;
        }

        albumView.bind(getItem(position));

        return albumView;
    }
}
