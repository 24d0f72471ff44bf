/*
 * Binds a video message that the user sent publicly in a room. After the base video binding, it
 * sets the public background on the video container, the theme colours, the time and a notice with
 * the public wording and recipient name. It then starts an asynchronous load of the user's own
 * avatar.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_video_message)
public class OutgoingRoomPublicVideoView extends OutgoingRoomVideoView {


    public OutgoingRoomPublicVideoView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);

        setBackgroundAttrSafely(containerContenvideo, R.attr.peerOutgoingMessageBackground);

        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);

        timeView.setText(message.getTime());
        // Overrides the theme colour set on timeView just above, so the time shows in darker gray.
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));

        CharSequence text = buildNoticeText("",  R.string.public_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(text);

        peerNotice.setVisibility(View.VISIBLE);

        // Runs asynchronously; the avatar may fill in after bind returns.
        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }
}
