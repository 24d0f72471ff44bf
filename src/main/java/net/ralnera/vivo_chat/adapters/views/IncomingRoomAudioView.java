/*
 * Shows an incoming room audio message as a balloon with sender, time, avatar, a duration label, a
 * play/pause button and a seek bar. bind first gets the AudioPlayer for the media id parsed from
 * the message text, and the later steps read its duration and position, so setupAudioPlayer must
 * stay first. A tap on play asks the AudioManager to pause the other audios and starts playback.
 * It then wires the seek bar to seek the player and starts a background thread that copies the
 * play position onto the bar. Child views and beans are supplied by IncomingRoomAudioView_.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.adapters.RoomMessagesArrayAdapter;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.mediahandlers.AudioManager;
import net.ralnera.vivo_chat.mediahandlers.AudioPlayer;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * View representing an incoming room audio message
 */
@EViewGroup(R.layout.list_item_incoming_audio_message)
public class IncomingRoomAudioView extends RoomMessageView {

    @ViewById(R.id.messageBalloon)
    ViewGroup balloon;

    @ViewById(R.id.audio_duration)
    TextView audioDuration;

    @ViewById(R.id.play_pause_button)
    ImageView playButton;

    @ViewById(R.id.incoming_message_sender)
    TextView senderTextView;

    @ViewById(R.id.message_time)
    TextView timeView;

    @ViewById(R.id.avatarImageView)
    ImageView avatarImageView;

    @Bean
    AudioManager audioManager;

    @Bean
    AvatarLoader avatarLoader;

    @ViewById(R.id.audio_seek_bar)
    SeekBar progress;

    private String idMedia;

    protected AudioPlayer audioPlayer;

    private File audioFile;

    /**
     * Holds the thread started by updateSeekBar; each play tap that starts playback overwrites it
     * with a new one.
     */
    private Thread updateUiComponents;

    private String TAG = IncomingRoomAudioView.class.getName();

    protected Integer themeId;

    public IncomingRoomAudioView(Context context, Integer themeId) {
        super(context);
        this.themeId = themeId;
    }

    @Override
    public void bind(RoomMessageModel message) {
        if (message != null) {
            setupAudioPlayer(message.getMessage());
            setStyles();
            setTime(message);
            setSenderNotice(message);
            setAvatar(message);
            setAudioDuration();
            seekBarConfig();
        }
    }

    private void setAudioDuration() {
        // getDuration is read as milliseconds, cut to whole seconds, then split. For example,
        // 125400 ms gives 125 s, which is 2 minutes and 5 seconds, shown as '02:05'. Minutes are
        // not capped, so 6000 s shows as '100:00'.
        int duration = audioPlayer.getDuration() / 1000;
        int minutes = duration / 60;
        int seconds = duration % 60;

        String min = "" + minutes;
        String sec = "" + seconds;

        if (minutes < 10) {
            min = "0" + min;
        }
        if (seconds < 10) {
            sec = "0" + sec;
        }

        audioDuration.setText(min + ":" + sec);
    }

    private void seekBarConfig() {
        // With no underlying player yet, the bar restarts at zero rather than asking for a
        // position. The max is the duration in milliseconds, as setupSeekBar sets it.
        progress.setMax(audioPlayer.getDuration());
        if (audioPlayer.getMyPlayer() != null) {
            progress.setProgress(audioPlayer.getCurrentPosition());
        } else {
            progress.setProgress(0);
        }
    }

    /**
     * When audio play button is clicked
     */
    @Click(R.id.play_pause_button)
    void clickOnPlay() {
        // The toggle reads the player's own playing state rather than a flag kept by this view.
        // Starting passes this row's media id to pauseAllOtherAudios before play. The seek bar is
        // set up and polled only after play, so that updateSeekBar sees isPlaying as true.
        if (!audioPlayer.isPlaying()) {
            audioManager.pauseAllOtherAudios(idMedia);
            audioPlayer.play();
            setupSeekBar();
            updateSeekBar();
        } else {
            audioPlayer.pause();
        }
    }

    /**
     * Each call replaces the avatar and sender click listeners, so calling it on each bind keeps
     * the callbacks on the message passed last.
     */
    public void bindClicks(final RoomMessagesArrayAdapter.RoomMessagesAdapterListener listener, final RoomMessageModel message) {
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarImageClick(message);
            }
        });

        senderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUsernameClick(message);
            }
        });
    }

    protected void setAvatar(RoomMessageModel message) {
        // The default avatar is set first, so a reused row does not keep showing the previous
        // sender's picture while the async load runs.
        avatarImageView.setImageResource(R.drawable.ic_avatar_default200);
        avatarLoader.loadSmallAvatarAsync(message.getUserName(), message.getRoomId(), avatarImageView);
    }

    protected void setSenderNotice(RoomMessageModel message) {
        CharSequence senderText = buildNoticeText(message.getUserName(),
                R.string.message_notice_text, null, false);

        senderTextView.setText(senderText);
    }

    protected void setStyles() {
        setBackgroundSafely(balloon, R.drawable.balloon_white_him);
    }

    protected void setTime(RoomMessageModel message) {
        if (message != null) {
            timeView.setText(message.getTime());
        } else {
            timeView.setText("");
        }
    }

    private void setupSeekBar() {
        progress.setMax(audioPlayer.getDuration());
        // Set sound progress
        progress.setProgress(audioPlayer.getCurrentPosition());
        progress.setSecondaryProgress(40);
        SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. Progress set by the polling thread
                // reports fromUser as false and is ignored, so polling does not feed back into the
                // player.
                if (fromUser) {
                    audioPlayer.seekToPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // touch start
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // touch stop
            }
        };
        progress.setOnSeekBarChangeListener(onSeekBarChange);
    }

    public void updateSeekBar() {
        // The poller starts only if play() has left the player playing.
        if (audioPlayer.isPlaying()) {
            updateUiComponents = new Thread(new Runnable() {

                @Override
                public void run() {
                    // totalDuration counts sleep time, not play time. The loop stops once the 50
                    // ms steps add up to the bar's max, so a 3000 ms clip is polled about 60 times
                    // whatever the player does meanwhile. Any exception from reading the position
                    // or setting the bar ends the loop early.
                    int totalDuration = 0;
                    do {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        totalDuration += 50;
                        try {
                            progress.setProgress(audioPlayer.getCurrentPosition());
                        } catch (Exception e) {
                            break;
                        }
                    } while (totalDuration < progress.getMax());
                    updateUiComponents.interrupt();
                }
            });

            updateUiComponents.start();
        }
    }

    protected void setupAudioPlayer(String message) {
        // The message text holds the audio URL, and the id parsed from it is used both to look up
        // the player and later as the argument to pauseAllOtherAudios.
        idMedia = MediaBucketUrlPatternUtil.getIdAudioFromUrl(message);
        audioPlayer = audioManager.getAudioPlayerById(idMedia);
        audioPlayer.setPlayPauseBt(playButton);
        audioPlayer.setMessageType(RoomMessageType.IncomingAudio);
    }
}
