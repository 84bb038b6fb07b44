/*
 * Constructing this callback starts the request: it shows the loading indicator, registers the
 * call with the tracker and enqueues itself. Every outcome first untracks the call. A successful
 * response goes to onSuccess and an error response goes to onError. A failure whose message looks
 * like a transient network problem is retried on a clone with this same callback, so retryCount is
 * shared across attempts. The indicator is dismissed once the final outcome is known and never
 * after a retry.
 */
package app.api;

import com.branenex.model.ApiError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCallback<T> implements Callback<T> {
    public final RequestTracker tracker;
    public final BillDataProvider loadingIndicator;
    /**
     * Counts retries across every clone, because the same instance is re-enqueued; after three
     * retries the next matching failure reaches onError with code 0.
     */
    public int retryCount = 0;

    public ApiCallback(Call<T> call, RequestTracker tracker, BillDataProvider loadingIndicator) {
        this.tracker = tracker;
        this.loadingIndicator = loadingIndicator;
        if (loadingIndicator != null) { loadingIndicator.showCurrentProgress(); }
        tracker.track(call);
        call.enqueue(this);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        tracker.untrack(call);
        if (response.isSuccessful()) {
            onSuccess(response.body());
        } else {
            try {
                // Any exception while parsing the error body, including an unreadable body, falls
                // back to code 0 with a generic message.
                ApiError apiError = ApiErrorParser.parseError(response, tracker.retrofit);
                onError(apiError.code, apiError.message);
            } catch (Exception ex) {
                onError(0, "Unknown error while getting data");
            }
        }

        if (loadingIndicator != null)
            loadingIndicator.dismiss();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        tracker.untrack(call);
        // A cancelled call reports nothing to onError and only dismisses the indicator.
        if (!call.isCanceled()) {
            String error = t.getMessage();
            if (error != null) {
                error = error.toLowerCase();
                // Transient network failures are retried up to three times
                if (retryCount < 3) {
                    if (error.contains("unable to resolve host") || error.contains("connection timeout")
                            || error.contains("unexpected end of stream") || error.contains("unexpected status line")
                            || error.contains("\\n not found")) {
                        retryCount++;
                        Call<T> apiCall = call.clone();
                        tracker.track(apiCall);
                        apiCall.enqueue(this);
                        return;
                    }
                }

                onError(0, t.getMessage());
            } else {
                // Reached only when the Throwable has no message.
                onError(10001, "No response from server. Make sure you are connected to internet");
            }
            if (loadingIndicator != null)
                loadingIndicator.dismiss();
        } else {
            if (loadingIndicator != null)
                loadingIndicator.dismiss();
        }
    }

    public abstract void onSuccess(T response);

    public void onError(int code, String errorMessage) {
    }
}
