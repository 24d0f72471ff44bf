/*
 * Reuses the private text row binding and then overrides two parts of it. The body background
 * switches to the public outgoing style, and the notice text is rebuilt with the public string.
 * Everything else, including the visible notice and white body text, comes from the private
 * parent.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_peer_msg)
class OutgoingRoomPublicMessageView extends OutgoingRoomPrivateMessageView{

    public OutgoingRoomPublicMessageView(Context context) {
        super(context);
    }

    @Override
    public void bind(RoomMessageModel message) {
        // Must run first, since the two settings below overwrite what the parent has just applied.
        super.bind(message);

        setBackgroundAttrSafely(bodyView, R.attr.peerOutgoingMessageBackground);

        CharSequence text = buildNoticeText("",  R.string.public_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(text);
    }
}
