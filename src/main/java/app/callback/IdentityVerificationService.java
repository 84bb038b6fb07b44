/*
 * Calls the registration endpoints for resending a verification and verifying an identity. Unlike
 * the other services it takes no request code. It executes each Retrofit call directly, checks the
 * response with the inherited checkResponse, then returns the body.
 */
package app.callback;

import com.branenex.model.IdentityVerification;
import com.branenex.model.ResourceState;

import app.api.ApiClient;
import app.api.ApiException;
import app.api.RegistrationApi;
import app.api.ResourceClient;

import java.io.IOException;

import retrofit2.Response;

class IdentityVerificationService extends ResourceClient {

    private final RegistrationApi apiService;

    IdentityVerificationService(ApiClient retrofitClient) {
        super(retrofitClient);
        apiService = retrofitClient.create(RegistrationApi.class);
    }

    ResourceState fetchResource(String type, long societyId, String billUrl) throws ApiException, IOException {
        // type, societyId and billUrl go to resendVerification in that same order.
        Response<ResourceState> response = apiService.resendVerification(type, societyId, billUrl).execute();
        checkResponse(response);
        return response.body();
    }


    ResourceState verifyIdentity(IdentityVerification verification) throws ApiException, IOException {
        Response<ResourceState> response = apiService.verifyIdentity(verification).execute();
        checkResponse(response);
        return response.body();
    }
}
