package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader_;
import net.ralnera.vivo_chat.services.PermissionManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds IncomingRoomPublicVideoView to list_item_incoming_video_message, injects the avatar loader
 * and permission manager, and wires clicks on the image, size label and placeholder.
 */
public final class IncomingRoomPublicVideoView_ extends IncomingRoomPublicVideoView implements HasViews,
        OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomPublicVideoView_(Context context, Integer theme) {
        super(context, theme);
        init_();
    }

    /**
     * Calls onFinishInflate because a view created in code is not inflated by the framework; the
     * fields would stay null.
     */
    public static IncomingRoomPublicVideoView build(Context context, Integer theme) {
        IncomingRoomPublicVideoView_ instance = new IncomingRoomPublicVideoView_(context, theme);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation happen only once, even if onFinishInflate is called again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_video_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so the listener registers on it, then restores the
        // previous one for any enclosing view.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public void onViewChanged(HasViews hasViews) {
        // The fields are looked up by the image ids; findViewById returns null for any id absent
        // from this layout, which is why each listener below is attached only after a null check.
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        placeHolder = (ImageView) hasViews.findViewById(R.id.place_holder);
        senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        downloadingImage = (ProgressBar) hasViews.findViewById(R.id.download_image_loading);
        incommingImageMessage = (ImageView) hasViews.findViewById(R.id.incomming_image_message);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        imageSize = (TextView) hasViews.findViewById(R.id.image_size);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        if (incommingImageMessage != null) {
            incommingImageMessage.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicVideoView_.this.clickOnImage();
                }
            });
        }
        if (imageSize != null) {
            imageSize.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicVideoView_.this.clickOnSize();
                }
            });
        }
        if (placeHolder != null) {
            placeHolder.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicVideoView_.this.clickOnButton();
                }
            });
        }
    }

}
