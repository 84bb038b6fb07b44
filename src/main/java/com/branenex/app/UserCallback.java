package com.branenex.app;

import com.branenex.model.User;

/**
 * Receives the loaded user, an error, or an informational message.
 */
public interface UserCallback {
    void onUserLoaded(User user);

    void onError(String message);

    void onMessage(String message);
}
