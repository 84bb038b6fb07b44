package com.branenex.app;

import com.bumptech.glide.load.data.d_2;

import api.RestClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import o2.c_2;

import okhttp3.d0_2;
import okhttp3.e_2;
import okhttp3.f0_2;
import okhttp3.f_2;
import okhttp3.g0_2;

import s1.b_2;

import y1.g_2;

/**
 * Glide data fetcher that loads an image URL through the shared HTTP client, so image requests
 * reuse its configuration.
 */
class OkHttpStreamFetcher implements d_2<InputStream> {
    private final g_2 glideUrl;
    /**
     * Volatile because cancel may run on a different thread from the one that starts the call.
     */
    private volatile e_2 call;
    InputStream stream;
    g0_2 response;

    OkHttpStreamFetcher(g_2 url) {
        this.glideUrl = url;
    }

    @Override
    public Class<InputStream> a() {
        return InputStream.class;
    }

    @Override
    public void b() {
        // Stream is closed before the response body; an IOException while closing is ignored so
        // cleanup still reaches the response.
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

    @Override
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public com.bumptech.glide.load.a_2 e() {
        return com.bumptech.glide.load.a_2.REMOTE;
    }

    @Override
    public void f(com.bumptech.glide.h_2 priority, d_2.a_2<? super InputStream> callback) {
        d0_2.a_2 builder = new d0_2.a_2().h(this.glideUrl.h());
        // Every header on the Glide URL is copied onto the request.
        for(Map.Entry<String, String> entry : this.glideUrl.e().entrySet()) {
            builder.a(entry.getKey(), entry.getValue());
        }
        d0_2 request = builder.b();
        call = RestClient.getInstance().getHttpClient().a(request);
        call.w(new f_2() {
            @Override
            public void a(e_2 call, f0_2 httpResponse) {
                // Body is kept in a field so b can close it after Glide finishes, even on the
                // error path.
                response = httpResponse.b();
                // A successful status with no body is still reported as a failure with the HTTP
                // code.
                if (httpResponse.P()) {
                    if (response == null) {
                        callback.c(new b_2("No Data Found", httpResponse.n()));
                    } else {
                        long contentLength = response.j();
                        // Stream is wrapped with the declared content length, which the wrapper
                        // can check against the bytes actually read.
                        stream = c_2.c(response.b(), contentLength);
                        callback.d(stream);
                    }
                } else {
                    callback.c(new b_2(httpResponse.X(), httpResponse.n()));
                }
            }

            @Override
            public void b(e_2 call, IOException t) {
                callback.c(t);
            }
        });
    }
}
