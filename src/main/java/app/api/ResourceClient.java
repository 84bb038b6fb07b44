/*
 * Wraps every Retrofit call in execute, which registers it with the shared ApiClient, runs it
 * synchronously and unregisters it afterward, turning failures into ApiException. Subclasses build
 * calls from client.create and pass them through execute with the caller's request code. A refused
 * or cancelled call surfaces as CANCELLED, and an unsuccessful HTTP response surfaces as the
 * server's own error code.
 */
package app.api;

import com.branenex.model.ApiError;
import com.branenex.model.ResourceState;

import java.io.IOException;

import requests.PendingCall;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the services that the background tasks call. Each call runs under the task's request
 * code, which ApiClient can cancel as a group.
 */
public class ResourceClient {
    /**
     * The service error code of a call whose screen has gone (its request code was cancelled);
     * BaseServiceTask reports it as a cancellation.
     */
    public static final int CANCELLED = 10009;

    /**
     * Shared by every service built on the same ApiClient; its pendingCalls, openGroupIds and
     * sequence are common to all of them.
     */
    protected final ApiClient client;

    public ResourceClient(ApiClient client) {
        this.client = client;
    }

    /**
     * Runs the call, registered under a new request id in the request code's group so that
     * cancelRequests can cancel it, and checks the response. A screen's code stands in
     * openGroupIds while the screen lives (openGroup on create and start, cancelRequests on
     * its end); a code that no longer stands there is refused. Code 0 belongs to no screen.
     */
    protected <T> Response<T> execute(int requestCode, Call<T> call) throws ApiException, IOException {
        int requestId;
        // The group check and the registration happen under one lock on pendingCalls, so code
        // synchronized on the same list never sees the check without the registration.
        synchronized (client.pendingCalls) {
            if (requestCode != 0 && !client.openGroupIds.contains(requestCode))
                throw new ApiException(CANCELLED, 0, "Request cancelled");
            // Advanced under the lock, so two calls made through execute never get the same id.
            requestId = client.sequence++;
            client.pendingCalls.add(new PendingCall(requestId, requestCode, call));
        }
        try {
            // Runs on the calling thread and blocks until the response arrives.
            Response<T> response = call.execute();
            checkResponse(response);
            return response;
        } catch (IOException e) {
            // An IOException from a call that was cancelled becomes CANCELLED; other network
            // failures are rethrown unchanged.
            if (call.isCanceled())
                throw new ApiException(CANCELLED, 0, "Request cancelled");
            throw e;
        } finally {
            // Runs on success, ApiException and IOException alike, so no call stays registered
            // once execute has returned.
            client.removeRequest(requestId);
        }
    }

    /**
     * Throws the server's error, as ApiErrorParser reads it, for an unsuccessful response.
     */
    protected void checkResponse(Response<?> response) throws ApiException {
        // A non-2xx status has its error body read; the ApiException carries the server's code,
        // the HTTP status and the message.
        if (!response.isSuccessful()) {
            ApiError error = ApiErrorParser.parseError(response, client.getRetrofit());
            throw new ApiException(error.code, response.code(), error.message);
        }
    }

    public void deleteResource(int requestCode, String url) throws ApiException, IOException {
        execute(requestCode, client.create(UrlService.class).deleteResource(url));
    }

    public ResourceState getResource(int requestCode, String url) throws ApiException, IOException {
        // Returns the deserialized body, which Retrofit leaves null when the response has none.
        return execute(requestCode, client.create(ResourceApi.class).fetchResource(url)).body();
    }
}
