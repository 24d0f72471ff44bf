package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

/**
 * The view for an incoming message that will be showed in the received style
 */
@EViewGroup(R.layout.list_item_incoming_video_message)
public class IncomingRoomPublicToMyselfVideoView extends IncomingRoomVideoView {

    public IncomingRoomPublicToMyselfVideoView(Context context, Integer themeId) {
        super(context, themeId);
    }

    /**
     * Binds the model to the adapter with images
     * @param message message model
     */
    @Override public void bind(RoomMessageModel message) {
        // Only delegates to the parent binding.
        super.bind(message);
    }

    /**
     * setStyles for incoming message
     */
    protected void setStyles() {
        // Parent styles run first, so the theme attribute background set here is the one that
        // stays on the balloon.
        super.setStyles();
        //theme
        setBackgroundAttrSafely(balloon, R.attr.peerIncomingMessageBackground);
    }

    /**
     * Sets message sender line
     *
     * @param message instance of the incoming message model
     */
    protected void setSenderNotice(RoomMessageModel message) {
        // Same sender line as the text message: the destination is always the localized "you"
        // string.
        CharSequence noticeText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, getResources().getString(R.string.you), true);
        senderTextView.setText(noticeText);
    }
}
