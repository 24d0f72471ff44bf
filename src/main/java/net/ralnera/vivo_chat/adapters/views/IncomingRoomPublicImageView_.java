/*
 * Creates the public incoming image row by inflating list_item_incoming_peer_image_msg into
 * itself. Construction injects the permission and avatar singletons into superclass fields. The
 * first onFinishInflate inflates the layout, and the notifier then calls onViewChanged, which
 * fills the view fields. It also wires three separate clicks: the placeholder to clickOnButton,
 * the image to clickOnImage and the size label to clickOnSize. Unlike the video row, these
 * handlers run directly on the UI thread.
 */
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

public final class IncomingRoomPublicImageView_ extends IncomingRoomPublicImageView implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    public IncomingRoomPublicImageView_(Context context, Integer theme) {
        super(context, theme);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public static IncomingRoomPublicImageView build(Context context, Integer theme) {
        IncomingRoomPublicImageView_ instance = new IncomingRoomPublicImageView_(context, theme);
        // The layout is inflated here, so the caller gets a row with its view fields filled.
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        // Repeat calls skip inflation and reach only the superclass hook.
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_peer_image_msg, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is made the current one only for the registration and
        // injection, and the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.permissionManager = PermissionManager_.getInstance_(getContext());
        this.avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public void onViewChanged(HasViews hasViews) {
        this.placeHolder = (ImageView) hasViews.findViewById(R.id.place_holder);
        this.imageSize = (TextView) hasViews.findViewById(R.id.image_size);
        this.incommingImageMessage = (ImageView) hasViews.findViewById(R.id.incomming_image_message);
        this.senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        this.downloadingImage = (ProgressBar) hasViews.findViewById(R.id.download_image_loading);
        this.timeView = (TextView) hasViews.findViewById(R.id.message_time);
        this.avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        this.balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        // Tapping the placeholder goes to clickOnButton, not clickOnImage.
        if (this.placeHolder != null) {
            this.placeHolder.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    IncomingRoomPublicImageView_.this.clickOnButton();
                }
            });
        }
        // Tapping the loaded image goes to clickOnImage.
        if (this.incommingImageMessage != null) {
            this.incommingImageMessage.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    IncomingRoomPublicImageView_.this.clickOnImage();
                }
            });
        }
        // The size label is clickable too and goes to clickOnSize; each wiring is skipped when its
        // id is absent.
        if (this.imageSize != null) {
            this.imageSize.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    IncomingRoomPublicImageView_.this.clickOnSize();
                }
            });
        }
    }
}
