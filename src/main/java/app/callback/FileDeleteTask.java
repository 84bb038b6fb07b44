/*
 * Deletes one file belonging to an owner from a background task and reports success without a
 * result value.
 */
package app.callback;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class FileDeleteTask extends BaseServiceTask {


    private final long ownerId;
    private final long fileId;

    public FileDeleteTask(int requestCode, long ownerId, long fileId, BillDataProvider progressIndicator, TaskCallback<Void> listener) {
        super(requestCode, listener, progressIndicator);
        this.ownerId = ownerId;
        this.fileId = fileId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // This is marked before the call because the delete returns nothing. A thrown exception
        // still turns the outcome into a failure.
        succeeded = true;
        new ServiceFactory(ApiSession.getInstance()).fileService().deleteFile(requestCode, ownerId, fileId);
    }
}
