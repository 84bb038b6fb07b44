/*
 * Wraps the society Retrofit interface for documents, billing previews, data imports and image
 * uploads. Each method runs its call through the inherited execute with the caller's request code.
 * Most return the decoded body, but setBillSettings hands the whole response to
 * FileUtils.saveToFile instead. Uploads first build a multipart part, either from a stream or from
 * a byte array.
 */
package app.callback;

import com.branenex.model.BillSettings;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyDocument;
import com.branenex.model.SocietyImportData;

import app.api.ApiClient;
import app.api.ApiException;
import app.api.FileUtils;
import app.api.ResourceClient;
import app.api.SocietyApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.MultipartBody;

public class SocietyService extends ResourceClient {

    private final SocietyApi societyApi;

    SocietyService(ApiClient retrofitClient) {
        super(retrofitClient);
        societyApi = retrofitClient.create(SocietyApi.class);
    }

    List<SocietyDocument> addSocietyDocument(int requestCode, SocietyDocument document, long cacheId) throws ApiException, IOException {
        // The document's own societyId fills the path, and cacheId is sent as the fileCacheId
        // query value.
        return execute(requestCode, societyApi.addDocument(document.societyId, cacheId, document)).body();
    }

    void setBillSettings(int requestCode, long billId, String label, String reference, BillSettings settings) throws ApiException, IOException {
        // The whole Response, not its body, goes to FileUtils.saveToFile with reference as the
        // first argument, so this method returns nothing.
        FileUtils.saveToFile(reference, execute(requestCode, societyApi.previewBilling(billId, label, settings)));
    }

    ResourceState importSociety(int requestCode, long societyId, SocietyImportData importData) throws ApiException, IOException {
        return execute(requestCode, societyApi.importSocietyData(societyId, importData)).body();
    }

    SocietyImportData importSocietyFromFile(int requestCode, long societyId, String fileName, String contentType, InputStream stream, int mode) throws ApiException, IOException {
        MultipartBody.Part part = FileUtils.streamPart(fileName, stream, contentType);
        return execute(requestCode, societyApi.uploadSocietyImport(societyId, part, mode)).body();
    }

    ResourceState uploadSocietyImage(int requestCode, long societyId, String fileName, byte[] data, String contentType) throws ApiException, IOException {
        // This takes bytes already in memory and posts to the billing image endpoint.
        // uploadSocietyFile, by contrast, streams to the society image endpoint.
        MultipartBody.Part part = FileUtils.bytesPart(fileName, data, contentType);
        return execute(requestCode, societyApi.uploadBillingImage(societyId, part)).body();
    }

    ResourceState uploadSocietyFile(int requestCode, long societyId, String fileName, InputStream stream, String contentType) throws ApiException, IOException {
        MultipartBody.Part part = FileUtils.streamPart(fileName, stream, contentType);
        return execute(requestCode, societyApi.uploadSocietyImage(societyId, part)).body();
    }

    SocietyDocument updateSocietyDocument(int requestCode, SocietyDocument document, long cacheId) throws ApiException, IOException {
        // As in addSocietyDocument, the document's societyId fills the path and cacheId goes with
        // it, but the reply here is a single document rather than a list.
        return execute(requestCode, societyApi.updateDocument(document.societyId, cacheId, document)).body();
    }
}
