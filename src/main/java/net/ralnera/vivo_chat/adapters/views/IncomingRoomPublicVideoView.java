package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

/**
 * The view for an incoming message that will be showed in the received style
 */
@EViewGroup(R.layout.list_item_incoming_video_message)
public class IncomingRoomPublicVideoView extends IncomingRoomVideoView {

    public IncomingRoomPublicVideoView(Context context, Integer themeId) {
        super(context, themeId);
    }

    /**
     * Binds the model to the adapter with images
     * @param message message model
     */
    @Override public void bind(RoomMessageModel message) {
        super.bind(message);
    }

    /**
     * setStyles for incoming message
     */
    protected void setStyles() {
        // Parent styles run first; the white balloon drawable and gray time color set here replace
        // theirs.
        super.setStyles();
        //theme
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    /**
     * Sets the notice for peer to peer
     *
     * @param message message model
     */
    protected void setSenderNotice(RoomMessageModel message) {
        // Unlike the to-myself views, the destination is the message's own destination user name,
        // and the last flag is false.
        CharSequence noticeText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, message.getDestinationUsername(),false);
        senderTextView.setText(noticeText);
    }

}
