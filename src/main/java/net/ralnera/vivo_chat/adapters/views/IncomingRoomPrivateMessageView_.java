/*
 * Wires IncomingRoomPrivateMessageView to the incoming message layout. The constructor registers
 * this view with its own notifier and injects the avatar loader. onFinishInflate inflates the
 * layout once and fires that notifier, so onViewChanged fills the time, avatar, body, sender and
 * balloon fields. Use build to get a ready view, since it runs the inflation for a view created in
 * code.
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

public final class IncomingRoomPrivateMessageView_
        extends IncomingRoomPrivateMessageView
        implements HasViews, OnViewChangedListener {


    /**
     * Flips to true on the first onFinishInflate, so the layout is added to this view only once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomPrivateMessageView_(Context context) {
        super(context);
        init_();
    }

    public static IncomingRoomPrivateMessageView build(Context context) {
        IncomingRoomPrivateMessageView_ instance = new IncomingRoomPrivateMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_peer_msg, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Restoring the previous notifier after injection keeps this view's registration from carrying
     * over to views built later.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        bodyView = (TextView) hasViews.findViewById(R.id.incoming_message_body);
        senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
    }

}
