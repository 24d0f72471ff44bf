/*
 * Builds the incoming room image-message item by inflating the peer image layout into itself,
 * looking up its child views and attaching click handlers that forward to the parent's click
 * methods. Construction runs init_, which registers this view with its own OnViewChangedNotifier
 * and injects the avatar loader and permission manager. onFinishInflate then inflates the layout
 * and fires that notifier, which calls onViewChanged to fill the view fields. Callers should use
 * build, because a view made with new is not inflated until onFinishInflate runs.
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

public final class IncomingRoomImageView_
        extends IncomingRoomImageView
        implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and the fields bound at most once, even if
     * both build and the framework call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public IncomingRoomImageView_(Context context) {
        super(context);
        init_();
    }

    public IncomingRoomImageView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Creates the view in code and calls onFinishInflate itself, because no layout inflater will
     * call it for a view built this way. The returned view already has its children and listeners
     * in place.
     */
    public static IncomingRoomImageView build(Context context) {
        IncomingRoomImageView_ instance = new IncomingRoomImageView_(context);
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

    private void init_() {
        // Makes this view's notifier the current one so the registration below lands on it. The
        // earlier notifier is restored at the end so views built afterwards register with their
        // own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        permissionManager = PermissionManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Works like build(Context) but also passes the theme id through to the parent constructor.
     */
    public static IncomingRoomImageView build(Context context, Integer themeId) {
        IncomingRoomImageView_ instance = new IncomingRoomImageView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Runs once, through the notifier, after inflation. A field is null when the layout lacks that
     * id, so each listener is attached only to a view that was found.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        imageSize = (TextView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.image_size);
        avatarImageView = (ImageView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.avatarImageView);
        senderTextView = (TextView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.incoming_message_sender);
        timeView = (TextView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.message_time);
        placeHolder = (ImageView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.place_holder);
        incommingImageMessage = (ImageView) hasViews.findViewById(net.ralnera.vivo_chat.R.id.incomming_image_message);
        downloadingImage = (ProgressBar) hasViews.findViewById(net.ralnera.vivo_chat.R.id.download_image_loading);
        balloon = (ViewGroup) hasViews.findViewById(net.ralnera.vivo_chat.R.id.messageBalloon);
    
        if (placeHolder != null) {
            placeHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomImageView_.this.clickOnButton();
                }
            });
        }
        if (imageSize != null) {
            imageSize.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomImageView_.this.clickOnSize();
                }
            });
        }
        if (incommingImageMessage != null) {
            incommingImageMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomImageView_.this.clickOnImage();
                }
            });
        }
    }

}
