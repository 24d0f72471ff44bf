/*
 * Creates outgoing public text message rows. The constructor injects the avatar loader. build()
 * inflates the shared peer message layout once, and onViewChanged then assigns the avatar, notice,
 * time, message and body views that the inherited bind uses. Create rows through build() so these
 * fields exist before bind; no click listener is set here.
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

public final class OutgoingRoomPublicMessageView_
        extends OutgoingRoomPublicMessageView
        implements HasViews, OnViewChangedListener {

    /**
     * Keeps repeated onFinishInflate calls from inflating the layout a second time.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutgoingRoomPublicMessageView_(Context context) {
        super(context);
        init_();
    }

    public static OutgoingRoomPublicMessageView build(Context context) {
        OutgoingRoomPublicMessageView_ instance = new OutgoingRoomPublicMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Same layout as the private text row, so both classes depend on the same view ids.
            inflate(getContext(), R.layout.list_item_outgoing_peer_msg, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Scopes the listener registration to this instance's notifier and restores the previous
        // one afterwards.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookups must match the ids the private parent's bind reads; a missing id gives null
        // here.
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_message);
        bodyView = (TextView) hasViews.findViewById(R.id.outgoing_message_body);
    }
}
