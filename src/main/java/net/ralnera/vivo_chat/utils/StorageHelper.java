/*
 * Reads and writes media files under a download folder on external storage, split into Images,
 * Audios and Videos subfolders, plus JSON media details in a separate folder. getMediaFolder maps
 * a MediaType to its subfolder, and getDirectory or createDirectory turn that into a full path;
 * the static block creates the folders when the class loads, which the byte-array saveFile relies
 * on. Bitmaps are saved and loaded as JPEGs directly in the download folder, and several methods
 * report errors by printing or logging instead of throwing.
 */
package net.ralnera.vivo_chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.ralnera.vivo_chat.mediabucket.Media;
import net.ralnera.vivo_chat.models.MediaType;

public class StorageHelper {

    public final static String TAG = StorageHelper.class.getSimpleName();
    /**
     * Starts with a slash, so the "%s/%s/%s" formats below yield a double slash, e.g.
     * "/sdcard//download/Media/Images"; java.io.File collapses it.
     */
    public final static String ROOT_DIRECTORY = "/download";

    public static final String FOLDER_AUDIOS = "Media/Audios";
    public static final String FOLDER_VIDEOS = "Media/Videos";
    public static final String FOLDER_IMAGES = "Media/Images";
    /**
     * Details files are named with a leading dot, ".<id>", inside this folder.
     */
    public static final String MEDIA_DETAILS = "Media/.Details";

    static {
        // Runs once on class load; a folder that can't be made is silently skipped, since
        // createDirectory just returns null.
        createDirectory(MediaType.Audio);
        createDirectory(MediaType.Video);
        createDirectory(MediaType.Image);
        createDirectory(MEDIA_DETAILS, false);
    }


    /**
     * Builds the path only; the file may not exist.
     */
    public static File getFile(String hash, MediaType mediaType) {
        String directory = getDirectory(mediaType);
        File file = null;

        try {
            file = new File(directory + "/" + hash);
        } catch (Exception x) {
            x.printStackTrace();
        }

        return file;
    }

    /**
     * Reads the whole file into an array sized by file.length(); a missing or unreadable file
     * yields null.
     */
    public static byte[] getFileBytes(File file) {
        byte[] b = new byte[(int) file.length()];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(b);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            b = null;
        }
        return b;
    }

    /**
     * Copies an existing file into the media folder under hash, creating the folder first; I/O
     * errors are printed and not reported to the caller.
     */
    public static void saveFile(String hash, MediaType mediaType, File file) {

        String directory = createDirectory(mediaType);
        File newFile = new File(directory + "/" + hash);

        try {
            InputStream inputStream = new FileInputStream(file);
            OutputStream outputStream = new FileOutputStream(newFile);
            byte buffer[] = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces any existing file and writes the bytes; unlike the copying overload it does not
     * create the folder, so it depends on the static block, and it throws I/O errors to the
     * caller.
     */
    public static File saveFile(String hash, MediaType mediaType, byte[] fileContent) throws IOException {

        String directory = getDirectory(mediaType);

        File file = new File(directory, hash);

        if (file.exists()) {
            file.delete();
        }

        file.createNewFile();

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(fileContent);
        fos.flush();
        fos.close();

        return file;
    }

    /**
     * Reads the JSON that saveMediaDetails wrote for this id; any failure, including a missing
     * file, returns null.
     */
    public static Media getMediaDetails(String id) {
        Media media = null;

        try {
            BufferedReader br = new BufferedReader(new FileReader(String.format("%s/%s/%s/.%s", Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_DIRECTORY, MEDIA_DETAILS, id)));
            Gson gson = new Gson();
            media = gson.fromJson(br, Media.class);
            br.close();

        } catch (Exception ignore) {

        }

        return media;
    }

    /**
     * Creates the details folder if needed and writes media as JSON to ".<id>"; write failures
     * become a RuntimeException.
     */
    public static void saveMediaDetails(String id, Media media) {

        File createdDetailsDirectory = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_DIRECTORY, MEDIA_DETAILS));

        createdDetailsDirectory.mkdirs();

        Gson gson = new Gson();

        String gsonMedia = gson.toJson(media);

        String fileName = String.format("%s/.%s", createdDetailsDirectory.getAbsolutePath(), id);

        try {
            FileWriter fileWriter = new FileWriter(fileName);
            fileWriter.write(gsonMedia);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not save the media", e);
        }

    }

    public static String createDirectory(MediaType mediaType) {
        return createDirectory(getMediaFolder(mediaType), false);
    }

    @NonNull
    private static String createDirectory(String path, boolean shouldHide) {
        File createdDirectory = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_DIRECTORY, path));

        if (!createdDirectory.exists()) {

            if (!createdDirectory.mkdirs()) return null;

            if (shouldHide) {
                File file = new File(String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_DIRECTORY, path), ".nomedia");

                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        return createdDirectory.getPath();
    }

    public static String getDirectory(MediaType mediaType) {
        String mediaFolder = getMediaFolder(mediaType);
        return String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), ROOT_DIRECTORY, mediaFolder);
    }

    /**
     * Image and Photo share the Images folder, Audio and Music the Audios folder; other types keep
     * the initial value.
     */
    private static String getMediaFolder(MediaType mediaType) {
        String mediaFolder = "";

        if (mediaType == MediaType.Image || mediaType == MediaType.Photo)
            mediaFolder = FOLDER_IMAGES;
        else if (mediaType == MediaType.Audio || mediaType == MediaType.Music)
            mediaFolder = FOLDER_AUDIOS;
        else if (mediaType == MediaType.Video)
            mediaFolder = FOLDER_VIDEOS;

        return mediaFolder;
    }

    public static String getFileNameFromUrl(@NonNull String url) {
        // Takes everything after the last slash: "a/b/clip.mp4" gives "clip.mp4", and a string
        // with no slash is returned whole because lastIndexOf gives -1.
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    /**
     * Copies the stream into path/fileName in 2 KB chunks and always closes both streams,
     * including the caller's input stream, even on failure.
     */
    public static File fileFromStream(String path, String fileName, InputStream inputStream) throws IOException {
        OutputStream outputStream = null;
        try {
            File file = new File(path, fileName);
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[2 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, read);

            return file;
        } finally {
            inputStream.close();

            if (outputStream != null)
                outputStream.close();
        }
    }

    public static boolean fileExists(@NonNull String path) {
        File file = new File(path);

        return file.exists();
    }

    /**
     * Writes filename.jpg at JPEG quality 90 into the download folder, replacing any existing
     * file, then asks the media scanner to index it; the callback only logs.
     */
    public static void saveBitmapExternalStorage(Context context, Bitmap bitmapImage, String filename) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File myDir = new File(root + ROOT_DIRECTORY);
        myDir.mkdirs();
        String fname = filename + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("StorageHelper", "Couldn't save the image in the SdCard");
        }
    }

    /**
     * Same folder as getDirectory(MediaType.Audio), spelled out directly; the file need not exist.
     */
    public static File getAudioFile(String filename) {
        File sdCard = Environment.getExternalStorageDirectory();
        File directory = new File(sdCard.getAbsolutePath() + "/download/Media/Audios/");

        return new File(directory, filename);
    }

    /**
     * Appends .mp4, returns null if that file is absent and triggers a media scan when it is
     * present.
     */
    public static File getVideoFile(Context context, String filename) {
        File sdCard = Environment.getExternalStorageDirectory();
        File directory = new File(sdCard.getAbsolutePath() + "/download/Media/Videos/");

        String fileNameWithExtension = filename + ".mp4";
        File file = new File(directory, fileNameWithExtension);

        if (file.exists()) {
            MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } else {
            file = null;
        }

        return file;
    }

    /**
     * Loads filename.jpg from the folder saveBitmapExternalStorage writes to; returns null on an
     * I/O error.
     */
    public static Bitmap getBitmapExternalStorage(String filename) {
        Bitmap bitmap = null;
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File(sdCard.getAbsolutePath() + ROOT_DIRECTORY);
            File f = new File(directory, (filename + ".jpg"));
            FileInputStream streamIn = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(streamIn); //This gets the image
            streamIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Deletes the direct children of the audio folder; File.delete fails on non-empty subfolders,
     * and errors go to Crashlytics.
     */
    public static void removeAudioFiles() {
        try {
            File dir = new File(getDirectory(MediaType.Audio));
            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                if (null != children) {
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
