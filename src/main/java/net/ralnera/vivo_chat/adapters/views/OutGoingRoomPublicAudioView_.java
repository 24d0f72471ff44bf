/*
 * Concrete subclass of the public audio row that fetches its audio manager and avatar loader in
 * the constructor. build() calls onFinishInflate, which inflates the outgoing audio layout. The
 * per-instance notifier then runs onViewChanged, which assigns each child view field and hooks the
 * play button to clickOnPlay. Rows must come from build() or be inflated before bind, since the
 * child fields stay null until onViewChanged runs.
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

public final class OutGoingRoomPublicAudioView_ extends OutGoingRoomPublicAudioView implements HasViews, OnViewChangedListener {

    /**
     * Keeps repeated onFinishInflate calls from inflating the layout a second time.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Carries the view-changed callback for this instance alone; init_ registers the row with it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutGoingRoomPublicAudioView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Returns the row already inflated and wired, which the constructor alone doesn't do.
     */
    public static OutGoingRoomPublicAudioView build(Context context, Integer themeId) {
        OutGoingRoomPublicAudioView_ instance = new OutGoingRoomPublicAudioView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Child views are attached to this row itself, then the notifier triggers the field
            // lookups.
            inflate(getContext(), R.layout.list_item_outgoing_audio_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs on each call, even when the inflation block is skipped.
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to the current notifier, so this instance's notifier is swapped in
        // around it and the previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both collaborators come from their getInstance_ accessors with this view's context.
        audioManager = AudioManager_.getInstance_(getContext());
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in the inflated layout; an id the layout lacks leaves that
        // field null.
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_image_message);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        containerContenImage = (ViewGroup) hasViews.findViewById(R.id.container_content_image);
        playButton = (ImageView) hasViews.findViewById(R.id.play_pause_button);
        audioDuration = (TextView) hasViews.findViewById(R.id.audio_duration);
        progress = (SeekBar) hasViews.findViewById(R.id.audio_seek_bar);
        // Only the play button receives a listener, and a tap calls the inherited clickOnPlay.
        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OutGoingRoomPublicAudioView_.this.clickOnPlay();
                }
            });
        }
    }

}
