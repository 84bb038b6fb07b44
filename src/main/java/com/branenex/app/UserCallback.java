package com.branenex.app;

import com.branenex.model.User;

/**
 * Receives the contact actions of a list row: a user to call, a phone number to dial, or an email
 * address to write to.
 */
public interface UserCallback {
    void onCallUserRequested(User user);

    void onCallRequested(String phone);

    void onEmailRequested(String email);
}
