/*
 * Declares Retrofit endpoints for a society's parking slots: listing them, fetching one, saving a
 * batch and updating a single slot, each with the society id in the path.
 */
package app.api;

import com.branenex.model.ParkingSlot;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ParkingApi {

    @GET("rest/societies/{societyId}/parking")
    Call<List<ParkingSlot>> listSlots(@Path("societyId") long societyId);

    /**
     * Uses the same path and result as listSlots, but the added header asks that a cached response
     * not be used without revalidating it.
     */
    @GET("rest/societies/{societyId}/parking")
    @Headers("Cache-Control: no-cache")
    Call<List<ParkingSlot>> listSlotsNoCache(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/parking/{slotId}")
    Call<ParkingSlot> getSlot(@Path("societyId") long societyId,
                              @Path("slotId") long slotId);

    /**
     * Posts the whole list in one request, and the reply is a list of slots.
     */
    @POST("rest/societies/{societyId}/parking")
    Call<List<ParkingSlot>> saveSlots(@Path("societyId") long societyId,
                                      @Body List<ParkingSlot> slots);

    @PUT("rest/societies/{societyId}/parking/{slotId}")
    Call<ParkingSlot> updateSlot(@Path("societyId") long societyId,
                                 @Path("slotId") long slotId,
                                 @Body ParkingSlot slot);
}
