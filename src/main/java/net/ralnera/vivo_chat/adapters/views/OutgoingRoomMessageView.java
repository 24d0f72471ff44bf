/*
 * Binds an outgoing text message row. The body gets the white outgoing balloon, black text and the
 * message text, and the time is shown in dark gray. The peer notice is emptied and hidden, and the
 * user's own avatar is loaded. Every bind sets each of these views, so a reused row keeps nothing
 * from its previous message.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_outgoing_peer_msg)
class OutgoingRoomMessageView extends RoomMessageView {

    @ViewById(R.id.outgoing_message_body)
    TextView bodyView;

    @ViewById(R.id.message_time)
    TextView timeView;

    @ViewById(R.id.peer_outgoing_notice_message)
    TextView peerMessageText;

    @ViewById(R.id.peer_outgoing_notice)
    ViewGroup peerNotice;

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @Bean
    AvatarLoader avatarLoader;

    public OutgoingRoomMessageView(Context context) {
        super(context);
    }

    @Override
    public void bind(RoomMessageModel message) {
        setBackgroundSafely(bodyView, R.drawable.balloon_white_my);
        // blackColor isn't declared in this class and comes from the RoomMessageView hierarchy.
        bodyView.setTextColor(blackColor);
        bodyView.setText(message.getMessage());
        timeView.setText(message.getTime());
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        // The notice is cleared and hidden because text rows never show one.
        peerMessageText.setText(null);
        // INVISIBLE keeps the notice's layout space, unlike GONE.
        peerNotice.setVisibility(View.INVISIBLE);
        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }
}
