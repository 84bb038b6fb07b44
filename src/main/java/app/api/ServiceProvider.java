/*
 * Hands callers a RequestTracker through its single getService method.
 */
package app.api;

public interface ServiceProvider {
  RequestTracker getService();
}
