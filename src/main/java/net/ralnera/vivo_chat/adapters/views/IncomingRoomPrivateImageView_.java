/*
 * Wires IncomingRoomPrivateImageView to the incoming peer image layout. The constructor registers
 * this view with its own OnViewChangedNotifier and injects the avatar loader and permission
 * manager. onFinishInflate, called by build or by the framework, inflates the layout into this
 * view once and fires the notifier. Its callback, onViewChanged, binds the eight view fields and
 * routes taps on the placeholder, image and size label to clickOnButton, clickOnImage and
 * clickOnSize.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ralnera.vivo_chat.adapters.AvatarLoader_;
import net.ralnera.vivo_chat.services.PermissionManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncomingRoomPrivateImageView_
        extends IncomingRoomPrivateImageView
        implements HasViews, OnViewChangedListener {


    /**
     * Ensures a second onFinishInflate neither inflates another copy of the layout into this view
     * nor rebinds the fields.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomPrivateImageView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Passes the theme id to the parent constructor. onFinishInflate is called here because no
     * inflater will call it for a view built with new.
     */
    public static IncomingRoomPrivateImageView build(Context context, Integer themeId) {
        IncomingRoomPrivateImageView_ instance = new IncomingRoomPrivateImageView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), net.ralnera.vivo_chat.R.layout.list_item_incoming_peer_image_msg, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Saves the previous notifier and puts it back afterwards, so this view's notifier does not
     * stay current for other views.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        avatarImageView = (ImageView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.avatarImageView);
        incommingImageMessage = (ImageView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.incomming_image_message);
        imageSize = (TextView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.image_size);
        downloadingImage = (ProgressBar) hasViews.findViewById(net.ralnera.vivo_chat.R.id.download_image_loading);
        placeHolder = (ImageView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.place_holder);
        senderTextView = (TextView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.incoming_message_sender);
        timeView = (TextView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.message_time);
        balloon = (ViewGroup) hasViews.findViewById(net.ralnera.vivo_chat.R.id.messageBalloon);

        // Each listener is attached only if its view exists in the inflated layout, because
        // findViewById returns null otherwise.
        if (placeHolder != null) {
            placeHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomPrivateImageView_.this.clickOnButton();
                }
            });
        }

        if (incommingImageMessage != null) {
            incommingImageMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomPrivateImageView_.this.clickOnImage();
                }
            });
        }
        
        if (imageSize != null) {
            imageSize.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomPrivateImageView_.this.clickOnSize();
                }
            });
        }

    }

}
