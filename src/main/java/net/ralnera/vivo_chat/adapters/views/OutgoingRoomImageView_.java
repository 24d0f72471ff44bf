/*
 * Concrete subclass of the outgoing image row that provides the avatar loader and permission
 * manager from the constructor. build() inflates the outgoing image layout once and has the
 * per-instance notifier call onViewChanged. That callback assigns the seven child view fields and
 * sends taps on the content image to clickOnImage. bind depends on these fields, so it must come
 * after build() or an equivalent inflation.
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

public final class OutgoingRoomImageView_ extends OutgoingRoomImageView implements HasViews, OnViewChangedListener {

    /**
     * True after the first onFinishInflate; later calls skip inflation and the lookups.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Notifier private to this row; it dispatches to onViewChanged only for this instance.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutgoingRoomImageView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Constructs, then inflates and wires the row so bind can use its fields at once.
     */
    public static OutgoingRoomImageView build(Context context, Integer themeId) {
        OutgoingRoomImageView_ instance = new OutgoingRoomImageView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates the image layout into this row, then fires the notifier to assign the view
            // fields.
            inflate(getContext(), R.layout.list_item_outgoing_image_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs every time, whether or not inflation happened.
        super.onFinishInflate();
    }

    private void init_() {
        // Registration targets whichever notifier is current, so this row's notifier is installed
        // for that call and the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        // The permission manager must be set before bind, because imageDownload uses it on M and
        // later.
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);
        // Lookups return null for ids missing from the layout; only contentImage is null-checked
        // before use.
        contentImage = (ImageView) hasViews.findViewById(R.id.content_image);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_image_message);
        containerContenImage = (ViewGroup) hasViews.findViewById(R.id.container_content_image);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        imageSize = (TextView) hasViews.findViewById(R.id.image_size);
        // A tap on the image calls clickOnImage, which does nothing until urlToLoad is set.
        if (contentImage != null) {
            contentImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OutgoingRoomImageView_.this.clickOnImage();
                }
            });
        }
    }

}
