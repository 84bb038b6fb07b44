/*
 * Checked exception that carries only a detail message.
 */
package com.branenex.app;

public class AppException extends Exception {
    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
