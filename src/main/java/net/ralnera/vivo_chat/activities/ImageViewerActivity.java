/*
 * Full-screen image viewer with pinch-zoom through PhotoViewAttacher. It first tries a bitmap kept
 * in external storage under the imageId extra. Only when none is found does it load the URI_IMAGE
 * URL with Glide. The attacher is released in onDestroy.
 */
package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pnikosis.materialishprogress.ProgressWheel;

import net.ralnera.vivo_chat.R;
import net.ralnera.vivo_chat.utils.StorageHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;

@SuppressLint("Registered")
@EActivity(R.layout.activity_image_viewer)
public class ImageViewerActivity extends BaseActivity {
    @Extra("URI_IMAGE")
    String urlToLoad;

    @Extra("externalStorageImageId")
    String imageId;

    @ViewById(R.id.photoView)
    ImageView photoView;

    @ViewById(R.id.progressWheel)
    ProgressWheel progressWheel;

    private PhotoViewAttacher photoViewAttacher;

    @AfterViews
    public void init(){
        // The progress wheel is hidden at the start, and nothing in this class shows it again
        // while Glide loads.
        progressWheel.setVisibility(View.GONE);
        photoViewAttacher = new PhotoViewAttacher(photoView);
        photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Bitmap bitmapImage = StorageHelper.getBitmapExternalStorage(imageId);

        if (bitmapImage != null) {
            photoView.setImageBitmap(bitmapImage);
        }else{
            Glide.with(this).load(urlToLoad).into(photoView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before init ran, when no attacher exists yet.
        if(photoViewAttacher != null) {
            photoViewAttacher.cleanup();
        }
    }
}
