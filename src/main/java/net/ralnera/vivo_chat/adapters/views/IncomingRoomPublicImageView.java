/*
 * Shows an image message posted to a public room by someone else, reusing IncomingRoomImageView
 * and only changing the balloon, time colour and sender line.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_peer_image_msg)
public class IncomingRoomPublicImageView extends IncomingRoomImageView {

    public IncomingRoomPublicImageView(Context context, Integer theme) {
        super(context, theme);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);
    }

    @Override
    protected void setStyles() {
        super.setStyles();
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        // Sender line uses the poster's name and the destination username, with false as the final
        // flag.
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, message.getDestinationUsername(), false);
        senderTextView.setText(senderText);
    }
}
