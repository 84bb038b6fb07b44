/*
 * Adds a society document tied to a cached file id from a background task. The server replies with
 * a list of society documents, which becomes the task result.
 */
package app.callback;

import com.branenex.model.SocietyDocument;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.util.List;

public class SocietyDocumentListTask extends BaseServiceTask {


    private final SocietyDocument document;
    private final long cacheId;

    public SocietyDocumentListTask(int requestCode, SocietyDocument document, long cacheId, BillDataProvider progressIndicator, TaskCallback<List<SocietyDocument>> listener) {
        super(requestCode, listener, progressIndicator);
        this.document = document;
        this.cacheId = cacheId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // The document must carry its societyId, because SocietyService puts it in the request
        // path.
        result = new ServiceFactory(ApiSession.getInstance()).societyService().addSocietyDocument(requestCode, document, cacheId);
    }
}
