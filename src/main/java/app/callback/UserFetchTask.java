/*
 * Sends an updated user to the server from a background task and returns the User that the server
 * replies with.
 */
package app.callback;

import com.branenex.model.User;

import app.api.ApiException;
import app.api.ApiSession;
import app.api.BillDataProvider;

import java.io.IOException;

public class UserFetchTask extends BaseServiceTask {


    private final User user;

    public UserFetchTask(int requestCode, User user, BillDataProvider progressIndicator, TaskCallback<User> listener) {
        super(requestCode, listener, progressIndicator);
        this.user = user;
    }

    @Override
    protected void request() throws ApiException, IOException {
        // UserFileService.updateUser sends user.id alongside the user itself, so the id must
        // identify the record to change.
        result = new ServiceFactory(ApiSession.getInstance()).userService().updateUser(requestCode, user);
    }
}
