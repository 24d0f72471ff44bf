/*
 * Private variant of the incoming video item. It keeps the parent's binding and changes only the
 * balloon background, time color and sender notice.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_video_message)
public class IncomingRoomPrivateVideoView extends IncomingRoomVideoView {

    public IncomingRoomPrivateVideoView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);
    }

    @Override
    protected void setStyles() {
            super.setStyles();
            setBackgroundAttrSafely(balloon, R.attr.peerIncomingPrivateMessageBackground);
            setThemeTextColor(timeView, R.attr.colorPrimaryDark);
    }

    /**
     * Uses the private incoming template and passes the localized "you" string with the flag set
     * to true. The public text item passes null and false instead.
     */
    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.private_incoming_message_text,
                getResources().getString(R.string.you), true);
        senderTextView.setText(senderText);
    }
}
