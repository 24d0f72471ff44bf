/*
 * Styles a text message that the user sent privately inside a room. After the base outgoing
 * binding, it applies the private bubble background and theme colours and shows a notice line
 * built from the destination username.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_peer_msg)
class OutgoingRoomPrivateMessageView extends OutgoingRoomMessageView {

    public OutgoingRoomPrivateMessageView(Context context) {
        super(context);
    }


    @Override
    public void bind(RoomMessageModel message) {
        // Runs first so the base binding's fields are in place before the private styling below
        // overrides them.
        super.bind(message);

        setBackgroundAttrSafely(bodyView, R.attr.peerOutgoingPrivateMessageBackground);
        // This plain string is overwritten further down by the formatted notice that includes the
        // destination username.
        peerMessageText.setText(R.string.private_outgoing_message_text);

        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);

        // The body text is forced to white, whatever colour the base binding gave it.
        bodyView.setTextColor(whiteColor);

        CharSequence text = buildNoticeText("",  R.string.private_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(text);

        peerNotice.setVisibility(View.VISIBLE);
    }
}
