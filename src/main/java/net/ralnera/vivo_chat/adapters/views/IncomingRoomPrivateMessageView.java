/*
 * Package-private variant of the incoming text item for private messages, on the same layout. It
 * changes only the styles and the sender notice.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_peer_msg)
class IncomingRoomPrivateMessageView extends IncomingRoomMessageView {

    public IncomingRoomPrivateMessageView(Context context) {
        super(context);
    }

    /**
     * Calls the parent first, then replaces its balloon and black body text with the private
     * background, a theme time color and white body text.
     */
    @Override
    protected void setStyles() {
        super.setStyles();
        setBackgroundAttrSafely(balloon, R.attr.peerIncomingPrivateMessageBackground);
        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        bodyView.setTextColor(whiteColor);
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.private_incoming_message_text,
                getResources().getString(R.string.you), true);
        senderTextView.setText(senderText);
    }

}
