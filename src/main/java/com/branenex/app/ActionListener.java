/*
 * Callback pair that reports completion, or failure with a reason string.
 */
package com.branenex.app;

public interface ActionListener {
    void onDone();
    void onError(String reason);
}
