/*
 * Uploads one file to the media bucket service on a background thread and reports the result to a
 * listener on the main thread. doInBackground builds a Retrofit client and posts the first file as
 * a typed part. Any exception it throws is turned into a null result. onPostExecute then treats
 * null, or a response whose success flag is false, as a failure.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;

import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

public class MediaBucketUploaderTask extends AsyncTask<File, Void, MediaBasic> {


    /**
     * Both callbacks are invoked from onPostExecute, so they run on the UI thread, and exactly one
     * of them fires for each completed task.
     */
    public interface MediaBucketUploaderListener {

        void onMediaUploaded(MediaBasic mediaBasic);

        void onMediaUploadFailed();
    }

    public static final String TAG = MediaBucketUploaderTask.class.getSimpleName();

    private final MediaBucketUploaderListener listener;


    public MediaBucketUploaderTask(MediaBucketUploaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaBasic doInBackground(File... params) {
        // The MIME type is guessed from the file name's extension alone, so a name with no known
        // extension gives null.
        String mimetype = URLConnection.guessContentTypeFromName(params[0].getName());
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("https://mediabucket.example/api")
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        MediaBucketClient mediaBucketClient = restAdapter.create(MediaBucketClient.class);
        MediaBasic basic;
        try {
            // Only the first file passed to execute is uploaded, and the four leading arguments
            // are sent as null.
            basic = mediaBucketClient.postMedia(null, null, null, null, new TypedFile(mimetype, params[0]));
        } catch (Exception e) {
            Log.e(TAG, "An error occurred while uploading the file", e);
            basic = null;
        }
        return basic;
    }

    @Override
    protected void onPostExecute(MediaBasic mediaBasic) {
        super.onPostExecute(mediaBasic);

        // A non-null response that reports failure has its status logged before the failure
        // callback; a null result goes straight to the callback.
        if (mediaBasic == null || !mediaBasic.success) {
            if (mediaBasic != null) {
                Log.e(TAG, "An error status " + mediaBasic.status + " occurred while uploading the file");
            }
            this.listener.onMediaUploadFailed();
        } else {
            this.listener.onMediaUploaded(mediaBasic);
        }

    }
}
