/*
 * Shows Facebook photos as square image cells. A plain ImageView is created for each new cell, and
 * the Facebook client is asked to load the photo by its id on every bind.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.clients.FacebookClient;
import net.ralnera.vivo_chat.clients.models.FacebookPhoto;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

@EBean
public class FacebookPhotosAdapter extends ArrayAdapter<FacebookPhoto> {

    @Bean
    FacebookClient facebookClient;

    @DimensionPixelSizeRes(R.dimen.avatar_slot_size)
    int avatarNormalSize;

    @RootContext
    Context context;

    public FacebookPhotosAdapter(Context context) {
        super(context, R.layout.list_item_facebook_album);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView photoView;

        if (convertView == null) {
            photoView = new ImageView(context);

            // Each cell is a square whose side is avatar_slot_size, read into avatarNormalSize.
            photoView.setLayoutParams(new AbsListView.LayoutParams(avatarNormalSize, avatarNormalSize));
            // Center crop fills the square without distortion, trimming the longer side.
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            photoView = (ImageView) convertView;
        }

        // This runs for reused cells too, so every bind requests the photo for the current
        // position, passing the ic_avatar_slot drawable along.
        facebookClient.loadPhotoAsync(getItem(position).getId(), photoView, R.drawable.ic_avatar_slot);

        return photoView;
    }
}
