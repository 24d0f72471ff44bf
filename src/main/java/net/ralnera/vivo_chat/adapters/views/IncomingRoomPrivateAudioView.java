/*
 * Private variant of the incoming audio item. It reuses the parent's binding and player setup,
 * then restyles the balloon, time text, play button and seek bar for a private message, and uses
 * the private-message sender text.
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
public class IncomingRoomPrivateAudioView extends IncomingRoomAudioView {

    public IncomingRoomPrivateAudioView(Context context, Integer themeId) {
        super(context, themeId);
    }

    /**
     * Runs after super.bind so the private icon, cleared background and white tint replace what
     * the parent set. SRC_IN paints white only where each drawable already has pixels.
     */
    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);
        playButton.setImageResource(R.drawable.ic_play_pause_private);
        playButton.setBackgroundResource(0);
        int color = Color.WHITE;
        progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progress.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progress.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setStyles() {
        super.setStyles();
        setBackgroundAttrSafely(balloon, R.attr.peerIncomingPrivateMessageBackground);
        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
    }

    @Override
    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(), R.string.private_incoming_message_text,
                getResources().getString(R.string.you), true);
        senderTextView.setText(senderText);
    }

    /**
     * Marks the player as a private incoming audio message after the parent has set it up with the
     * message.
     */
    @Override
    protected void setupAudioPlayer(String message) {
        super.setupAudioPlayer(message);
        audioPlayer.setMessageType(RoomMessageType.IncomingPrivateAudio);
    }

}
