/*
 * Retrofit interface for user identity: public name lookup, public and agent logins, device
 * registration, profile read and update, and photo upload.
 */
package app.api;

import com.branenex.model.DeviceRegistration;
import com.branenex.model.FileInfo;
import com.branenex.model.BranenexAgent;
import com.branenex.model.ResourceState;
import com.branenex.model.ShallowReference;
import com.branenex.model.User;

import retrofit2.http.PATCH;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Query;

import okhttp3.MultipartBody;

import retrofit2.Call;

public interface UserApi {
    @GET("rest/public/users/{userId}/name")
    Call<ShallowReference> getUserName(@Path("userId") long id);

    /**
     * loginId is sent as a query, while the merchant id and token go in the x-merchant-id and
     * x-merchant-token headers.
     */
    @GET("rest/public/login")
    Call<ResourceState> loginPublic(@Query("loginId") String loginId,
                                    @Header("x-merchant-id") long merchantId, @Header("x-merchant-token") String token);

    @GET("rest/login/agent")
    Call<BranenexAgent> getAgent(@Query("code") String societyCode);

    @GET("rest/member/{loginId}")
    Call<User> getMemberByLoginId(
            @Path("loginId") String loginId,
            @Query("societyId") long societyId);
    @POST("rest/devices")
    Call<DeviceRegistration> registerDevice(@Body DeviceRegistration request);
    /**
     * PATCH with no body; the server works from the request's own credentials.
     */
    @PATCH("rest/login/agent")
    Call<ResourceState> loginAgent();
    /**
     * When the token is non-null, this request already carries Authorization, so ApiClient's 403
     * retry with the saved token does not apply.
     */
    @GET("rest/login")
    Call<User> getUserByAuth(@Header("Authorization") String token);
    @GET("rest/users/{userId}")
    Call<User> getUser(@Path("userId") long id);
    @POST("rest/users/{userId}")
    Call<User> updateUser(@Path("userId") long userId, @Body User request);
    /**
     * Same single-part upload as the staff images; the caller chooses the part's name and content
     * type.
     */
    @Multipart
    @POST("rest/users/{userId}/photo")
    Call<FileInfo> uploadUserPhoto(@Path("userId") long userId, @Part MultipartBody.Part meetingRequestOptions);
}
