/*
 * Concrete subclass of the private audio row that supplies its collaborators and view wiring. The
 * constructor obtains the avatar loader and audio manager. build() then inflates the outgoing
 * audio layout, looks up each child view by id and attaches the play button's click handler.
 * Create rows through build(): the constructor alone doesn't inflate, and onFinishInflate inflates
 * only once per instance. The view lookups reach this object through its own
 * OnViewChangedNotifier, which init_ registers it with.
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

public final class OutGoingRoomPrivateAudioView_ extends OutGoingRoomPrivateAudioView implements HasViews, OnViewChangedListener {

    /**
     * Set on the first onFinishInflate so later calls skip both inflation and the view lookups.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Per-instance notifier: init_ registers this view as its listener, and onFinishInflate fires
     * it so onViewChanged runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public OutGoingRoomPrivateAudioView_(Context context, Integer themeId) {
        super(context, themeId);
        init_();
    }

    /**
     * Constructs the row and inflates it at once, so the returned view has every child field
     * assigned before bind is called.
     */
    public static OutGoingRoomPrivateAudioView build(Context context, Integer themeId) {
        OutGoingRoomPrivateAudioView_ instance = new OutGoingRoomPrivateAudioView_(context, themeId);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view as the root, then notifies so onViewChanged can find the new
            // children.
            inflate(getContext(), R.layout.list_item_outgoing_audio_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent's onFinishInflate runs on every call, including repeats where inflation is
        // skipped.
        super.onFinishInflate();
    }

    private void init_() {
        // replaceNotifier makes this instance's notifier current and returns the old one.
        // registerOnViewChangedListener adds to whichever notifier is current, so the swap must
        // wrap it and the old notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Collaborators are fetched in the constructor, so they exist before any bind.
        avatarLoader = AvatarLoader_.getInstance_(getContext());
        audioManager = AudioManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id missing from the inflated layout, and only
        // playButton is null-checked here.
        peerNotice = (ViewGroup) hasViews.findViewById(R.id.peer_outgoing_notice);
        avatarImageView = (ImageView) hasViews.findViewById(R.id.userAvatar);
        peerMessageText = (TextView) hasViews.findViewById(R.id.peer_outgoing_notice_image_message);
        timeView = (TextView) hasViews.findViewById(R.id.message_time);
        progress = (SeekBar) hasViews.findViewById(R.id.audio_seek_bar);
        playButton = (ImageView) hasViews.findViewById(R.id.play_pause_button);
        audioDuration = (TextView) hasViews.findViewById(R.id.audio_duration);
        containerContenImage = (ViewGroup) hasViews.findViewById(R.id.container_content_image);
        // Taps on the play button are routed to the inherited clickOnPlay.
        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OutGoingRoomPrivateAudioView_.this.clickOnPlay();
                }
            });
        }
    }

}
