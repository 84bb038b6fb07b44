/*
 * Uploads a stream as a user file for an owner from a background task and returns the server's
 * FileInfo. It goes through UserFileService rather than FileService.
 */
package app.callback;

import com.branenex.model.FileInfo;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.io.InputStream;

public class FileUploadTask extends BaseServiceTask {


    private final InputStream stream;
    private final String contentType;
    private final long ownerId;
    private final String fileName;

    public FileUploadTask(int requestCode, long ownerId, String fileName, InputStream stream, String contentType, BillDataProvider progressIndicator, TaskCallback<FileInfo> listener) {
        super(requestCode, listener, progressIndicator);
        this.stream = stream;
        this.ownerId = ownerId;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // fileName, stream and contentType pass straight into a multipart part. The stream must
        // stay open until this runs on the worker thread.
        result = new ServiceFactory(ApiSession.getInstance()).userService().uploadUserFile(requestCode, ownerId, fileName, stream, contentType);
    }
}
