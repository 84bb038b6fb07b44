/*
 * Retrofit interface for a two-step upload: createFileCache returns a Long id, which callers can
 * pass as cacheId to uploadAttachment. Each attachment is then sent as one multipart part under
 * that id, and the file's metadata comes back as a FileInfo.
 */
package app.api;

import com.branenex.model.FileInfo;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface FileCacheService {
    @GET("rest/file/cache")
    Call<Long> createFileCache();

    @Multipart
    @POST("rest/file/cache/{cacheId}/attachments")
    Call<FileInfo> uploadAttachment(@Path("cacheId")
                                            long cacheId,
                                    @Part
                                            MultipartBody.Part
                                            file);
}
