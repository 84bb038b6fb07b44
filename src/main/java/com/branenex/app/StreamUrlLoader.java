/*
 * Glide model loader that fetches each GlideUrl as an InputStream through OkHttpStreamFetcher,
 * using the URL itself as the cache key. Glide obtains instances only through the nested factory,
 * because the constructor is private.
 */
package com.branenex.app;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

class StreamUrlLoader implements ModelLoader<GlideUrl,InputStream> {

    static class StreamUrlLoaderFactory implements ModelLoaderFactory<GlideUrl,InputStream> {
        @Override
        public ModelLoader<GlideUrl,InputStream> build(MultiModelLoaderFactory unused) {
            return new StreamUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }

    private StreamUrlLoader() {
    }

    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        return new LoadData<>(model,new OkHttpStreamFetcher(model));
    }

    @Override
    public boolean handles(GlideUrl model) {
        // Accepts every URL, so once registered this loader is offered every GlideUrl model.
        return true;
    }
}
