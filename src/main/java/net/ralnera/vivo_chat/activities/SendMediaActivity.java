/*
 * Previews a picked image or video and returns it to the caller on confirm. For an image, confirm
 * uploads the file through MediaBucketUploaderTask and returns the remote browser link as the
 * result data. A video is returned with its local uri and no upload. Cancel returns
 * RESULT_CANCELED with an empty intent.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.File;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.analytics.AnalyticsConstants;
import net.ralnera.vivo_chat.analytics.AnalyticsHelper;
import net.ralnera.vivo_chat.mediabucket.MediaBasic;
import net.ralnera.vivo_chat.mediabucket.MediaBucketUploaderTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_send_media)
@SuppressLint("Registered")
public class SendMediaActivity extends BaseActivity {

    @Extra("URI_IMAGE")
    Uri uri;

    /**
     * This boolean arrives under the extra key "URI_VIDEO" and selects both the preview and the
     * send path.
     */
    @Extra("URI_VIDEO")
    boolean isVideo;

    @ViewById(R.id.bt_confirm)
    ImageButton btConfirm;

    @ViewById(R.id.bt_cancel)
    ImageButton btCancel;

    @ViewById(R.id.video_preview)
    VideoView videoPreview;

    @ViewById(R.id.img_preview)
    ImageView imagePreview;

    @ViewById(R.id.progress_wheel)
    ProgressWheel progressWheel;

    @ViewById(R.id.bg_loading)
    View bgLoading;

    /**
     * Set only by a successful upload; sendMessage returns it as the result data.
     */
    Uri uriRemote;

    @AfterViews
    public void init() {

        // Images load through Glide. Videos hide the image view and play in a VideoView with a
        // media controller, starting at once.
        if (!isVideo)
            Glide.with(this)
                    .load(uri)
                    .into(imagePreview);
        else {
            imagePreview.setVisibility(View.GONE);
            videoPreview.setVisibility(View.VISIBLE);

            videoPreview.setMediaController(new MediaController(this));
            videoPreview.setVideoURI(uri);
            videoPreview.start();

        }
    }

    @Click(R.id.bt_cancel)
    public void onCancelClick() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Click(R.id.bt_confirm)
    public void send() {

        if (!isVideo) {
            // When offline or when the uri is null, the connection error is shown and the screen
            // stays open.
            if ((isOnline()) && (uri != null)) {
                // Both buttons are disabled during the upload, so neither a second upload nor a
                // cancel can start while it is in flight.
                progressWheel.setVisibility(View.VISIBLE);
                bgLoading.setVisibility(View.VISIBLE);
                btCancel.setEnabled(false);
                btConfirm.setEnabled(false);
                // The upload uses the uri's path as a file path.
                File file = new File(uri.getPath());

                MediaBucketUploaderTask task = new MediaBucketUploaderTask(new MediaBucketUploaderTask.MediaBucketUploaderListener() {
                    @Override
                    public void onMediaUploaded(MediaBasic media) {
                        uriRemote = Uri.parse(media.data.getBrowserLink());
                        progressWheel.setVisibility(View.GONE);
                        bgLoading.setVisibility(View.GONE);
                        btCancel.setEnabled(true);
                        btConfirm.setEnabled(true);
                        sendMessage();
                    }

                    @Override
                    public void onMediaUploadFailed() {
                        progressWheel.setVisibility(View.GONE);
                        bgLoading.setVisibility(View.GONE);
                        btCancel.setEnabled(true);
                        btConfirm.setEnabled(true);
                        displayToast(R.string.connection_error_message2);
                    }
                });

                task.execute(file);

            } else
                displayToast(R.string.connection_error_message2);
        } else {
            // Videos skip the upload and hand back the local uri.
            setResult(RESULT_OK, getIntent().setData(uri));
            finish();
        }

    }

    private void sendMessage() {
        // The launching intent is reused as the result, with its data replaced by the remote link.
        setResult(RESULT_OK, getIntent().setData(uriRemote));
        AnalyticsHelper.trackEvent(AnalyticsConstants.Events.SEND_PICTURE);
        finish();
    }
}
