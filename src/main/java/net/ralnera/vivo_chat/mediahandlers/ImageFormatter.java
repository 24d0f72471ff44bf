package net.ralnera.vivo_chat.mediahandlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ralnera.vivo_chat.models.MediaType;
import net.ralnera.vivo_chat.utils.StorageHelper;

/**
 * Shrinks pictures before they are uploaded.
 */
public class ImageFormatter {

    private static final String TAG = ImageFormatter.class.getSimpleName();

    /**
     * Neither side of a reduced picture is longer than this, in pixels.
     */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Writes a reduced JPEG copy of the picture at path into the app's images folder, creating
     * the folder if it is missing, and returns the copy's file Uri; the original is left
     * untouched. The copy's name ends in .jpg, which is how the uploader finds its MIME type. The
     * picture is halved until no side is longer than MAX_SIDE, so a 4000x3000 photo becomes
     * 1000x750. Returns null when the picture cannot be read or the copy cannot be written.
     */
    public static Uri ReduceImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.e(TAG, "Could not read the picture " + path);
            return null;
        }

        File reducedImage = new File(StorageHelper.createDirectory(MediaType.Image), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(reducedImage);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write the reduced picture " + reducedImage, e);
            return null;
        } finally {
            bitmap.recycle();
        }

        return Uri.fromFile(reducedImage);
    }
}
