/*
 * Declares the public registration endpoints: resending a verification for a login id, with the
 * merchant id and token sent as request headers, and posting an identity verification body. Both
 * return a resource state.
 */
package app.api;

import com.branenex.model.IdentityVerification;
import com.branenex.model.ResourceState;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RegistrationApi {

    @GET("rest/public/registration/resend/{loginId}")
    Call<ResourceState> resendVerification(@Path("loginId") String loginId,
                                           @Header("x-merchant-id") long merchantId,
                                           @Header("x-merchant-token") String merchantToken);

    @POST("rest/public/registration/verify")
    Call<ResourceState> verifyIdentity(@Body IdentityVerification body);
}
