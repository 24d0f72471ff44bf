/*
 * Creates and wires an IncomingRoomAudioView. The constructor injects the AudioManager and
 * AvatarLoader beans, build() inflates the incoming-audio layout, and that inflation triggers
 * onViewChanged. onViewChanged finds the child views and routes play button clicks to clickOnPlay.
 * The row's views are null before this, so bind and bindClicks need an instance from build().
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

public final class IncomingRoomAudioView_
    extends IncomingRoomAudioView
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes onFinishInflate add the layout only once, whether it is called by build() or later by
     * the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public IncomingRoomAudioView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    public static IncomingRoomAudioView build(Context context, Integer themeId) {
        IncomingRoomAudioView_ instance = new IncomingRoomAudioView_(context, themeId);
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
        // This view's notifier is swapped in while the view registers, so the listener lands on
        // it. The previous notifier is restored after the beans are injected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        audioManager = AudioManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        timeView = ((TextView) hasViews.findViewById(R.id.message_time));
        playButton = ((ImageView) hasViews.findViewById(R.id.play_pause_button));
        audioDuration = ((TextView) hasViews.findViewById(R.id.audio_duration));
        senderTextView = ((TextView) hasViews.findViewById(R.id.incoming_message_sender));
        balloon = ((ViewGroup) hasViews.findViewById(R.id.messageBalloon));
        progress = ((SeekBar) hasViews.findViewById(R.id.audio_seek_bar));
        avatarImageView = ((ImageView) hasViews.findViewById(R.id.avatarImageView));
        // Only the play button is wired here; avatar and sender clicks are set per message by
        // bindClicks. A layout without the button id gets no click handler.
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingRoomAudioView_.this.clickOnPlay();
                }
            });
        }
    }
}
