/*
 * Sends a delete request for a URL as soon as it is constructed and routes the outcome to the
 * subclass hooks. The constructor shows the optional progress indicator, registers the call with
 * the tracker and enqueues itself as the callback. Each response or failure untracks the call and
 * dismisses the indicator. Failures whose message matches one of three stream errors are retried
 * on a cloned call up to two times; other failures are reported through onError.
 */
package com.branenex.app;

import com.branenex.model.ApiError;

import app.api.ApiErrorParser;
import app.api.BillDataProvider;
import app.api.RequestTracker;
import app.api.UrlService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class ApiTask implements Callback<Void> {
    private final RequestTracker api;
    /**
     * Counts retries already made; retries are allowed while it is 0 or 1, so at most two clones
     * follow the first call.
     */
    private int retryCount = 0;
    private final BillDataProvider loadingIndicator;

    ApiTask(String url, RequestTracker client, BillDataProvider loadingIndicator) {
        api = client;
        this.loadingIndicator = loadingIndicator;
        if (loadingIndicator != null)
            loadingIndicator.showCurrentProgress();
        Call<Void> call = client.loadingDialog.createService(UrlService.class).deleteResource(url);
        client.track(call);
        call.enqueue(this);
    }

    abstract protected void onError(int code, String message);

    abstract protected void onSuccess();

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        api.untrack(call);
        if(response.isSuccessful())
            onSuccess();
        else {
            try {
                ApiError err = ApiErrorParser.parseError(response, api.retrofit);
                onError(err.code, err.message);
            } catch (Exception e) {
                onError(0, "Unknown error while getting data");
            }
        }
        if(loadingIndicator != null)
            loadingIndicator.dismiss();
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        api.untrack(call);
        // A cancelled call reports nothing to the subclass, but the indicator is still dismissed
        // below.
        if(!call.isCanceled()) {
            // A null message becomes empty, so the contains checks cannot throw and no retry
            // happens.
            String err = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
            if(retryCount < 2 && (err.contains("unexpected end of stream") ||
                err.contains("unexpected status line") ||
                err.contains("\\n not found"))) {
                call = call.clone();
                api.track(call);
                retryCount++;
                call.enqueue(this);
            }
            else
                onError(0, t.getMessage());
        }
        if(loadingIndicator != null)
            loadingIndicator.dismiss();
    }
}
