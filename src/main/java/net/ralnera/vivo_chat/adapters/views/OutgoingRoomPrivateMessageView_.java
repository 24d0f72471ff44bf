/*
 * Creates outgoing private text message rows. The constructor injects the avatar loader. build()
 * triggers one inflation of the peer message layout, and onViewChanged then assigns the time,
 * avatar, notice and body views that bind relies on. Construct through build() so these fields are
 * set before bind runs. Unlike the image and video rows, no click handler is attached.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OutgoingRoomPrivateMessageView_
        extends OutgoingRoomPrivateMessageView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards the layout against being inflated twice when onFinishInflate is called both by
     * build() and by a later inflation pass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutgoingRoomPrivateMessageView_(Context context) {
        super(context);
        init_();
    }

    public static OutgoingRoomPrivateMessageView build(Context context) {
        OutgoingRoomPrivateMessageView_ instance = new OutgoingRoomPrivateMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view so its own findViewById sees the new children.
            inflate(getContext(), R.layout.list_item_outgoing_peer_msg, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier swap scopes the listener registration to this instance and then restores
        // whatever notifier was active before.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These ids differ from the media layouts: the avatar is avatarImageView here, not
        // userAvatar, so keep the two in step when editing the layout.
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_message);
        bodyView = (TextView) hasViews.findViewById(R.id.outgoing_message_body);
    }
}
