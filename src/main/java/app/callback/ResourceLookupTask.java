/*
 * Calls the registration resend endpoint for a resource from a background task and returns the
 * resulting ResourceState.
 */
package app.callback;

import com.branenex.model.ResourceState;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class ResourceLookupTask extends BaseServiceTask {


    private final String type;
    private final long id;
    private final String key;

    public ResourceLookupTask(String key, long id, String type, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        // The request code is fixed at 0, and fetchResource takes none anyway.
        super(0, listener, progressIndicator);
        this.key = key;
        this.id = id;
        this.type = type;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // key fills fetchResource's type argument, id fills societyId, and type fills billUrl.
        result = new ServiceFactory(ApiSession.getInstance()).identityService().fetchResource(key, id, type);
    }
}
