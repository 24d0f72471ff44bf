/*
 * Builds the row for an incoming image message. The constructor injects the avatar loader and
 * permission manager. Inflation, from build or from the framework, then fills this view with the
 * image-message layout and calls onViewChanged, which binds the child views to the inherited
 * fields and wires the click handlers. The inherited view fields stay null until onFinishInflate
 * has run, so callers should get instances through build rather than from the constructor alone.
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

public final class IncomingRoomPublicToMyselfImageView_ extends IncomingRoomPublicToMyselfImageView
        implements HasViews, OnViewChangedListener {

    /**
     * Stops the layout from being inflated twice when onFinishInflate is called both by build and
     * again by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomPublicToMyselfImageView_(Context context, Integer theme) {
        super(context, theme);
        init_();
    }

    public static IncomingRoomPublicToMyselfImageView build(Context context, Integer theme) {
        IncomingRoomPublicToMyselfImageView_ instance = new IncomingRoomPublicToMyselfImageView_(context, theme);
        // A view created in code is not inflated from XML, so the framework will not call
        // onFinishInflate on its own; build calls it so the child views are filled in before the
        // instance is returned.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly to this view, which
            // is what lets findViewById in onViewChanged find them.
            inflate(getContext(), R.layout.list_item_incoming_peer_image_msg, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the current one so the registration below attaches to it;
        // the previous notifier is restored afterwards so other views being set up keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public void onViewChanged(HasViews hasViews) {
        incommingImageMessage = (ImageView) hasViews.findViewById(R.id.incomming_image_message);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        downloadingImage = (ProgressBar) hasViews.findViewById(R.id.download_image_loading);
        placeHolder = (ImageView) hasViews.findViewById(R.id.place_holder);
        senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        imageSize = (TextView) hasViews.findViewById(R.id.image_size);
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        // findViewById returns null when the layout lacks an id, so each click listener is
        // attached only to views that actually exist.
        if (incommingImageMessage != null) {
            incommingImageMessage.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicToMyselfImageView_.this.clickOnImage();
                }
            });
        }
        if (placeHolder != null) {
            placeHolder.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicToMyselfImageView_.this.clickOnButton();
                }
            });
        }
        if (imageSize != null) {
            imageSize.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    IncomingRoomPublicToMyselfImageView_.this.clickOnSize();
                }
            });
        }
    }

}
