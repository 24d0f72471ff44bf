/*
 * Creates the public incoming text row by inflating list_item_incoming_peer_msg into itself.
 * Construction injects only the avatar loader. The inflate step triggers onViewChanged, which
 * fills the sender, time, body, avatar and balloon fields. No click listeners are attached.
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

public final class IncomingRoomPublicMessageView_ extends IncomingRoomPublicMessageView implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    /**
     * Takes only a context, with no theme argument, matching the superclass constructor.
     */
    public IncomingRoomPublicMessageView_(Context context) {
        super(context);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public static IncomingRoomPublicMessageView build(Context context) {
        IncomingRoomPublicMessageView_ instance = new IncomingRoomPublicMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        // Inflates and notifies only once; later calls go straight to the superclass hook.
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_peer_msg, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to this view's notifier because it is current here; the previous
        // notifier comes back after injection.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Only fills fields; any of them can be null if the layout lacks the id.
     */
    public void onViewChanged(HasViews hasViews) {
        this.senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        this.timeView = (TextView) hasViews.findViewById(R.id.message_time);
        this.bodyView = (TextView) hasViews.findViewById(R.id.incoming_message_body);
        this.avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        this.balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
    }
}
