/*
 * Plays the video at the URI given in the URI_VIDEO extra inside a VideoView. It hides the
 * progress wheel at once and starts playback as soon as the views are bound.
 */
package net.ralnera.vivo_chat.activities;

import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pnikosis.materialishprogress.ProgressWheel;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;

@EActivity(R.layout.activity_video_viewer4)
public class VideoViewerActivity extends BaseActivity {

    @Extra("URI_VIDEO")
    String urlToLoad;

    @Extra("externalStorageVideoId")
    String videoId;

    @ViewById(R.id.video_player)
    VideoView videoView;

    @ViewById(R.id.progressWheel)
    ProgressWheel progressWheel;

    private PhotoViewAttacher photoViewAttacher;

    @AfterViews
    public void init() {
        progressWheel.setVisibility(View.GONE);

        videoView.setVisibility(View.VISIBLE);
        // urlToLoad must be present, because Uri.parse rejects null.
        videoView.setVideoURI(Uri.parse(urlToLoad));

        MediaController mc = new MediaController(this);
        // The MediaController provides play, pause and seek controls over the video.
        videoView.setMediaController(mc);
        videoView.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
