package app.api;

/**
 * Single-method result callback, so a lambda can be passed.
 */
public interface Callback<T> {
    void onResult(T result);
}
