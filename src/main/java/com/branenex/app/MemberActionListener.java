/*
 * Callbacks to show progress, dismiss, and fetch a value for a message.
 */
package com.branenex.app;

interface MemberActionListener {
    void showProgress(String msg);
    void dismiss();
    Object fetchValue(String msg);
}
