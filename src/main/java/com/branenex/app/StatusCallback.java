/*
 * Receives status messages, completion and a chosen vendor picker item.
 */
package com.branenex.app;

public interface StatusCallback {
    void showMessage(String message);

    void onDone();

    void onVisitorSelected(VisitorActivity.VendorPickerItem item);
}
