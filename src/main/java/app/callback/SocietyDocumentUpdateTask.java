/*
 * Updates a society document together with a cached file id from a background task and returns the
 * updated SocietyDocument.
 */
package app.callback;

import com.branenex.model.SocietyDocument;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class SocietyDocumentUpdateTask extends BaseServiceTask {


    private final long cacheId;
    private final SocietyDocument document;

    public SocietyDocumentUpdateTask(int requestCode, SocietyDocument document, long cacheId, BillDataProvider progressIndicator, TaskCallback<SocietyDocument> listener) {
        super(requestCode, listener, progressIndicator);
        this.document = document;
        this.cacheId = cacheId;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // As when adding a document, document.societyId fills the path and cacheId is passed with
        // it.
        result = new ServiceFactory(ApiSession.getInstance()).societyService().updateSocietyDocument(requestCode, document, cacheId);
    }
}
