/*
 * Declares Retrofit endpoints for patrolling in a society. Configs can be listed, fetched, created
 * and updated, and patrol records can be listed with filters, fetched, created or read as the
 * current set. Every path starts with the society id. Config updates carry the config only in the
 * body, unlike getConfig, which names it in the path.
 */
package app.api;

import com.branenex.model.Patrolling;
import com.branenex.model.PatrollingConfig;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PatrollingApi {

    @GET("rest/societies/{societyId}/patrolling/config")
    Call<List<PatrollingConfig>> listConfigs(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/patrolling/config/{configId}")
    Call<PatrollingConfig> getConfig(@Path("societyId") long societyId,
                                     @Path("configId") long configId);

    @POST("rest/societies/{societyId}/patrolling/config")
    Call<PatrollingConfig> createConfig(@Path("societyId") long societyId,
                                        @Body PatrollingConfig config);

    @PUT("rest/societies/{societyId}/patrolling/config")
    Call<PatrollingConfig> updateConfig(@Path("societyId") long societyId,
                                        @Body PatrollingConfig config);

    /**
     * Every filter and the paging pair marker and count are primitives, so each is always sent as
     * a query parameter. A caller cannot leave one out and must pass whatever value the server
     * reads as unset.
     */
    @GET("rest/societies/{societyId}/patrolling")
    Call<List<Patrolling>> listPatrols(@Path("societyId") long societyId,
                                       @Query("configId") long configId,
                                       @Query("startDay") long startDay,
                                       @Query("endDay") long endDay,
                                       @Query("patrolledBy") long patrolledBy,
                                       @Query("state") int state,
                                       @Query("marker") long marker,
                                       @Query("count") int count);

    @GET("rest/societies/{societyId}/patrolling/{patrolId}")
    Call<Patrolling> getPatrol(@Path("societyId") long societyId,
                               @Path("patrolId") long patrolId);

    /**
     * cacheId goes out as a query parameter alongside the patrol body.
     */
    @POST("rest/societies/{societyId}/patrolling")
    Call<Patrolling> createPatrol(@Path("societyId") long societyId,
                                  @Query("cacheId") long cacheId,
                                  @Body Patrolling patrolling);

    @GET("rest/societies/{societyId}/patrolling/current")
    Call<List<Patrolling>> getCurrentPatrols(@Path("societyId") long societyId);
}
