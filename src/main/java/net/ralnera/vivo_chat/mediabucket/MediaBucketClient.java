/*
 * Retrofit interface for the media bucket service. Both calls send the authorization header, block
 * the calling thread and return the MediaBasic envelope.
 */
package net.ralnera.vivo_chat.mediabucket;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface MediaBucketClient {
    String ROOT_URL = "https://files.example/api";

    String API_KEY = "YOUR_API_KEY";

    /**
     * The header value is fixed at compile time from API_KEY.
     */
    @Headers("Authorization: Key " + API_KEY)
    @POST("/media")
    MediaBasic postMedia(@Query("title") String title,
                            @Query("description") String description,
                            @Query("album") String album,
                            @Query("account_url") String accountUrl,
                            @Body TypedFile file);

    @Headers("Authorization: Key " + API_KEY)
    @GET("/media/{id}")
    MediaBasic getMedia(@Path("id") String id);
}
