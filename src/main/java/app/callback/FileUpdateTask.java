/*
 * Uploads a stream as a file for a given owner and file id from a background task, returning the
 * server's FileInfo as the task result.
 */
package app.callback;

import com.branenex.model.FileInfo;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.io.InputStream;

public class FileUpdateTask extends BaseServiceTask {


    private final long ownerId;
    private final long fileId;
    private final String fileName;
    private final String contentType;
    private final InputStream stream;

    public FileUpdateTask(int requestCode, long ownerId, long fileId, String fileName, String contentType, InputStream stream, BillDataProvider progressIndicator, TaskCallback<FileInfo> listener) {
        super(requestCode, listener, progressIndicator);
        this.ownerId = ownerId;
        this.fileId = fileId;
        this.fileName = fileName;
        this.contentType = contentType;
        this.stream = stream;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // The stream is read inside request() on the worker thread, so it must stay open until the
        // task runs. Note that uploadFile expects contentType before stream.
        result = new ServiceFactory(ApiSession.getInstance()).fileService().uploadFile(requestCode, ownerId, fileId, fileName, contentType, stream);
    }
}
