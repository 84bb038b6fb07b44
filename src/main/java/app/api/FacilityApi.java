/*
 * Declares the Retrofit endpoints for a society's facilities: listing, creating, reading and
 * updating them, reading slot tables, and listing or creating bookings. Each method only builds a
 * Call, and nothing is sent until the caller executes or enqueues it. Every URL is rooted at the
 * society id substituted into its path by name.
 */
package app.api;

import com.branenex.model.FacilitySlot;
import com.branenex.model.SocietyFacility;
import com.branenex.model.SocietyFacilityBooking;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import retrofit2.Call;

public interface FacilityApi {
    /********* Facilities ************************************************/
    @GET("rest/societies/{societyId}/facility")
    Call<List<SocietyFacility>> listFacilities(@Path("societyId") long societyId);

    @POST("rest/societies/{societyId}/facility")
    Call<SocietyFacility> createFacility(@Path("societyId") long societyId, @Body SocietyFacility facility);

    @GET("rest/societies/{societyId}/facility/{facilityId}")
    Call<SocietyFacility> getFacility(@Path("societyId") long societyId, @Path("facilityId") long facilityId);

    /**
     * The Java parameter imageCacheId goes out as the query parameter fileCacheId; as a primitive
     * long it is always sent and cannot be left off.
     */
    @PUT("rest/societies/{societyId}/facility/{facilityId}")
    Call<SocietyFacility> updateFacility(@Path("societyId") long societyId, @Path("facilityId") long facilityId, @Query("fileCacheId") long imageCacheId, @Body SocietyFacility facility);

    /**
     * The result is nested, a list of lists of FacilitySlot, decoded as-is by the converter;
     * weekDate is sent as a plain long.
     */
    @GET("rest/societies/{societyId}/facility/{facilityId}/slots")
    Call<List<List<FacilitySlot>>> listFacilitySlots(@Path("societyId") long societyId, @Path("facilityId") long facilityId, @Query("weekDate") long weekDate);

    /**
     * No facility id appears in this path; only the society and the startDate/endDate pair narrow
     * the listing.
     */
    @GET("rest/societies/{societyId}/facility/bookings")
    Call<List<SocietyFacilityBooking>> listFacilityBookings(@Path("societyId") long societyId, @Query("startDate") long startDate, @Query("endDate") long endDate);

    /**
     * The facility segment is fixed at 0, so the call is not tied to one facility. startDate and
     * startId go out as dateMarker and idMarker, and with count all three are always sent because
     * they are primitives.
     */
    @GET("rest/societies/{societyId}/facility/0/user/{userId}/booking")
    Call<List<SocietyFacilityBooking>> listUserFacilityBookings(@Path("societyId") long societyId, @Path("userId") long userId, @Query("dateMarker") long startDate, @Query("idMarker") long startId, @Query("count") int count);

    @POST("rest/societies/{societyId}/facility/{facilityId}/booking")
    Call<SocietyFacilityBooking> createFacilityBooking(@Path("societyId") long societyId, @Path("facilityId") long facilityId, @Body SocietyFacilityBooking booking);

}
