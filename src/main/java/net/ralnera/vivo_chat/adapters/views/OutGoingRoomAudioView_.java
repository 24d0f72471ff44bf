/*
 * Subclass that wires the outgoing audio row to its layout and beans. The constructor fetches the
 * AvatarLoader and AudioManager singletons. onFinishInflate inflates the layout once and, through
 * the notifier, calls onViewChanged to fill every view field and hook the play/pause button to
 * clickOnPlay. build returns an instance already inflated and bound, which bind needs because the
 * view fields are null before that.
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

public final class OutGoingRoomAudioView_ extends OutGoingRoomAudioView implements HasViews, OnViewChangedListener {

    /**
     * Keeps inflation and view binding to a single pass.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutGoingRoomAudioView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Only a themed constructor exists, so every instance needs a theme id, which may be null.
     */
    public static OutGoingRoomAudioView build(Context context, Integer themeId) {
        OutGoingRoomAudioView_ instance = new OutGoingRoomAudioView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_outgoing_audio_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Swaps in this view's notifier for registration, then restores the previous one.
     */
    private void init_() {
        OnViewChangedNotifier    previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        audioManager = AudioManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Each cast must match the layout's widget type. A missing id leaves its field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        playButton = (ImageView) hasViews.findViewById(R.id.play_pause_button);
        containerContenImage = (ViewGroup) hasViews.findViewById(R.id.container_content_image);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_image_message);
        audioDuration = (TextView) hasViews.findViewById(R.id.audio_duration);
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        progress = (SeekBar) hasViews.findViewById(R.id.audio_seek_bar);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);

        // If the layout has no play/pause button, no tap handler is attached, and playback cannot
        // start from this row.
        View view = hasViews.findViewById(R.id.play_pause_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickOnPlay();
                }
            });
        }
    }
}
