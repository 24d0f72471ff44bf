/*
 * Creates the to-myself audio row by inflating the same list_item_incoming_audio_message layout as
 * the public audio row into itself. Construction injects the avatar and audio singletons. The
 * first onFinishInflate inflates and notifies, and onViewChanged then fills the play button, seek
 * bar, balloon, avatar, sender, duration and time fields. It also routes play-button taps to
 * clickOnPlay.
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

public final class IncomingRoomPublicToMyselfAudioView_ extends IncomingRoomPublicToMyselfAudioView implements HasViews, OnViewChangedListener {
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    public IncomingRoomPublicToMyselfAudioView_(Context context, Integer theme) {
        // The notifier and flag are assigned before init_ because init_ registers on the notifier.
        super(context, theme);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public static IncomingRoomPublicToMyselfAudioView build(Context context, Integer theme) {
        // Inflation happens here, so the seek bar and play button exist before bind tints them.
        IncomingRoomPublicToMyselfAudioView_ instance = new IncomingRoomPublicToMyselfAudioView_(context, theme);
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate() {
        // The first call inflates; every call runs the superclass hook.
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_audio_message, this);
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is current only during registration and injection, and the
        // prior one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.avatarLoader = AvatarLoader_.getInstance_(getContext());
        this.audioManager = AudioManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The progress field is filled here; bind dereferences it, so the layout must contain
     * audio_seek_bar.
     */
    public void onViewChanged(HasViews hasViews) {
        this.playButton = (ImageView) hasViews.findViewById(R.id.play_pause_button);
        this.progress = (SeekBar) hasViews.findViewById(R.id.audio_seek_bar);
        this.balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        this.avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        this.senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        this.audioDuration = (TextView) hasViews.findViewById(R.id.audio_duration);
        this.timeView = (TextView) hasViews.findViewById(R.id.message_time);
        // Taps reach clickOnPlay only when the play button exists in the layout.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    IncomingRoomPublicToMyselfAudioView_.this.clickOnPlay();
                }
            });
        }
    }
}
