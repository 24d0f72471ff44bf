/*
 * Lists the accounts in a room using three row layouts: one for the peer-chat user, one for the
 * current user and one for everyone else. getItemViewType picks the layout by comparing each
 * account with the ones set through setPeerChatUser and setMe. bindView then fills in the name,
 * loads the avatar through AvatarLoader and, on the peer row, sets a status icon based on
 * isPrivatePeerChat.
 */
package net.ralnera.vivo_chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.models.Account;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class RoomUsersAdapter extends ArrayAdapter<Account> {

    private static final int PEER_CHAT_LAYOUT_VIEW_TYPE = 0;
    private static final int ME_LAYOUT_VIEW_TYPE = 1;
    private static final int OTHERS_LAYOUT_VIEW_TYPE = 2;

    @Bean
    AvatarLoader avatarLoader;

    private Account me;
    private Account peerChatUser;
    private int roomId;
    private boolean isPrivatePeerChat;

    public RoomUsersAdapter(Context context) {

        super(context, R.layout.list_item_room_user_detail);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Account item = getItem(position);
        View view;

        int itemViewType = getItemViewType(position);

        // The view type chooses the layout only when a row is inflated; a recycled row already has
        // the layout for its type.
        if (convertView == null) {
            int viewResource;
            switch (itemViewType) {
                case PEER_CHAT_LAYOUT_VIEW_TYPE:
                    viewResource = R.layout.list_item_room_peer_user_detail;
                    break;
                case ME_LAYOUT_VIEW_TYPE:
                    viewResource = R.layout.list_item_room_my_user_detail;
                    break;
                default:
                    viewResource = R.layout.list_item_room_user_detail;
                    break;
            }
            view =  LayoutInflater.from(getContext()).inflate(viewResource, parent, false);
        } else {
            view = convertView;
            // Resets a recycled row's avatar first, so the previous user's picture does not stay
            // on screen while this user's avatar loads asynchronously.
            ImageView imgView = (ImageView) view.findViewById(R.id.avatarImageView);
            imgView.setImageResource(R.drawable.ic_avatar_default200);
        }

        bindView(view, item, itemViewType);

        return view;
    }

    @Override
    public int getItemViewType(int position) {

        // The peer-chat check comes first, so an account equal to both peerChatUser and me gets
        // the peer layout. Matching uses Account.equals; a null item or an account with no match
        // gets the ordinary layout.
        try {
            if(getItem(position) != null) {
                if (getItem(position).equals(peerChatUser)) {
                    return PEER_CHAT_LAYOUT_VIEW_TYPE;
                }
                if (getItem(position).equals(me)) {
                    return ME_LAYOUT_VIEW_TYPE;
                }
            }
            return OTHERS_LAYOUT_VIEW_TYPE;
        }
        catch (Exception e)
        {
            // Any failure is printed, reported to Crashlytics and falls back to the ordinary
            // layout below.
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return OTHERS_LAYOUT_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three type constants, 0 to 2, that getItemViewType can return.
        return 3;
    }

    /**
     * None of these setters notifies the list, so rows already shown keep their type and binding
     * until they are drawn again.
     */
    public void setPeerChatUser(Account peerChatUser) {
        this.peerChatUser = peerChatUser;
    }

    /**
     * Appends to the current items instead of replacing them.
     */
    public void setUsers(List<Account> users) {
        super.addAll(users);
    }

    public void setMe(Account me) {
        this.me = me;
    }

    public void setIsPrivatePeerChat(boolean isPrivatePeerChat) {
        this.isPrivatePeerChat = isPrivatePeerChat;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    protected void bindView(View view, Account item, int itemViewType) {

        TextView tvName = (TextView) view.findViewById(R.id.userName);

        if(item != null){
            tvName.setText(item.userName);
        }
        else
            tvName.setText("");

        ImageView imgView = (ImageView) view.findViewById(R.id.avatarImageView);

        // A null account or a null name shows the default avatar. The current user's avatar comes
        // from loadMyAvatarAsync; other users' avatars load by user name and roomId, which stays 0
        // until setRoomId is called.
        if (item != null && item.userName != null) {
            if (itemViewType == ME_LAYOUT_VIEW_TYPE) {
                avatarLoader.loadMyAvatarAsync(imgView);
            } else {
                avatarLoader.loadSmallAvatarAsync(item.userName, roomId, imgView);
            }
        } else {
            imgView.setImageResource(R.drawable.ic_avatar_default200);
        }

        // Only the peer row looks up a status icon: the reserved icon for a private peer chat, the
        // directed icon otherwise.
        if (itemViewType == PEER_CHAT_LAYOUT_VIEW_TYPE) {
            ImageView statusImg = (ImageView) view.findViewById(R.id.statusIcon);
            if(isPrivatePeerChat){
                statusImg.setImageResource(R.drawable.ic_reserved_white);
            } else {
                statusImg.setImageResource(R.drawable.ic_directed_white);
            }
        }
    }
}
