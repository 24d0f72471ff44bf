/*
 * Shows an incoming public room text message. bind styles the balloon, fills body and time, writes
 * the sender line and loads the sender's avatar, in that order, and does nothing for a null
 * message. The annotated view fields must be filled from the layout before bind is used.
 * bindClicks separately forwards avatar and sender-name taps to the adapter's listener for one
 * message.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.adapters.RoomMessagesArrayAdapter;
import net.ralnera.vivo_chat.adapters.helpers.UsersOnRoom;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.models.Account;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_incoming_peer_msg)
public class IncomingRoomMessageView extends RoomMessageView {

    @ViewById(R.id.incoming_message_body)
    TextView bodyView;

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @ViewById(R.id.message_time)
    TextView timeView;

    @Bean
    AvatarLoader avatarLoader;

    @ViewById(R.id.messageBalloon)
    ViewGroup balloon;

    @ViewById(R.id.incoming_message_sender)
    TextView senderTextView;

    public IncomingRoomMessageView(Context context) {
        super(context);
    }

    @Override
    public final void bind(RoomMessageModel message) {
        if (message != null) {
            setStyles();
            setBodyAndTime(message);
            setSenderNotice(message);
            setAvatar(message);
        }
    }

    /**
     * Replaces any earlier listeners on the two views, so calling it on each rebind ties taps to
     * the current message. It must run after the views are bound.
     */
    public void bindClicks(final RoomMessagesArrayAdapter.RoomMessagesAdapterListener listener, final RoomMessageModel message) {
        avatarImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarImageClick(message);
            }
        });

        senderTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUsernameClick(message);
            }
        });

    }

    /**
     * Resets to the default avatar first, so a reused row does not keep the previous sender's
     * picture while the new one loads.
     */
    protected void setAvatar(RoomMessageModel message) {
        avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        String avatarLink = null;

        // Scans every user in the room without stopping at a match, so if two entries share the
        // name the last one's link wins. message.getUserName() must be non-null for the equals
        // call.
        for (Account user : UsersOnRoom.getUsersInRoom()) {
            if (user != null && message.getUserName().equals(user.userName)) {
                avatarLink = user.getAvatarLink();
            }
        }

        // A known link is loaded directly with Glide as a bitmap, showing the default placeholder
        // meanwhile. Without a link, the avatar loader fetches the image asynchronously by user
        // name and room id.
        if (avatarLink != null) {

            Glide.with(getContext()).load(avatarLink).asBitmap().placeholder(R.drawable.ic_avatar_default200)
                    .into(avatarImageView);

        } else {
            avatarLoader.loadSmallAvatarAsync(message.getUserName(), message.getRoomId(), avatarImageView);
        }
    }

    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.message_notice_text, null, false);
        senderTextView.setText(senderText);
    }

    protected void setStyles() {
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
        bodyView.setTextColor(blackColor);
    }

    /**
     * A null message clears both fields instead of leaving text from an earlier bind.
     */
    protected void setBodyAndTime(RoomMessageModel message) {
        if (message != null) {
            bodyView.setText(message.getMessage());
            timeView.setText(message.getTime());
        } else {
            bodyView.setText("");
            timeView.setText("");
        }
    }

}
