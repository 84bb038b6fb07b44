/*
 * Declares Retrofit calls on one collection path per society, with the society id put into
 * {societyId}; each method returns an unexecuted Call for the caller to run. Reads come back as a
 * list of SocietyBuilding, while writes send one building as the request body and receive one
 * back.
 */
package app.api;

import com.branenex.model.SocietyBuilding;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit service for the buildings (blocks) of a society. As for vendors and vehicles, POST
 * creates and PUT updates; a building is deleted through "rest/societies/{societyId}/buildings/{id}".
 */
public interface SocietyBuildingApi {

    @GET("rest/societies/{societyId}/buildings")
    Call<List<SocietyBuilding>> getBuildings(@Path("societyId") long societyId);

    /**
     * Same endpoint as getBuildings; the no-cache header makes the request go to the server
     * instead of being answered from an HTTP cache.
     */
    @GET("rest/societies/{societyId}/buildings")
    @Headers("Cache-Control: no-cache")
    Call<List<SocietyBuilding>> listBuildings(@Path("societyId") long societyId);

    /**
     * Create and update share the collection path; PUT names the building only through the body,
     * so its id must be set there.
     */
    @POST("rest/societies/{societyId}/buildings")
    Call<SocietyBuilding> createBuilding(@Path("societyId") long societyId, @Body SocietyBuilding building);

    @PUT("rest/societies/{societyId}/buildings")
    Call<SocietyBuilding> updateBuilding(@Path("societyId") long societyId, @Body SocietyBuilding building);
}
