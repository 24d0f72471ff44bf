/*
 * Creates outgoing public image rows. The constructor injects the permission manager and avatar
 * loader. build() makes the single call that inflates the image layout and fires onViewChanged,
 * which assigns the container, notice, size, picture, avatar and time views and makes the picture
 * clickable. Use build() so these fields are set before bind touches them.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader_;
import net.ralnera.vivo_chat.services.PermissionManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OutgoingRoomPublicImageView_
        extends OutgoingRoomPublicImageView
        implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated and the views are looked up only the first time
     * onFinishInflate runs.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutgoingRoomPublicImageView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Returns a row whose children are already inflated and bound, ready for bind.
     */
    public static OutgoingRoomPublicImageView build(Context context, Integer themeId) {
        OutgoingRoomPublicImageView_ instance = new OutgoingRoomPublicImageView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_outgoing_image_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the listener is registered on it alone, then puts
        // the earlier notifier back.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionManager = PermissionManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups can return null for ids missing from the layout; only contentImage is checked
        // before a listener is attached.
        containerContenImage = (ViewGroup) hasViews.findViewById(R.id.container_content_image);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        imageSize = (TextView) hasViews.findViewById(R.id.image_size);
        contentImage = (ImageView) hasViews.findViewById(R.id.content_image);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_image_message);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        if (contentImage!= null) {
            contentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picture taps go to the inherited clickOnImage.
                    OutgoingRoomPublicImageView_.this.clickOnImage();
                }
            });
        }
    }
}
