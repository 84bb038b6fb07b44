/*
 * Sends import data for a society from a background task and returns the server's ResourceState as
 * the result.
 */
package app.callback;

import com.branenex.model.ResourceState;
import com.branenex.model.SocietyImportData;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class SocietyImportTask extends BaseServiceTask {


    private final long societyId;
    private final SocietyImportData importData;

    public SocietyImportTask(int requestCode, long societyId, SocietyImportData importData, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        super(requestCode, listener, progressIndicator);
        this.societyId = societyId;
        this.importData = importData;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // societyId and importData pass unchanged to importSocietyData. A null body with no error
        // message becomes failure code 10003.
        result = new ServiceFactory(ApiSession.getInstance()).societyService().importSociety(requestCode, societyId, importData);
    }
}
