/*
 * Shows a public-room image message aimed at the current user, reusing IncomingRoomImageView with
 * a themed balloon and a "you" sender line.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_peer_image_msg)
public class IncomingRoomPublicToMyselfImageView extends IncomingRoomImageView {
    public IncomingRoomPublicToMyselfImageView(Context context, Integer theme) {
        super(context, theme);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);
    }

    @Override
    protected void setStyles() {
        super.setStyles();
        setBackgroundAttrSafely(balloon, R.attr.peerIncomingMessageBackground);
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        // Passes the localized "you" string as the destination with true as the final flag.
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, getResources().getString(R.string.you), true);
        senderTextView.setText(senderText);
    }
}
