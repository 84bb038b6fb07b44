/*
 * Sends a society image stream from a background task as a multipart part through
 * SocietyService.uploadSocietyFile and returns the server's ResourceState.
 */
package app.callback;

import com.branenex.model.ResourceState;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads an image stream under the name "society_<id>.jpeg" with the given content type.
 */
public class SocietyImageUploadTask extends BaseServiceTask {


    private final InputStream imageStream;
    private final String contentType;
    private final long societyId;

    public SocietyImageUploadTask(int requestCode, long societyId, String contentType, InputStream imageStream, BillDataProvider progressIndicator, TaskCallback<ResourceState> listener) {
        super(requestCode, listener, progressIndicator);
        this.contentType = contentType;
        this.imageStream = imageStream;
        this.societyId = societyId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // For example, societyId 12 sends the part as society_12.jpeg even if contentType names
        // another format. The stream must stay open until this runs on the worker thread.
        result = new ServiceFactory(ApiSession.getInstance()).societyService().uploadSocietyFile(requestCode, societyId, "society_" + societyId + ".jpeg", imageStream, contentType);
    }
}
