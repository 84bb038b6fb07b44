package com.branenex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.l_2;

import h2.q_2;

import java.io.File;

/**
 * Request manager that returns ImageRequestBuilder for every load, so callers get the app's typed
 * builder.
 */
public class AppGlideRequests extends l_2 {
    public AppGlideRequests(com.bumptech.glide.c_2 glide,
                            h2.l_2 lifecycle,
                            q_2 requestManagerTreeNode,
                            Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    protected void B(k2.h_2 options) {
        // Options are always stored as GlideRequestOptions. Other option objects are first copied
        // into a new instance.
        if (options instanceof GlideRequestOptions) {
            super.B(options);
        } else {
            super.B(new GlideRequestOptions().a(options));
        }
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> b(Class<ResourceType> resourceClass) {
        // Every typed load below builds through this factory, which makes their casts hold.
        return new ImageRequestBuilder<>(n, this, resourceClass, o);
    }

    @Override
    public ImageRequestBuilder<Bitmap> g() {
        return (ImageRequestBuilder<Bitmap>) super.g();
    }

    @Override
    public ImageRequestBuilder<Drawable> n() {
        return (ImageRequestBuilder<Drawable>) super.n();
    }

    @Override
    public ImageRequestBuilder<Drawable> t(Uri uri) {
        return (ImageRequestBuilder<Drawable>) super.t(uri);
    }

    @Override
    public ImageRequestBuilder<Drawable> u(File file) {
        return (ImageRequestBuilder<Drawable>) super.u(file);
    }

    public ImageRequestBuilder<Drawable> loadResource(Integer resourceId) {
        return (ImageRequestBuilder<Drawable>) super.v(resourceId);
    }

    @Override
    public ImageRequestBuilder<Drawable> w(String string) {
        return (ImageRequestBuilder<Drawable>) super.w(string);
    }
}
