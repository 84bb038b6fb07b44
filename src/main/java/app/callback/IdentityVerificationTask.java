/*
 * Submits an identity verification from a background task and returns the server's ResourceState
 * as the result.
 */
package app.callback;

import com.branenex.model.IdentityVerification;
import com.branenex.model.ResourceState;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class IdentityVerificationTask extends BaseServiceTask {


    private final IdentityVerification verification;

    public IdentityVerificationTask(int requestCode, IdentityVerification verification, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        super(requestCode, listener, progressIndicator);
        this.verification = verification;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // verifyIdentity takes no request code, so the code given to the constructor plays no part
        // in this call.
        result = new ServiceFactory(ApiSession.getInstance()).identityService().verifyIdentity(verification);
    }
}
