/*
 * Retrofit interface whose calls take a complete URL at runtime through @Url instead of a fixed
 * path. downloadFile is marked @Streaming, so its body is read incrementally rather than buffered
 * whole in memory.
 */
package app.api;

import com.branenex.model.ResourceState;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface UrlService {
    @GET
    Call<ResourceState> fetchResourceState(@Url String url);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);

    @DELETE
    Call<Void> deleteResource(@Url String url);
}
