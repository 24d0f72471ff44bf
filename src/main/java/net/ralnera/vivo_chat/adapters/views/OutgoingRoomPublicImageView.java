/*
 * Binds an image message that the user sent publicly in a room. After the base image binding, it
 * applies the public outgoing background to the image container, the theme colours, the time and a
 * notice naming the addressee. It also loads the user's own avatar asynchronously.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.list_item_outgoing_image_message)
public class OutgoingRoomPublicImageView extends OutgoingRoomImageView {

    public OutgoingRoomPublicImageView(Context context, Integer themeId) {
        super(context, themeId);
    }

    @Override
    public void bind(RoomMessageModel message) {
        super.bind(message);
        setBackgroundAttrSafely(containerContenImage, R.attr.peerOutgoingMessageBackground);

        setThemeTextColor(timeView, R.attr.colorPrimaryDark);
        setThemeTextColor(peerMessageText, R.attr.colorPrimary);

        timeView.setText(message.getTime());
        // Applied after the theme colour above, so the time ends up darker gray rather than
        // colorPrimaryDark.
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));

        // Uses the public wording; the private image row differs mainly in this string and the
        // background attribute.
        CharSequence text = buildNoticeText("",  R.string.public_outgoing_message_text, message.getDestinationUsername(), true);
        peerMessageText.setText(text);

        peerNotice.setVisibility(VISIBLE);

        avatarLoader.loadMyAvatarAsync(avatarImageView);
    }
}
