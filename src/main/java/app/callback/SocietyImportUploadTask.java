/*
 * Uploads an import file for a society from a background task and returns the SocietyImportData
 * the server replies with.
 */
package app.callback;

import com.branenex.model.SocietyImportData;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.io.InputStream;

public class SocietyImportUploadTask extends BaseServiceTask {


    private final long societyId;
    private final String fileName;
    private final String contentType;
    private final InputStream stream;
    /**
     * This is passed unchanged to uploadSocietyImport after the file part.
     */
    private final int mode;

    public SocietyImportUploadTask(int requestCode, long societyId, String fileName, String contentType, InputStream stream, int mode, BillDataProvider progressIndicator, TaskCallback<SocietyImportData> listener) {
        super(requestCode, listener, progressIndicator);
        this.societyId = societyId;
        this.fileName = fileName;
        this.contentType = contentType;
        this.stream = stream;
        this.mode = mode;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // fileName, contentType and stream build the multipart part. The stream must stay open
        // until this runs on the worker thread.
        result = new ServiceFactory(ApiSession.getInstance()).societyService().importSocietyFromFile(requestCode, societyId, fileName, contentType, stream, mode);
    }
}
