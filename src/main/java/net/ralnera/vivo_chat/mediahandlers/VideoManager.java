/*
 * Downloads video attachments and then swaps their progress bar for a play button.
 * downloadVideoAttachement builds an Attachment from a link in a message and passes it to
 * downloadVideo. That method downloads on the calling thread and then calls updateView, which the
 * generated VideoManager_ subclass posts to the main thread.
 */
package net.ralnera.vivo_chat.mediahandlers;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.mediabucket.Attachment;
import net.ralnera.vivo_chat.mediabucket.MediaBucketAttachmentDownloader;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUrlPatternUtil;
import net.ralnera.vivo_chat.models.MediaType;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class VideoManager {

    public VideoManager() {
    }

    public File downloadVideo(Attachment attachment, ProgressBar progressBar, ImageView playButton) {
        File videoDownloadedFile = null;

        try {
            // The view is updated only after a successful download. An IOException returns null
            // and leaves the progress bar showing.
            videoDownloadedFile = new MediaBucketAttachmentDownloader().download(attachment);
            updateView(progressBar, playButton);
        } catch (IOException e) {
            e.printStackTrace();
            videoDownloadedFile = null;
        }
        return videoDownloadedFile;
    }

    public File downloadVideoAttachement(String message, ProgressBar progressBar, ImageView playButton) {
        // Both the id and the URI come from the first video link in the message. When the message
        // has no such link, both are null.
        Attachment attachment = new Attachment();
        attachment.setRemoteId(MediaBucketUrlPatternUtil.getIdVideoFromUrl(message));
        attachment.setRemoteUri(MediaBucketUrlPatternUtil.getVideoUriFromMessage(message));
        attachment.setMediaType(MediaType.Video);
        return downloadVideo(attachment, progressBar, playButton);
    }

    /**
     * The annotation makes the generated subclass run this body on the UI thread, so it can be
     * called from a background download.
     */
    @UiThread
    public void updateView(ProgressBar progressBar, ImageView playButton) {
        progressBar.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

}
