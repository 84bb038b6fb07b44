/*
 * Callback for list screens with retry, cancel and per-record actions.
 */
package com.branenex.app;

interface ListActionCallback extends ServiceProvider {
    void onRetry();
    void onCancel();
    void onItemAction(int requestCode, long recordId);
}
