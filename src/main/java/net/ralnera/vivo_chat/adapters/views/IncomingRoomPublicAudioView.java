/*
 * Shows an audio message posted to a public room by someone else, reusing the
 * IncomingRoomAudioView playback and only changing colours and the sender line.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_audio_message)
public class IncomingRoomPublicAudioView extends IncomingRoomAudioView {
    public IncomingRoomPublicAudioView(Context context, Integer theme) {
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
        // Time text is drawn in the platform dark gray, against the white balloon set above.
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        // The sender line names the poster and the message's destination user through the public
        // incoming string, with the last argument false.
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, message.getDestinationUsername(), false);
        senderTextView.setText(senderText);
    }
}
