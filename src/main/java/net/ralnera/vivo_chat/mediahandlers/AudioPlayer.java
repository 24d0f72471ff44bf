/*
 * Wraps one MediaPlayer for a downloaded audio file and keeps its play/pause button icon in step
 * with playback. The constructor prepares the player synchronously and reads its duration.
 * setMessageType picks the icon pair and setPlayPauseBt supplies the button; both must be called
 * before play, pause or the end of playback, since those set the button image. Playback calls do
 * nothing when the file was missing or failed to prepare, because myPlayer is then null.
 */
package net.ralnera.vivo_chat.mediahandlers;

import android.media.MediaPlayer;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.adapters.models.RoomMessageType;
import net.ralnera.vivo_chat.utils.StorageHelper;

public class AudioPlayer {

    int playResourceId;
    int pauseResourceId;
    private String idMedia;
    private File audioFile;
    private int duration;
    private ImageView playPauseBt;
    private MediaPlayer myPlayer;
    private RoomMessageType messageType;

    public AudioPlayer(String idMedia, File audioFile) {
        this.idMedia = idMedia;
        this.audioFile = audioFile;
        // getInstance reads audioFile, so it must already be assigned. A null player leaves the
        // duration at 0.
        myPlayer = getInstance();
        if (myPlayer != null) {
            duration = myPlayer.getDuration();
        }
    }


    public void setMessageType(RoomMessageType messageType) {
        this.messageType = messageType;
        configPlayPauseButton();
    }

    private void configPlayPauseButton() {
        // The four private or self-addressed audio types use the private icon pair. Every other
        // type, including null, falls back to the white icons.
        if (messageType == RoomMessageType.IncomingPrivateAudio
                || messageType == RoomMessageType.IncomingPublicToMyselfAudio
                || messageType == RoomMessageType.OutgoingPrivateAudio
                || messageType == RoomMessageType.OutgoingPublicAudio) {

            playResourceId = R.drawable.ic_play_pause_private;
            pauseResourceId = R.drawable.ic_pause_private;

        } else {
            playResourceId = R.drawable.ic_play_arrow_white_24dp;
            pauseResourceId = R.drawable.ic_pause_white_24dp;
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentPosition() {
        int position;
        if (myPlayer == null) {
            position = 0;
        } else {
            position = myPlayer.getCurrentPosition();
        }
        return position;
    }

    public void seekToPosition(int pos) {
        if (myPlayer != null) {
            myPlayer.seekTo(pos);
        }
    }

    public boolean isPlaying() {
        return (myPlayer != null && myPlayer.isPlaying());
    }

    public MediaPlayer getInstance() {

        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            // A missing file returns null before any data source is set. An IOException from
            // setDataSource or prepare also returns null.
            if (StorageHelper.fileExists(audioFile.getPath())) {
                playerConfig(mediaPlayer);
                mediaPlayer.setDataSource(audioFile.getPath());
                // prepare is synchronous, so the duration can be read as soon as it returns.
                mediaPlayer.prepare();
            } else {
                return null;
            }

        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
        return mediaPlayer;
    }

    public void setPlayPauseBt(ImageView playPauseBt) {
        this.playPauseBt = playPauseBt;
    }

    public void playerConfig(MediaPlayer mediaPlayer) {

        // When playback ends the button switches back to the play icon. The button field is read
        // at that moment, not when the listener is attached.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                playPauseBt.setImageResource(playResourceId);

            }
        });
    }


    public void play() {

        if (myPlayer != null) {
            myPlayer.start();
            playPauseBt.setImageResource(pauseResourceId);
        }
    }

    public void stop() {

        if (myPlayer != null) {
            // A stopped MediaPlayer must be prepared again before it can start. AudioManager
            // releases each player right after stopping it.
            myPlayer.stop();
        }
    }

    public void pause() {

        if (myPlayer != null) {
            myPlayer.pause();
            playPauseBt.setImageResource(playResourceId);
        }
    }


    public void release() {
        if (myPlayer != null) {
            myPlayer.release();
        }
    }

    public String getIdMedia() {
        return idMedia;
    }

    public void setIdMedia(String idMedia) {
        this.idMedia = idMedia;
    }

    public MediaPlayer getMyPlayer() {
        return myPlayer;
    }

    public void setMyPlayer(MediaPlayer myPlayer) {
        this.myPlayer = myPlayer;
    }
}
