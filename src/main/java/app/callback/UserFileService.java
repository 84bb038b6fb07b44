/*
 * Wraps the user Retrofit interface for uploading a user photo as a multipart part and updating a
 * user record. Each call runs through the inherited execute with the caller's request code.
 */
package app.callback;

import com.branenex.model.FileInfo;
import com.branenex.model.User;

import app.api.ApiClient;
import app.api.ApiException;
import app.api.FileUtils;
import app.api.ResourceClient;
import app.api.UserApi;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MultipartBody;

class UserFileService extends ResourceClient {

    private UserApi userApi;

    UserFileService(ApiClient retrofitClient) {
        super(retrofitClient);
        userApi = retrofitClient.create(UserApi.class);
    }

    FileInfo uploadUserFile(int requestCode, long ownerId, String fileName, InputStream stream, String contentType) throws ApiException, IOException {
        MultipartBody.Part part = FileUtils.streamPart(fileName, stream, contentType);
        // ownerId and the part go to uploadUserPhoto, and the FileInfo body is returned as
        // received.
        return execute(requestCode, userApi.uploadUserPhoto(ownerId, part)).body();
    }

    User updateUser(int requestCode, User user) throws ApiException, IOException {
        return execute(requestCode, userApi.updateUser(user.id, user)).body();
    }
}
