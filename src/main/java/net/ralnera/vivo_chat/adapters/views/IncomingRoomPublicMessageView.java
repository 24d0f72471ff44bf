/*
 * Text message posted to a public room by someone else, reusing the private incoming message view
 * but recolouring it and changing the sender line.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_peer_msg)
class IncomingRoomPublicMessageView extends IncomingRoomPrivateMessageView {
    public IncomingRoomPublicMessageView(Context context) {
        super(context);
    }

    @Override
    protected void setStyles() {
        super.setStyles();
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        // The body uses the superclass blackColor, the contrast colour on the white balloon.
        bodyView.setTextColor(blackColor);
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        // Names the poster and the destination user, with false as the final flag.
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, message.getDestinationUsername(), false);
        senderTextView.setText(senderText);
    }
}
