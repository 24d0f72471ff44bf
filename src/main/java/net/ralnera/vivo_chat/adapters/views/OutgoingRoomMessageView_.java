/*
 * Concrete subclass of the outgoing text row. The constructor fetches the avatar loader, and
 * build() inflates the outgoing text layout once. The per-instance notifier then has onViewChanged
 * assign the five child view fields. No click handlers are attached, so these rows react to no
 * taps. bind needs the fields, so rows should be obtained through build().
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

public final class OutgoingRoomMessageView_ extends OutgoingRoomMessageView implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated at most once per instance.
     */
    private boolean alreadyInflated_ = false;

    /**
     * This row's own notifier; onFinishInflate uses it to trigger onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutgoingRoomMessageView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Returns the row already inflated, with its view fields assigned.
     */
    public static OutgoingRoomMessageView build(Context context) {
        OutgoingRoomMessageView_ instance = new OutgoingRoomMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this row, then notifies so the fields can be filled.
            inflate(getContext(), R.layout.list_item_outgoing_peer_msg, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Always calls through, even when inflation was skipped.
        super.onFinishInflate();
    }

    private void init_() {
        // The listener is registered while this row's notifier is current; the previous notifier
        // is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null, and none is null-checked here.
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        bodyView = (TextView) hasViews.findViewById(R.id.outgoing_message_body);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_message);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
    }

}
