package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

/**
 * The view for an incoming message that will be showed in the received style
 */
@EViewGroup(R.layout.list_item_incoming_peer_msg)
class IncomingRoomPublicToMyselfMessageView extends IncomingRoomPrivateMessageView {

    public IncomingRoomPublicToMyselfMessageView(Context context) {
        super(context);
    }

    /**
     * setStyles for incoming message
     */
    @Override protected void setStyles() {
        // The parent styles run first, so the balloon background set below replaces theirs.
        super.setStyles();
        //theme
        setBackgroundAttrSafely(balloon, R.attr.peerIncomingMessageBackground);
    }

    /**
     * Sets the notice for peer to peer
     * @param message message model
     */
    @Override protected void setSenderNotice(RoomMessageModel message) {
        // The destination is always the localized "you" string, never a user name taken from the
        // message.
        CharSequence noticeText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, getResources().getString(R.string.you), true);
        senderTextView.setText(noticeText);
    }
}
