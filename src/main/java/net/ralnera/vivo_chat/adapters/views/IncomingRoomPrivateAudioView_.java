/*
 * Wires IncomingRoomPrivateAudioView to the incoming audio layout. Construction registers this
 * view with its own notifier and injects the avatar loader and audio manager. onFinishInflate
 * inflates the layout once and fires the notifier. onViewChanged then fills the balloon, seek bar,
 * text and image fields and sends play-button taps to clickOnPlay. build is the entry point for
 * code-made views, since it triggers that inflation itself.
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

public final class IncomingRoomPrivateAudioView_
        extends IncomingRoomPrivateAudioView
        implements HasViews, OnViewChangedListener {
    /**
     * Set on first inflation so later onFinishInflate calls skip straight to the parent.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public IncomingRoomPrivateAudioView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    public static IncomingRoomPrivateAudioView build(Context context, Integer themeId) {
        IncomingRoomPrivateAudioView_ instance = new IncomingRoomPrivateAudioView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_incoming_audio_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The registration reaches this view's notifier because it is current at that moment. The
        // previous notifier is restored right after the beans are injected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        audioManager = AudioManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        balloon = (ViewGroup) hasViews.findViewById(R.id.messageBalloon);
        progress = (SeekBar) hasViews.findViewById(R.id.audio_seek_bar);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.avatarImageView);
        senderTextView = (TextView) hasViews.findViewById(R.id.incoming_message_sender);
        playButton = (ImageView) hasViews.findViewById(R.id.play_pause_button);
        audioDuration = (TextView) hasViews.findViewById(R.id.audio_duration);

        // The play button may be missing from the layout, so the click handler is attached only
        // when the lookup found it.
        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomPrivateAudioView_.this.clickOnPlay();
                }
            });
        }
    }

}
