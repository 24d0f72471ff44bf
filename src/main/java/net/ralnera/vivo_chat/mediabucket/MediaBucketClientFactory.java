/*
 * Builds a new service client on each call, with BASIC logging of requests and response statuses.
 */
package net.ralnera.vivo_chat.mediabucket;

import retrofit.RestAdapter;

public class MediaBucketClientFactory {
    public static MediaBucketClient create() {
        return new RestAdapter.Builder()
                .setEndpoint(MediaBucketClient.ROOT_URL)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build()
                .create(MediaBucketClient.class);
    }
}
