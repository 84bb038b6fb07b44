/*
 * Retrofit interface for a society's notices: paged listing, attachments, read flags, translation,
 * create, update and single fetch. Each method returns an unstarted Call, which ApiCallback's
 * constructor can enqueue.
 */
package app.api;

import com.branenex.model.FileInfo;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyNotice;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import retrofit2.Call;

public interface NoticeApi {
    /**
     * Primitive parameters cannot be null, so every query is always sent; a fromDate of 0 goes out
     * as "fromDate=0" instead of being omitted.
     */
    @GET("rest/societies/{societyId}/notices")
    Call<List<SocietyNotice>> getNotices(@Path("societyId") long societyId,
                                         @Query("filter") String filter,
                                         @Query("fromDate") long fromDate,
                                         @Query("toDate") long toDate,
                                         @Query("timestampMarker") long timestampMarker,
                                         @Query("count") int count);
    /**
     * no-cache makes OkHttp revalidate with the server instead of answering from ApiClient's disk
     * cache.
     */
    @Headers("Cache-Control: no-cache")
    @GET("rest/societies/{societyId}/notices")
    Call<List<SocietyNotice>> getNoticesNoCache(@Path("societyId") long societyId,
                                                @Query("filter") String filter,
                                                @Query("fromDate") long fromDate,
                                                @Query("toDate") long toDate,
                                                @Query("timestampMarker") long timestampMarker,
                                                @Query("count") int count);
    @GET("rest/societies/{societyId}/notices/{noticeId}/attachments")
    Call<List<FileInfo>> getNoticeAttachments(@Path("societyId") long societyId, @Path("noticeId") long noticeId);
    /**
     * The body is a bare JSON boolean produced by Gson, for example true.
     */
    @POST("rest/societies/{societyId}/notices/{noticeId}/read")
    Call<ResourceState> markNoticeRead(@Path("societyId") long societyId, @Path("noticeId") long noticeId, @Body boolean read);
    @POST("rest/societies/{societyId}/notices/read")
    Call<ResourceState> markAllNoticesRead(@Path("societyId") long societyId, @Body boolean read);
    @GET("rest/societies/{societyId}/notices/{noticeId}/translate")
    Call<SocietyNotice> getNoticeTranslation(@Path("societyId") long societyId, @Path("noticeId") long noticeId, @Query("lang") String language);
    /**
     * Create and update share this path, POST here and PUT below, and both pass fileCacheId as a
     * query.
     */
    @POST("rest/societies/{societyId}/notices")
    Call<SocietyNotice> createNotice(@Path("societyId") long societyId,
                                     @Body SocietyNotice notice,
                                     @Query("fileCacheId") long fileCacheId);
    @PUT("rest/societies/{societyId}/notices")
    Call<SocietyNotice> updateNotice(@Path("societyId") long societyId,
                                     @Body SocietyNotice notice,
                                     @Query("fileCacheId") long fileCacheId);
    @GET("rest/societies/{societyId}/notices/{noticeId}")
    Call<SocietyNotice> getNotice(@Path("societyId") long societyId, @Path("noticeId") long noticeId);
}
