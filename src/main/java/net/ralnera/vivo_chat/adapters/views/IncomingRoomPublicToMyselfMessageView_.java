/*
 * Builds the row for an incoming text message addressed to the current user. The constructor
 * injects the avatar loader. The first onFinishInflate then inflates the text-message layout into
 * this view and triggers onViewChanged, which assigns the sender, avatar, balloon, time and body
 * views to the inherited fields. Unlike the image and video rows, this row attaches no click
 * handlers.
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

public final class IncomingRoomPublicToMyselfMessageView_ extends IncomingRoomPublicToMyselfMessageView
        implements HasViews, OnViewChangedListener {

    /**
     * Set on first inflation, so later onFinishInflate calls skip re-inflating but still reach the
     * superclass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomPublicToMyselfMessageView_(Context context) {
        super(context);
        init_();
    }

    public static IncomingRoomPublicToMyselfMessageView build(Context context) {
        IncomingRoomPublicToMyselfMessageView_ instance = new IncomingRoomPublicToMyselfMessageView_(context);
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

    private void init_() {
        // The swap makes registerOnViewChangedListener target this view's own notifier; restoring
        // the previous one leaves the shared notifier state unchanged for other views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public void onViewChanged(HasViews hasViews) {
        senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        bodyView = (TextView) hasViews.findViewById(R.id.incoming_message_body);
    }

}
