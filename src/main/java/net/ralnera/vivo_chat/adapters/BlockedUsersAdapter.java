/*
 * Lists blocked accounts as rows showing the user name, a fixed block icon and an avatar loaded
 * asynchronously for the room given to setRoomId. getView inflates or reuses a row, then bindView
 * fills it. setUsers appends to whatever the adapter already holds.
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
import net.ralnera.vivo_chat.models.Account;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class BlockedUsersAdapter extends ArrayAdapter<Account> {

    /**
     * The only view type, consistent with getViewTypeCount returning one.
     */
    private static final int BLOCKED_USER_LAYOUT_VIEW_TYPE = 0;

    @Bean
    AvatarLoader avatarLoader;

    /**
     * Room passed to avatar lookups; it stays 0 until setRoomId is called, so set it before rows
     * are bound.
     */
    private int roomId;

    public BlockedUsersAdapter(Context context) {
        super(context, R.layout.list_item_room_blocked_user_detail);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Account user = getItem(position);
        int layoutResource = R.layout.list_item_room_blocked_user_detail;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        } else {
            // A reused row still shows the previous user's avatar until the async load finishes,
            // so it is reset to the default image first.
            ImageView avatarImageView = (ImageView) convertView.findViewById(R.id.avatarImageView);
            avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        }

        bindView(convertView, user);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return BLOCKED_USER_LAYOUT_VIEW_TYPE;
    }

    protected void bindView(View convertView, Account userDetail) {
        TextView tvName = (TextView) convertView.findViewById(R.id.userName);
        tvName.setText(userDetail.userName);

        ImageView imgView = (ImageView) convertView.findViewById(R.id.statusIcon);
        imgView.setImageResource(R.drawable.ic_block_gray);

        imgView = (ImageView) convertView.findViewById(R.id.avatarImageView);
        avatarLoader.loadSmallAvatarAsync(userDetail.userName, roomId, imgView);
    }

    public void setRoomId(int id) {
        roomId = id;
    }

    public void setUsers(List<Account> userList) {
        // Appends rather than replaces; clear the adapter first to show only the new list.
        super.addAll(userList);
    }
}
