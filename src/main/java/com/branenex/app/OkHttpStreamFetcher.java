/*
 * Glide DataFetcher that loads image bytes through the OkHttp client held by ApiSession. loadData
 * copies the Glide URL and its headers into a request and enqueues it. Success hands Glide a
 * length-checked stream over the response body, and every failure goes to onLoadFailed. cancel
 * stops the pending call, and cleanup closes the stream and the body once Glide is done.
 */
package com.branenex.app;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import app.api.ApiSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class OkHttpStreamFetcher implements DataFetcher<InputStream> {
    private final GlideUrl glideUrl;
    /**
     * Volatile because it is written in loadData and read by cancel, which may run on another
     * thread.
     */
    private volatile Call call;
    InputStream stream;
     ResponseBody response;

    OkHttpStreamFetcher(GlideUrl url) {
        this.glideUrl = url;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public void cleanup() {
        // An error while closing the stream is ignored, so the response body below is still
        // closed.
        try {
            if (this.stream != null) {
                this.stream.close();
            }
        } catch (IOException ignored) {
        }

        if (this.response != null) {
            this.response.close();
        }
    }

    /**
     * Before loadData has run, call is null and cancel does nothing.
     */
    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        Request.Builder builder = new Request.Builder().url(this.glideUrl.toStringUrl());
        for(Map.Entry<String, String> entry : this.glideUrl.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        Request request = builder.build();
        call = ApiSession.getInstance().getHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response httpResponse) {
                // Body is kept in a field so cleanup can close it after Glide finishes, even on the
                // error path.
                response = httpResponse.body();
                if (httpResponse.isSuccessful()) {
                    if (response == null) {
                        callback.onLoadFailed(new HttpException("No Data Found", httpResponse.code()));
                    } else {
                        // OkHttp reports -1 here when the length is unknown.
                        long contentLength = response.contentLength();
                        stream = ContentLengthInputStream.obtain(response.byteStream(), contentLength);
                        callback.onDataReady(stream);
                    }
                } else {
                    // A non-2xx reply reports the HTTP message and code. The body stays in the
                    // field so cleanup can still close it.
                    callback.onLoadFailed(new HttpException(httpResponse.message(), httpResponse.code()));
                }
            }

            @Override
            public void onFailure(Call call, IOException t) {
                // Network errors land here, and so does a call stopped by cancel.
                callback.onLoadFailed(t);
            }
        });
    }
}
