/*
 * Singleton that owns microphone recording and the list of audio players for downloaded voice
 * messages. The recorder, its temp file and the recording flag are static fields, so every
 * instance shares them. startRecording must come before stopRecording, and the recorded file is
 * then read through getTempAudioFile. downloadAudio registers one player per attachment.
 * pauseAllOtherAudios and getAudioPlayerById search that list by id, and stopAllAudios releases
 * every player and empties it.
 */
package net.ralnera.vivo_chat.mediahandlers;

import android.media.MediaRecorder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ralnera.vivo_chat.mediabucket.Attachment;
import net.ralnera.vivo_chat.mediabucket.MediaBucketAttachmentDownloader;
import net.ralnera.vivo_chat.utils.StorageHelper;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AudioManager {

    public static final String TAG = AudioManager.class.getSimpleName();

    private static MediaRecorder mRecorder = null;
    private static File tempAudioFile;
    private static boolean isRecording = false;

    /**
     * Copy-on-write lets the loops below iterate while another thread adds a downloaded player,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<AudioPlayer> players = new CopyOnWriteArrayList<>();

    public AudioManager() {
    }

    private void addAudioToList(AudioPlayer audioPlayer) {
        players.add(audioPlayer);
    }


    /**
     * The argument is used as a regular expression that must match the whole stored id. The first
     * player that matches is returned, or null when none does.
     */
    public AudioPlayer getAudioPlayerById(String idMedia) {
        for (AudioPlayer player : players) {
            if (player.getIdMedia().matches(idMedia)) {
                return player;
            }
        }
        return null;
    }


    public void stopRecording() {

        // MediaRecorder.stop can throw, for example when no audio was captured. The exception is
        // only printed, and the flag below is cleared either way.
        if (isRecording) {
            try {
                if (mRecorder != null) {
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When no recording is running, a leftover prepared recorder is only released and
            // dropped.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
        isRecording = false;
    }

    public File downloadAudio(Attachment attachment) {
        File audioDownloadedFile = null;

        try {
            // The player is created only after a successful download, so a failed download adds
            // nothing to the list and returns null.
            audioDownloadedFile = new MediaBucketAttachmentDownloader().download(attachment);
            final AudioPlayer audioPlayer = new AudioPlayer(attachment.getRemoteId(), audioDownloadedFile);
            addAudioToList(audioPlayer);
        } catch (IOException e) {
            e.printStackTrace();
            audioDownloadedFile = null;
        }
        return audioDownloadedFile;
    }

    public void startRecording() {
        // A previous recorder is released first so that the microphone is free for the new one.
        if (mRecorder != null) {
            mRecorder.release();
        }

        try {
            // Each recording gets a new, uniquely named .m4a temp file, which replaces the shared
            // static reference.
            setTempAudioFile(File.createTempFile(UUID.randomUUID().toString(), ".m4a"));


            mRecorder = new MediaRecorder();
            // MediaRecorder requires the source, then the output format, then the encoder and its
            // settings, then the output file, all before prepare, and these calls keep that order.
            // The result is mono AAC at 44.1 kHz and 96 kbit/s.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioEncodingBitRate(96000);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(44100);
            mRecorder.setOutputFile(getTempAudioFile().getAbsolutePath());
            mRecorder.prepare();


        } catch (IOException e) {
            Log.e(TAG, "startRecording prepare() failed");
        }


        try {
            // isRecording becomes true only when start returns. An IllegalStateException leaves it
            // false, while any other runtime exception is rethrown to the caller.
            mRecorder.start();
            isRecording = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }


    }

    public File getTempAudioFile() {
        return tempAudioFile;
    }

    public void setTempAudioFile(File tempAudioFile) {
        AudioManager.tempAudioFile = tempAudioFile;
    }

    public void pauseAllOtherAudios(String idMedia) {

        // The player with the given id is left alone. Every other player that is playing is
        // paused, which also resets its button to the play icon.
        for (AudioPlayer audioPlayer : players) {
            if (!audioPlayer.getIdMedia().matches(idMedia)) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                }
            }
        }
    }

    public void stopAllAudios() {
        for (AudioPlayer audioPlayer : players) {
            // Each player is stopped and released before the list is cleared, so none of them can
            // be reused afterwards.
            audioPlayer.stop();
            audioPlayer.release();
        }
        players.clear();
    }

    public void removeAudioFiles() {
        try {
            StorageHelper.removeAudioFiles();
        } catch (Exception e) {
            // A failure while deleting stored audio is reported to Crashlytics instead of being
            // thrown.
            Crashlytics.logException(e);
        }
    }
}
