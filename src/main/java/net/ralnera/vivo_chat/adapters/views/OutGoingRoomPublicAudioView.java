/*
 * Binds an outgoing public audio message row. The parent binds first; then the play button and
 * seek bar are tinted white, and the public message background and theme colours are applied. A
 * notice built from the public-outgoing string and the destination username is shown, and the
 * user's own avatar is loaded. setupAudioPlayer tags the player as public audio once the parent
 * has set it up.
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
public class OutGoingRoomPublicAudioView extends OutGoingRoomAudioView {

    public OutGoingRoomPublicAudioView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        // The parent binds first here, so the styling below replaces anything it set on the button
        // and seek bar.
        super.bind(message);

        playButton.setImageResource(R.drawable.ic_play_pause_private);
        playButton.setBackgroundResource(0);

        // The same white SRC_IN tint as the private row, applied to the indeterminate, progress
        // and thumb drawables.
        progress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        setBackgroundAttrSafely(containerContenImage, R.attr.peerOutgoingMessageBackground);
        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);
        // The time's theme colour from the line above is replaced at once by dark gray.
        timeView.setText(message.getTime());
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        CharSequence noticeText =
                buildNoticeText("", R.string.public_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(noticeText);
        peerNotice.setVisibility(View.VISIBLE);
        // The avatar always shows the sending user, never the destination.
        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }

    @Override
    protected void setupAudioPlayer(String message) {
        super.setupAudioPlayer(message);
        audioPlayer.setMessageType(RoomMessageType.OutgoingPublicAudio);
    }
}
