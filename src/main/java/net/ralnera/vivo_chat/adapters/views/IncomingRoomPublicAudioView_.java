/*
 * Creates the public incoming audio row by inflating list_item_incoming_audio_message into itself
 * and filling the superclass view fields. The constructor injects the avatar and audio singletons,
 * build() inflates, and the inflate step notifies onViewChanged, which looks up the views and
 * sends play-button taps to clickOnPlay.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader_;
import net.ralnera.vivo_chat.mediahandlers.AudioManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IncomingRoomPublicAudioView_ extends IncomingRoomPublicAudioView implements HasViews, OnViewChangedListener {
    /**
     * Set once the layout is inflated so that later onFinishInflate calls do not inflate again.
     */
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    public IncomingRoomPublicAudioView_(Context context, Integer theme) {
        super(context, theme);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public static IncomingRoomPublicAudioView build(Context context, Integer theme) {
        IncomingRoomPublicAudioView_ instance = new IncomingRoomPublicAudioView_(context, theme);
        // Inflates right away so the view fields are filled before the caller binds a message.
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        // Only the first call inflates and notifies; the superclass hook below runs every time.
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_audio_message, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is made current only while registering and injecting, then the
        // previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.avatarLoader = AvatarLoader_.getInstance_(getContext());
        this.audioManager = AudioManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public void onViewChanged(HasViews hasViews) {
        this.timeView = (TextView) hasViews.findViewById(R.id.message_time);
        this.avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        this.playButton = (ImageView) hasViews.findViewById(R.id.play_pause_button);
        this.senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        this.audioDuration = (TextView) hasViews.findViewById(R.id.audio_duration);
        this.progress = (SeekBar) hasViews.findViewById(R.id.audio_seek_bar);
        this.balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        // Only attaches the click when the layout has the play button id; without it taps do
        // nothing.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    IncomingRoomPublicAudioView_.this.clickOnPlay();
                }
            });
        }
    }
}
