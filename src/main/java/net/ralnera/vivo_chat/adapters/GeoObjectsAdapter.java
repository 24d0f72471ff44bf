/*
 * Lists geo objects, both users and rooms, as rows showing the object name and an avatar.
 * getItemViewType maps each object's type to view type 1 or 2. getView inflates or resets a row
 * and bindView fills it: users get an asynchronously loaded avatar, rooms a fixed room icon.
 * setGeoObjects appends to the current items.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.GeoObject;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class GeoObjectsAdapter extends ArrayAdapter<GeoObject> {

    private static final int USER_LAYOUT_VIEW_TYPE = 1;
    private static final int ROOM_LAYOUT_VIEW_TYPE = 2;
    /**
     * Passed as the room for every user avatar lookup made by this adapter.
     */
    private static final int NO_ROOM_ID = -1;

    @Bean
    AvatarLoader avatarLoader;

    public GeoObjectsAdapter(Context context) {
        super(context, R.layout.list_item_room_user_detail);
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every value from getItemViewType to be below this count, and the values
        // used are 1 and 2, so the count is 3.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GeoObject geoObject = getItem(position);
        int layoutResource;
        int viewType = getItemViewType(position);
        // Every branch picks the same layout, so a recycled row of either type fits any item; the
        // type mainly decides what bindView puts in the avatar.
        switch (viewType) {
            case USER_LAYOUT_VIEW_TYPE:
                layoutResource = R.layout.list_item_room_user_detail;
                break;
            case ROOM_LAYOUT_VIEW_TYPE:
                layoutResource = R.layout.list_item_room_user_detail;
                break;
            default:
                layoutResource = R.layout.list_item_room_user_detail;
                break;
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        } else {
            // A reused row may still show the last avatar until the async load finishes, so it is
            // reset to the default first; room rows then overwrite it with the room icon.
            ImageView avatarImageView = (ImageView) convertView.findViewById(R.id.avatarImageView);
            avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        }

        bindView(convertView, geoObject, viewType);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than ROOM is treated as a user.
        switch (getItem(position).getType()) {
            case USER:
                return USER_LAYOUT_VIEW_TYPE;
            case ROOM:
                return ROOM_LAYOUT_VIEW_TYPE;
            default:  return USER_LAYOUT_VIEW_TYPE;
        }
    }

    protected void bindView(View convertView, GeoObject geoObject, int viewType) {
        TextView tvName = (TextView) convertView.findViewById(R.id.userName);
        tvName.setText(geoObject.getObjectName());

        ImageView imgView = (ImageView) convertView.findViewById(R.id.avatarImageView);

        if (viewType == USER_LAYOUT_VIEW_TYPE) {
            avatarLoader.loadSmallAvatarAsync(geoObject.getObjectName(), NO_ROOM_ID, imgView);
        } else {
            imgView.setImageResource(R.drawable.ic_geo_room_avatar);
        }
    }

    public void setGeoObjects(List<GeoObject> geoObjectList) {
        // Appends; existing items remain.
        super.addAll(geoObjectList);
    }
}
