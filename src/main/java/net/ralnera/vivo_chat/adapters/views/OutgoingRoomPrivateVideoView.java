/*
 * Binds a video message that the user sent privately in a room. After the base video binding, it
 * sets the private background on the video container, the theme colours, the message time and a
 * notice naming the recipient. It then starts loading the user's own avatar asynchronously.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_video_message)
public class OutgoingRoomPrivateVideoView extends OutgoingRoomVideoView {


    public OutgoingRoomPrivateVideoView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);

        setBackgroundAttrSafely(containerContenvideo, R.attr.peerOutgoingPrivateMessageBackground);

        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);

        timeView.setText(message.getTime());
        // The darker gray applied here replaces the theme colour set on timeView just above,
        // because it comes later.
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));

        CharSequence text = buildNoticeText("",  R.string.private_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(text);

        peerNotice.setVisibility(View.VISIBLE);

        // The avatar load is asynchronous, so the image can appear after bind returns.
        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }
}
