/*
 * Fetches a resource by its string id through a plain ResourceClient from a background task and
 * hands back the resulting ResourceState.
 */
package app.callback;

import com.branenex.model.ResourceState;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class ResourceFetchTask extends BaseServiceTask {

    private final String resourceId;

    public ResourceFetchTask(int requestCode, String resourceId, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        super(requestCode, listener, progressIndicator);
        this.resourceId = resourceId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // If the body is null and there is no error message, the task ends as a failure with code
        // 10003.
        result = new ServiceFactory(ApiSession.getInstance()).baseService().getResource(requestCode, resourceId);
    }
}
