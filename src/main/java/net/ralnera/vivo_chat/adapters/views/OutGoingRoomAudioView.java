/*
 * Shows one outgoing audio message. bind takes the audio id from the message URL and gets that
 * id's player from AudioManager, giving it the play/pause button. It then fills in the balloon,
 * time, own avatar, duration label and seek bar position. Tapping play asks AudioManager to pause
 * the other audios, starts this one, attaches a seek listener and starts a thread that moves the
 * seek bar every 50 ms. Because the player is fetched by id, a reused row picks up the state of
 * whichever audio it is bound to.
 */
package net.ralnera.vivo_chat.adapters.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.AvatarLoader;
import net.ralnera.vivo_chat.adapters.models.RoomMessageModel;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.mediahandlers.AudioManager;
import net.ralnera.vivo_chat.mediahandlers.AudioPlayer;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_item_outgoing_audio_message)
public class OutGoingRoomAudioView extends RoomMessageView {

    private static String TAG = OutGoingRoomAudioView.class.getName();

    /**
     * Audio id from the message URL. It is also passed to pauseAllOtherAudios when playback
     * starts.
     */
    protected String idMedia;

    @ViewById(R.id.play_pause_button)
    ImageView playButton;

    @ViewById(R.id.container_content_image)
    ViewGroup containerContenImage;

    @ViewById(R.id.peer_outgoing_notice_image_message)
    TextView peerMessageText;

    @ViewById(R.id.peer_outgoing_notice)
    ViewGroup peerNotice;

    @ViewById(R.id.audio_duration)
    TextView audioDuration;

    @ViewById(R.id.message_time)
    TextView timeView;

    @Bean
    AudioManager audioManager;

    /**
     * Player for idMedia from AudioManager. It is replaced on each bind, so the listeners and
     * threads read whichever player the row holds at that moment.
     */
    protected AudioPlayer audioPlayer;

    @ViewById(R.id.userAvatar)
    ImageView avatarImageView;

    @Bean
    AvatarLoader avatarLoader;

    @ViewById(R.id.audio_seek_bar)
    SeekBar progress;

    private Integer themeId;
    /**
     * The most recent seek bar update thread. Each tap that starts playback creates a new one.
     */
    private Thread updateUiComponents;

    public OutGoingRoomAudioView(Context context, Integer themeId) {
        super(context);
        this.themeId = themeId;
    }

    /**
     * setupAudioPlayer must run first, because setAudioDuration and seekBarConfig read
     * audioPlayer.
     */
    @Override
    public void bind(RoomMessageModel message) {
        setupAudioPlayer(message.getMessage());
        setBackgroundSafely(containerContenImage, R.drawable.balloon_white_my);
        timeView.setText(message.getTime());
        timeView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        peerMessageText.setText(null);
        // INVISIBLE hides the notice but keeps its space in the layout.
        peerNotice.setVisibility(View.INVISIBLE);
        avatarLoader.loadMyAvatarAsync(avatarImageView);
        setAudioDuration();
        seekBarConfig();
    }

    /**
     * Restores the saved position only when the player has an underlying media player. Otherwise
     * it starts at zero. The max is the duration in milliseconds, as setupSeekBar sets it.
     */
    private void seekBarConfig() {
        progress.setMax(audioPlayer.getDuration());
        if (audioPlayer.getMyPlayer() != null) {
            progress.setProgress(audioPlayer.getCurrentPosition());
        } else {
            progress.setProgress(0);
        }
    }

    protected void setupAudioPlayer(String message) {
        idMedia = MediaBucketUrlPatternUtil.getIdAudioFromUrl(message);
        audioPlayer = audioManager.getAudioPlayerById(idMedia);
        audioPlayer.setPlayPauseBt(playButton);
        audioPlayer.setMessageType(RoomMessageType.OutgoingAudio);
    }

    /**
     * Turns milliseconds into a zero-padded mm:ss label. For example, 125000 ms is 125 s, which is
     * 2 min 5 s, so 02:05. Minutes are not capped, so 6000000 ms reads 100:00.
     */
    private void setAudioDuration() {
        int audioDur = audioPlayer.getDuration() / 1000;
        int minutes = audioDur / 60;
        int seconds = audioDur % 60;
        String min = "" + minutes;
        String sec = "" + seconds;
        if (minutes < 10) {
            min = "0" + min;
        }
        if (seconds < 10) {
            sec = "0" + sec;
        }
        String time = min + ":" + sec;
        audioDuration.setText(time);
    }

    /**
     * Resets the max and position from the player and attaches a listener that seeks only on user
     * drags. Without that check, the update thread's setProgress calls would feed back into
     * seeking.
     */
    private void setupSeekBar() {
        progress.setMax(audioPlayer.getDuration());
        progress.setProgress(audioPlayer.getCurrentPosition());
        progress.setSecondaryProgress(40);
        SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    audioPlayer.seekToPosition(progress);
                    Log.e(TAG, "Progress: " + progress + " MAX: " + audioPlayer.getDuration());
                }
            }
        };

        progress.setOnSeekBarChangeListener(onSeekBarChange);
    }

    /**
     * The order matters. Other audios pause before this one plays, and the seek bar setup and
     * update thread follow play, so updateSeekBar sees isPlaying as true.
     */
    @Click(R.id.play_pause_button)
    void clickOnPlay() {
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
     * Starts a thread only while playing. It ticks every 50 ms and stops when its own count of
     * elapsed time reaches the seek bar max, not when playback ends. For a 3000 ms clip it runs 60
     * ticks.
     */
    public void updateSeekBar() {
        if (audioPlayer.isPlaying()) {
            updateUiComponents = new Thread(new Runnable() {

                @Override
                public void run() {
                    int total = 0;
                    try {
                        do {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            total += 50;
                            progress.setProgress(audioPlayer.getCurrentPosition());
                        } while (total < progress.getMax());
                        updateUiComponents.interrupt();
                    } catch (Exception e) {
                        updateUiComponents.interrupt();
                    }
                }
            });
            updateUiComponents.start();
        }
    }

}
