/*
 * Wires IncomingRoomMessageView to its layout. The constructor registers this view with a private
 * notifier and injects the avatar loader. onFinishInflate inflates the incoming message layout
 * once and fires the notifier, so onViewChanged fills the five view fields. build makes an
 * instance and triggers that inflation itself.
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

public final class IncomingRoomMessageView_
    extends IncomingRoomMessageView
    implements HasViews, OnViewChangedListener
{


	/**
	 * Keeps repeat onFinishInflate calls from inflating the layout a second time.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.list_item_incoming_peer_msg, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	public IncomingRoomMessageView_(Context context) {
		super(context);
		init_();
	}

	public static IncomingRoomMessageView build(Context context) {
		IncomingRoomMessageView_ instance = new IncomingRoomMessageView_(context);
		instance.onFinishInflate();
		return instance;
	}

	/**
	 * The notifier swap must surround the registration. Restoring the previous notifier afterwards
	 * leaves the shared current notifier as it was.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		avatarLoader = AvatarLoader_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
		senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
		timeView = (TextView) hasViews.findViewById(R.id.message_time);
		bodyView = (TextView) hasViews.findViewById(R.id.incoming_message_body);
		balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
	}

}
