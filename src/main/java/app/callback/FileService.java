/*
 * Wraps the staff Retrofit interface for deleting an owner's file, uploading files as multipart
 * parts and assigning staff to an apartment. Each method runs its call through the inherited
 * execute with the caller's request code and returns the decoded body, or discards it for the
 * delete.
 */
package app.callback;

import com.branenex.model.ApartmentStaff;
import com.branenex.model.FileInfo;
import com.branenex.model.ResourceState;

import app.api.ApiClient;
import app.api.ApiException;
import app.api.FileUtils;
import app.api.ResourceClient;
import app.api.StaffApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Response;

public class FileService extends ResourceClient {

    private final StaffApi fileApi;

    FileService(ApiClient retrofitClient) {
        super(retrofitClient);
        fileApi = retrofitClient.create(StaffApi.class);
    }

    void deleteFile(int requestCode, long ownerId, long fileId) throws ApiException, IOException {
        execute(requestCode, fileApi.deleteMemberRequest(ownerId, fileId)).body();
    }

    /**
     * This takes contentType before stream, while replaceFile takes stream before contentType, so
     * callers must match each order. The part is built from fileName, stream and contentType and
     * posted to the ID-proof endpoint.
     */
    FileInfo uploadFile(int requestCode, long ownerId, long fileId, String fileName, String contentType, InputStream stream) throws ApiException, IOException {
        MultipartBody.Part part = FileUtils.streamPart(fileName, stream, contentType);
        Response<FileInfo> response = execute(requestCode, fileApi.uploadStaffIdProof(ownerId, fileId, part));
        return response.body();
    }

    FileInfo replaceFile(int requestCode, long ownerId, long fileId, String fileName, InputStream stream, String contentType) throws ApiException, IOException {
        MultipartBody.Part part = FileUtils.streamPart(fileName, stream, contentType);
        // Posts the part to the staff image endpoint, passing ownerId and fileId with it, and
        // returns the FileInfo body.
        Response<FileInfo> response = execute(requestCode, fileApi.uploadStaffImage(ownerId, fileId, part));
        return response.body();
    }

    ResourceState updateApartmentStaff(int requestCode, long apartmentId, List<ApartmentStaff> staffList) throws ApiException, IOException {
        return execute(requestCode, fileApi.assignStaffFlats(apartmentId, staffList)).body();
    }
}
