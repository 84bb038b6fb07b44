/*
 * Retrofit interface for a society's vendors: list all, fetch one by id, and update or add. The
 * last two share the same path and differ only by verb: PUT for update, POST for add.
 */
package app.api;

import com.branenex.model.Vendor;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface VendorService {
    @GET("rest/societies/{societyId}/vendors")
    Call<List<Vendor>> getVendors(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/vendors/{vendorId}")
    Call<Vendor> getVendor(@Path("societyId") long societyId, @Path("vendorId") long vendorId);

    @PUT("rest/societies/{societyId}/vendors")
    Call<Vendor> updateVendor(@Path("societyId") long societyId, @Body Vendor vendor);

    @POST("rest/societies/{societyId}/vendors")
    Call<Vendor> addVendor(@Path("societyId") long societyId, @Body Vendor vendor);
}
