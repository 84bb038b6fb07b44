/*
 * initState hands out the RequestTracker that its calls run under.
 */
package app.api;

/**
 * A screen that holds the request state of its calls.
 */
public interface ProgressHost {
    RequestTracker initState();
}
