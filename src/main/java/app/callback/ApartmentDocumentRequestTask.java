/*
 * Sends an answer to an apartment document request from a background task. If approved, the
 * comment is posted. If not, the request is deleted with the comment carried in the query string.
 * In both cases the listener gets no value.
 */
package app.callback;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.net.URLEncoder;

public class ApartmentDocumentRequestTask extends BaseServiceTask {

    private final long requestId;
    private final long societyId;
    private final boolean approved;
    private final String comment;

    public ApartmentDocumentRequestTask(int requestCode, long societyId, long requestId, boolean approved, String comment, BillDataProvider progressIndicator, TaskCallback<Void> listener) {
        super(requestCode, listener, progressIndicator);
        this.societyId = societyId;
        this.requestId = requestId;
        this.approved = approved;
        this.comment = comment;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // This is set before the call because the listener takes Void and result stays null. If
        // the call throws, doInBackground still reports a failure.
        succeeded = true;
        ApartmentDocumentService service = new ServiceFactory(ApiSession.getInstance()).apartmentDocumentService();
        if (approved) {
            service.commentOnRequest(requestCode, societyId, requestId, comment);
        } else {
            // UTF-8 encoding lets the comment travel in the query. For example, society 5, request
            // 9 and comment "ok done" give
            // rest/societies/5/apartments/documents/requests/9?comment=ok+done.
            String encodedComment = comment != null ? URLEncoder.encode(comment, "UTF-8") : null;
            service.deleteResource(requestCode, "rest/societies/" + societyId + "/apartments/documents/requests/" + requestId + "?comment=" + encodedComment);
        }
    }
}
