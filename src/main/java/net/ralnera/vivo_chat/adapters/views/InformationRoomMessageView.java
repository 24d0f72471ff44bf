/*
 * Row for a room movement notice: the user name followed by a space, then the message text.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_room_movement)
class InformationRoomMessageView extends RoomMessageView {
    @ViewById(R.id.room_message_username)
    TextView senderView;
    @ViewById(R.id.room_message_body)
    TextView bodyView;

    public InformationRoomMessageView(Context context) {
        super(context);
    }

    /**
     * message must not be null here. Unlike the video row, this bind does not check for it.
     */
    public void bind(RoomMessageModel message) {
        senderView.setText(message.getUserName() + " ");
        bodyView.setText(message.getMessage());
    }

}
