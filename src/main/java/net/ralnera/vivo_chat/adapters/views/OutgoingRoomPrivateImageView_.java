/*
 * Builds a ready-to-use outgoing private image row. The constructor injects the avatar loader and
 * permission manager singletons. build() then forces a single inflation of the image layout, which
 * notifies onViewChanged to look up the child views and wire the image click. Create rows through
 * build() rather than the bare constructor, because the view fields are only assigned here once
 * onFinishInflate has run.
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

public final class OutgoingRoomPrivateImageView_
        extends OutgoingRoomPrivateImageView
        implements HasViews, OnViewChangedListener {

    /**
     * Makes inflation happen once. build() calls onFinishInflate directly, and the method can be
     * reached again when the view comes from XML; later calls only forward to super.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Per-instance notifier. init_ registers this view on it, and onFinishInflate fires it once
     * the layout's children exist.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutgoingRoomPrivateImageView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Factory that returns a fully inflated row; the constructor alone would leave the child view
     * fields unassigned.
     */
    public static OutgoingRoomPrivateImageView build(Context context, Integer themeId) {
        OutgoingRoomPrivateImageView_ instance = new OutgoingRoomPrivateImageView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The view itself is the inflation parent, so the layout's children become its own and
            // the lookups in onViewChanged find them.
            inflate(getContext(), R.layout.list_item_outgoing_image_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily installs this instance's notifier as the static current one so the
        // registration below attaches to it. The previous notifier is restored at the end so other
        // views under construction are not affected.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null if the layout lacks the id; of these fields, only contentImage is
        // null-checked before use below.
        contentImage = (ImageView) hasViews.findViewById(R.id.content_image);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_image_message);
        containerContenImage = (ViewGroup) hasViews.findViewById(R.id.container_content_image);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);
        imageSize = (TextView) hasViews.findViewById(R.id.image_size);
        if (contentImage!= null) {
            contentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the picture is forwarded to the inherited clickOnImage handling.
                    OutgoingRoomPrivateImageView_.this.clickOnImage();
                }
            });
        }
    }
}
