/*
 * Downloads a file through the URL service, saves it to a local path and reports the outcome to a
 * subclass. The constructor itself starts the request, so creating an instance begins the
 * download. RequestTracker tracks the request until a response or failure arrives. A successful
 * body is written on a separate thread, and the result is posted back to the main thread as
 * onFileDownloaded or handleError. Server errors and failures call handleError directly.
 * Connection breaks of a few known kinds are retried by enqueuing a clone of the call.
 */
package com.branenex.app;

import android.os.Handler;
import android.os.Looper;

import com.branenex.model.ApiError;

import app.api.ApiErrorParser;
import app.api.BillDataProvider;
import app.api.FileUtils;
import app.api.RequestTracker;
import app.api.UrlService;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class FileDownloadCallback implements Callback<ResponseBody> {
    private final RequestTracker apiClient;
    private final String filePath;
    private final BillDataProvider loadingListener;
    /**
     * Counts retries already enqueued for this download; it carries across attempts because each
     * clone is enqueued with this same instance.
     */
    private int retryCount;

    FileDownloadCallback(String url, String filePath, RequestTracker apiClient, BillDataProvider loadingListener) {
        retryCount = 0;
        this.apiClient = apiClient;
        this.loadingListener = loadingListener;
        this.filePath = filePath;

        if (loadingListener != null) {
            loadingListener.showCurrentProgress();
        }
        UrlService urlService = apiClient.loadingDialog.createService(UrlService.class);
        Call<ResponseBody> fileCall = urlService.downloadFile(url);
        apiClient.track(fileCall);
        fileCall.enqueue(this);
    }

    /**
     * 10009 is the code subclasses receive for a local write failure, distinct from the 0 used for
     * unparsed server errors and network errors.
     */
    private void reportDownloadError(Exception ce) {
        handleError(10009, "Failed to download file. Error: " + ce.getMessage());
    }

    private void writeResponseToFile(Response<ResponseBody> response) {
        try {
            // Runs off the main thread; the early return after a failure keeps onFileDownloaded
            // from also being posted.
            FileUtils.saveToFile(filePath, response);
        } catch (Exception ce) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> reportDownloadError(ce));
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::onFileDownloaded);
    }

    protected abstract void onFileDownloaded();

    protected abstract void handleError(int code, String message);

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        apiClient.untrack(call);
        if (response.isSuccessful()) {
            // The body is written outside the callback thread. The loading indicator below is
            // dismissed as soon as this thread starts, before the file is written.
            Thread downloadThread = new Thread(() -> writeResponseToFile(response));
            downloadThread.start();
        } else {
            // If the error body cannot be parsed into ApiError, the caller still gets code 0 with
            // a generic message.
            try {
                ApiError error = ApiErrorParser.parseError(response, apiClient.retrofit);
                handleError(error.code, error.message);
            } catch (Exception ce) {
                handleError(0, "Unknown error while getting data");
            }
        }
        if (loadingListener != null) {
            this.loadingListener.dismiss();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        apiClient.untrack(call);
        // A cancelled call reports no error, but the loading indicator is still dismissed.
        if (!call.isCanceled()) {
            // A null message becomes an empty string so the checks below do not throw; it then
            // matches none of them, and the null message itself is passed to handleError.
            String errorStr = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
            // retry a broken connection at most twice
            if (retryCount < 2
                    &&
                    (errorStr.contains("unexpected end of stream") ||
                            errorStr.contains("unexpected status line") ||
                            errorStr.contains("\\n not found"))) {
                // A Retrofit call can run only once, so the retry enqueues a clone, tracked like
                // the first call.
                Call<ResponseBody> call1 = call.clone();
                apiClient.track(call1);
                retryCount++;
                call1.enqueue(this);
            } else {
                handleError(0, t.getMessage());
            }
        }
        if (loadingListener != null) {
            loadingListener.dismiss();
        }
    }
}
