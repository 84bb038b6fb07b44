/*
 * Retrofit interface for vehicles at two levels: a user's own vehicles under rest/users, and
 * society-managed vehicle records under rest/societies. Society records can be listed for a
 * member, for an apartment or for the whole society, and the society-wide list accepts
 * sticker-status and vehicle-type filters. Vehicle history is paged with a marker and a count.
 * Every method returns an unexecuted Call.
 */
package app.api;

import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.Vehicle;
import com.branenex.model.VehicleHistory;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface VehicleService {

    @GET("rest/users/{userId}/vehicles")
    Call<List<Vehicle>> getUserVehicles(@Path("userId")
                                                long userId);

    /**
     * POSTs to the same path that getUserVehicles reads, with the new vehicle as the serialized
     * body.
     */
    @POST("rest/users/{userId}/vehicles")
    Call<Vehicle> addUserVehicle(@Path("userId")
                                        long userId,
                                @Body
                                        Vehicle vehicle);

    @GET("rest/societies/{societyId}/members/{userId}/vehicles")
    Call<List<SocietyVehicleDetail>> getMemberVehicles(@Path("societyId")
                                                               long societyId,
                                                       @Path("userId")
                                                               long userId);

    @GET("rest/societies/{societyId}/apartments/{apartmentId}/vehicles")
    Call<List<SocietyVehicleDetail>> getApartmentVehicles(@Path("societyId")
                                                                  long societyId,
                                                          @Path("apartmentId")
                                                                  long apartmentId);

    /**
     * Both filters are query strings; Retrofit leaves out any that are null, so passing null for
     * both requests the whole list without filters.
     */
    @GET("rest/societies/{societyId}/vehicles")
    Call<List<SocietyVehicleDetail>> getSocietyVehicles(@Path("societyId")
                                                                long societyId,
                                                        @Query("stickerStatus")
                                                                String stickerStatus,
                                                        @Query("vehicleType")
                                                                String vehicleType);

    /**
     * Uses POST on the same path that updateSocietyVehicle sends with PUT; only the verb differs.
     */
    @POST("rest/societies/{societyId}/vehicles")
    Call<SocietyVehicleDetail> addSocietyVehicle(@Path("societyId")
                                                       long societyId,
                                                 @Body
                                                         SocietyVehicleDetail vehicle);

    /**
     * The path carries no vehicle id, so the record to change is identified by the body alone.
     */
    @PUT("rest/societies/{societyId}/vehicles")
    Call<SocietyVehicleDetail> updateSocietyVehicle(@Path("societyId")
                                                        long societyId,
                                                    @Body
                                                            SocietyVehicleDetail vehicle);

    /**
     * marker and count page the history. The optional vehicleNo and stickerNo strings narrow the
     * results and are left out of the URL when null.
     */
    @GET("rest/societies/{societyId}/vehicles/history")
    Call<List<VehicleHistory>> getVehicleHistory(@Path("societyId")
                                                         long societyId,
                                                 @Query("marker")
                                                         long marker,
                                                 @Query("count")
                                                         int count,
                                                 @Query("vehicleNo")
                                                         String vehicleNo,
                                                 @Query("stickerNo")
                                                         String stickerNo);
}
