/*
 * Binds an outgoing private image row. It runs the image row's bind, then replaces its balloon
 * with the private background and applies theme colours. It then shows a notice built from the
 * private-outgoing string and the destination username.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_image_message)
public class OutgoingRoomPrivateImageView extends OutgoingRoomImageView {

    public OutgoingRoomPrivateImageView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        // The parent binds first, hiding the notice and starting the image load; the lines below
        // then override its background and notice.
        super.bind(message);
        setBackgroundAttrSafely(containerContenImage, R.attr.peerOutgoingPrivateMessageBackground);
        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);
        timeView.setText(message.getTime());
        // Replaces the theme colour set on the time view two lines up.
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        CharSequence noticeText =
                buildNoticeText("", R.string.private_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(noticeText);
        peerNotice.setVisibility(View.VISIBLE);
        // Repeats the avatar load the parent's bind already started for the same image view.
        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }
}
