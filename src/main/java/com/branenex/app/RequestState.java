/*
 * A mutable value holder with package-private fields and no behaviour; callers read and write its
 * fields directly.
 */
package com.branenex.app;

class RequestState {
    int code;
    String label;
    String message;
    long timestamp;
    int count;
    boolean enabled;
}
