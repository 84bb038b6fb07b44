/*
 * Wraps the apartment Retrofit interface so tasks can upload an apartment document as a multipart
 * part and reply to a document request. Each call runs through the inherited execute with the
 * caller's request code.
 */
package app.callback;

import com.branenex.model.ApartmentDocument;

import app.api.ApiClient;
import app.api.ApiException;
import app.api.ApartmentService;
import app.api.FileUtils;
import app.api.ResourceClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MultipartBody;

public class ApartmentDocumentService extends ResourceClient {

    private final ApartmentService apiService;

    ApartmentDocumentService(ApiClient retrofitClient) {
        super(retrofitClient);
        apiService = retrofitClient.create(ApartmentService.class);
    }

    /**
     * The document's apartmentId is passed first, and the document itself goes with it. name
     * becomes the part name and fileName is the third argument to streamPart. The decoded body is
     * returned.
     */
    public ApartmentDocument uploadDocument(int requestCode, ApartmentDocument document, String name, String fileName, InputStream stream) throws ApiException, IOException {
        MultipartBody.Part part = FileUtils.streamPart(name, stream, fileName);
        return execute(requestCode, apiService.uploadApartmentDocument(document.apartmentId, document, part)).body();
    }

    void commentOnRequest(int requestCode, long id, long requestId, String comment) throws ApiException, IOException {
        execute(requestCode, apiService.replyToDocumentRequest(id, requestId, comment)).body();
    }
}
