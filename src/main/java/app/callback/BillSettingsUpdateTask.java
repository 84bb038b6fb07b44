/*
 * Asks the server for a billing preview built from a label and settings, and has the response
 * written using reference as the target. The listener gets no value.
 */
package app.callback;

import com.branenex.model.BillSettings;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class BillSettingsUpdateTask extends BaseServiceTask {


    private final String label;
    private final long billId;
    private final String reference;
    private final BillSettings settings;

    public BillSettingsUpdateTask(int requestCode, long billId, String label, String reference, BillSettings settings, BillDataProvider progressIndicator, TaskCallback<Void> listener) {
        super(requestCode, listener, progressIndicator);
        this.billId = billId;
        this.label = label;
        this.reference = reference;
        this.settings = settings;
    }

    @Override
    protected void request() throws ApiException, IOException {
        new ServiceFactory(ApiSession.getInstance()).societyService().setBillSettings(requestCode, billId, label, reference, settings);
        // This is set only after the call and the write return, so an exception from either
        // reports a failure instead.
        succeeded = true;
    }
}
