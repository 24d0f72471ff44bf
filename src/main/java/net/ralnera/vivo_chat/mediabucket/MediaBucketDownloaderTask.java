/*
 * AsyncTask that looks up Media details by id in the background and reports the result to a
 * listener on the UI thread. Successful lookups are kept in a static map shared by every task for
 * the life of the process. Any failure, or a response not marked successful, reaches the listener
 * as onMediaDownloadFailed.
 */
package net.ralnera.vivo_chat.mediabucket;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;

public class MediaBucketDownloaderTask extends AsyncTask<String, Void, Media> {

    public static final String TAG = MediaBucketDownloaderTask.class.getSimpleName();

    private final MediaBucketDownloaderListener listener;

    /**
     * Holds only successful results, so ids that failed are requested again on the next task.
     */
    private static final Map<String, Media> mediaCache = new HashMap<String, Media>();

    public MediaBucketDownloaderTask(MediaBucketDownloaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected Media doInBackground(String... params) {
        // Only the first parameter is read; execute must be given at least one id.
        String mediaId = params[0];
        Media media = null;

        if (mediaCache.containsKey(mediaId)) {
            media = mediaCache.get(mediaId);
        } else {
            try {
                MediaBucketClient mediaBucketClient = new RestAdapter.Builder()
                        .setEndpoint(MediaBucketClient.ROOT_URL)
                        .setLogLevel(RestAdapter.LogLevel.BASIC)
                        .build()
                        .create(MediaBucketClient.class);
                MediaBasic mediaResponse = mediaBucketClient.getMedia(mediaId);

                // A null response or a false success flag leaves media null, which triggers the
                // failure callback.
                if (mediaResponse != null && mediaResponse.success) {
                    media = mediaResponse.data;
                    mediaCache.put(mediaId, media);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error downloading info for media id " + mediaId, ex);
                media = null;
            }
        }

        return media;
    }

    @Override
    protected void onPostExecute(Media media) {
        super.onPostExecute(media);
        // Runs on the UI thread, so listener methods can update views.
        if (media == null) {
            listener.onMediaDownloadFailed();
        } else {
            listener.onMediaDownloaded(media);
        }
    }

    public interface MediaBucketDownloaderListener {
        void onMediaDownloaded(Media media);

        void onMediaDownloadFailed();
    }
}
