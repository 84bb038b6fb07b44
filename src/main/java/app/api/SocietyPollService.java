/*
 * Declares Retrofit endpoints for society polls: posting a response, updating a poll, paging
 * through all polls or only the caller's own, and fetching one poll by id. Both list calls take
 * the same paging parameters: a date marker, an id marker and a count.
 */
package app.api;

import com.branenex.model.PollResponse;
import com.branenex.model.SocietyPoll;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SocietyPollService {

    @POST("rest/societies/{societyId}/polls/response")
    Call<PollResponse> submitPollResponse(@Path("societyId") long societyId,
                                          @Body PollResponse body);

    /**
     * The poll goes in the body and fileCacheId goes in the query. The call uses PUT on the
     * collection path, so no poll id appears in the path.
     */
    @PUT("rest/societies/{societyId}/polls")
    Call<SocietyPoll> updatePoll(@Path(value = "societyId") long societyId,
                                 @Query("fileCacheId") long cacheId,
                                 @Body SocietyPoll body);

    @GET("rest/societies/{societyId}/polls")
    Call<List<SocietyPoll>> listPolls(@Path(value = "societyId") long societyId,
                                      @Query("dateMarker") long dateMarker,
                                      @Query("idMarker") long idMarker,
                                      @Query("count") int count);

    @GET("rest/societies/{societyId}/polls/{pollId}")
    Call<SocietyPoll> getPoll(@Path(value = "societyId") long societyId,
                              @Path(value = "pollId") long pollId);

    @GET("rest/societies/{societyId}/polls/my")
    Call<List<SocietyPoll>> listMyPolls(@Path(value = "societyId") long societyId,
                                        @Query("dateMarker") long dateMarker,
                                        @Query("idMarker") long idMarker,
                                        @Query("count") int count);
}
