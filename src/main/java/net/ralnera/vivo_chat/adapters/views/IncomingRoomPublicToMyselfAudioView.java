/*
 * Shows a public-room audio message aimed at the current user. It reuses IncomingRoomAudioView but
 * uses themed styling: a white seek bar, an attribute-based balloon, a private play icon and a
 * "you" sender line. It also marks its audio player with the IncomingPublicToMyselfAudio type.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_incoming_audio_message)
public class IncomingRoomPublicToMyselfAudioView extends IncomingRoomAudioView {
    public IncomingRoomPublicToMyselfAudioView(Context context, Integer theme) {
        super(context, theme);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);
        // Tints the indeterminate drawable, the progress drawable and the thumb white.
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // SRC_IN keeps each drawable's shape and alpha and replaces its colour, so the bar and
        // thumb stay visible on the themed balloon.
        progress.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setStyles() {
        super.setStyles();
        // The balloon comes from the theme attribute instead of a fixed drawable.
        setBackgroundAttrSafely(balloon, R.attr.peerIncomingMessageBackground);
        playButton.setImageResource(R.drawable.ic_play_pause_private);
        // Resource id 0 clears the button's background so only the icon shows.
        playButton.setBackgroundResource(0);
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        // Uses the localized "you" string as the destination, with true as the final flag.
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.public_incoming_message_text, getResources().getString(R.string.you), true);
        senderTextView.setText(senderText);
    }

    @Override
    protected void setupAudioPlayer(String message) {
        super.setupAudioPlayer(message);
        // audioPlayer is read only after the superclass setup has run and tags it with this row's
        // message type.
        audioPlayer.setMessageType(RoomMessageType.IncomingPublicToMyselfAudio);
    }
}
