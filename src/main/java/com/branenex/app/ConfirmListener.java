/*
 * A single callback with no arguments, named onConfirm.
 */
package com.branenex.app;

interface ConfirmListener {
    void onConfirm();
}
