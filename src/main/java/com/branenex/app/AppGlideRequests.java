/*
 * Narrows Glide's RequestManager so that every typed builder it hands out is an
 * ImageRequestBuilder, and so that stored request options are always GlideRequestOptions. as()
 * creates the builder directly. asBitmap, asDrawable and the load overloads call the superclass
 * and cast its result. Those casts depend on the superclass building its requests through the
 * overridden as().
 */
package com.branenex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

public class AppGlideRequests extends RequestManager {
    public AppGlideRequests(com.bumptech.glide.Glide glide,
                            com.bumptech.glide.manager.Lifecycle lifecycle,
                            RequestManagerTreeNode requestManagerTreeNode,
                            Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
        // Options that are already GlideRequestOptions are stored as given. Any other
        // RequestOptions are copied onto a fresh GlideRequestOptions through apply, so the stored
        // options keep the app subtype either way.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builds the request with this manager's Glide instance and context, and passes this as
        // the owning manager.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Uri uri) {
        return (ImageRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(File file) {
        return (ImageRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(Integer resourceId) {
        return (ImageRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public ImageRequestBuilder<Drawable> load(String string) {
        return (ImageRequestBuilder<Drawable>) super.load(string);
    }
}
