/*
 * Binds an outgoing private audio message row. It first tints the play button and seek bar white
 * and lets the parent bind the message. It then overrides the parent's styling with the private
 * background and theme colours, shows a notice naming the destination user, and loads the user's
 * own avatar. The player is tagged as private audio after bind and also whenever setupAudioPlayer
 * runs.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_audio_message)
public class OutGoingRoomPrivateAudioView extends OutGoingRoomAudioView {

    public OutGoingRoomPrivateAudioView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        // This styling runs before super.bind, unlike in the public row, so any change the
        // parent's bind makes to these same views takes effect over it.
        playButton.setImageResource(R.drawable.ic_play_pause_private);
        // Resource id 0 clears the button's background drawable.
        playButton.setBackgroundResource(0);

        // SRC_IN keeps each drawable's shape and alpha but paints it white.
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        super.bind(message);

        // Set after super.bind so the private type replaces any type the parent's bind assigned.
        audioPlayer.setMessageType(RoomMessageType.OutgoingPrivateAudio);
        setBackgroundAttrSafely(containerContenImage, R.attr.peerOutgoingPrivateMessageBackground);
        // The time view's theme colour is replaced two lines later by the explicit dark gray, so
        // only peerMessageText keeps its theme colour.
        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);
        timeView.setText(message.getTime());
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        // The notice combines the private-outgoing string resource with the recipient's username,
        // and peerNotice is made visible right after so it appears.
        CharSequence noticeText =
                buildNoticeText("", R.string.private_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(noticeText);
        peerNotice.setVisibility(View.VISIBLE);
        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }

    @Override
    protected void setupAudioPlayer(String message) {
        super.setupAudioPlayer(message);
        audioPlayer.setMessageType(RoomMessageType.OutgoingPrivateAudio);
    }
}
