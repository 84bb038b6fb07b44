/*
 * Uploads a user's profile picture stream from a background task and returns the FileInfo the
 * server sends back.
 */
package app.callback;

import com.branenex.model.FileInfo;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;
import java.io.InputStream;

public class ProfilePictureUploadTask extends BaseServiceTask {


    private final InputStream stream;
    private final String contentType;
    private final long userId;
    private final long sequence;

    public ProfilePictureUploadTask(int requestCode, long userId, long sequence, InputStream stream, String contentType, BillDataProvider progressIndicator, TaskCallback<FileInfo> listener) {
        super(requestCode, listener, progressIndicator);
        this.stream = stream;
        this.contentType = contentType;
        this.userId = userId;
        this.sequence = sequence;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // The file name comes from the user id alone, whatever contentType says; for example, user
        // 7 gives profile_pic_7.jpeg. sequence fills replaceFile's fileId, and replaceFile posts
        // to the staff image endpoint.
        result = new ServiceFactory(ApiSession.getInstance()).fileService().replaceFile(requestCode, userId, sequence, "profile_pic_" + userId + ".jpeg", stream, contentType);
    }
}
