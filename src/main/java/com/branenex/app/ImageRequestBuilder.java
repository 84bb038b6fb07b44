/*
 * Narrows Glide's RequestBuilder so that chained calls keep returning ImageRequestBuilder instead
 * of the base type. Each override only calls the base method and casts its result; loading,
 * caching, transformations and listeners are all handled by Glide. The casts hold because the base
 * methods return this builder or a copy of it, and a copy keeps the same runtime class.
 */
package com.branenex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * TranscodeType is the resource type handed to the target, such as a Drawable or Bitmap.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

	/**
	 * Package-private, so only code in this package creates one; the arguments pass straight to
	 * Glide.
	 */
	ImageRequestBuilder(@NonNull Glide glide, RequestManager requestManager,
			    @NonNull Class<TranscodeType> transcodeClass,
			    @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * Adds to any listeners already set, unlike listener, which replaces them.
	 */
	@Override
	@NonNull
	public ImageRequestBuilder<TranscodeType> addListener(
			@Nullable RequestListener<TranscodeType> listener) {
		return (ImageRequestBuilder<TranscodeType>) super.addListener(listener);
	}

	/**
	 * Merges the given options into this request's options.
	 */
	@Override
	@NonNull
	@SuppressWarnings("unchecked")
	@CheckResult
	public ImageRequestBuilder<TranscodeType> apply(
			@NonNull BaseRequestOptions<?> requestOptions) {
		return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> centerInside() {
		return (ImageRequestBuilder<TranscodeType>) super.centerInside();
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> circleCrop() {
		return (ImageRequestBuilder<TranscodeType>) super.circleCrop();
	}

	/**
	 * Gives a separate copy, so one configured request can be branched without changing the
	 * original.
	 */
	@SuppressWarnings("CheckResult")
	@NonNull
	@Override
	public ImageRequestBuilder<TranscodeType> clone() {
		return (ImageRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	@NonNull
	@SuppressWarnings("unchecked")
	@CheckResult
	public ImageRequestBuilder<TranscodeType> decode(
			@NonNull Class<?> resourceClass) {
		return (ImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@Override
	@NonNull
	@SuppressWarnings("unchecked")
	@CheckResult
	public ImageRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
		return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@Override
	@NonNull
	@SuppressWarnings("unchecked")
	@CheckResult
	public ImageRequestBuilder<TranscodeType> downsample(
			@NonNull DownsampleStrategy transition) {
		return (ImageRequestBuilder<TranscodeType>) super.downsample(transition);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> fitCenter() {
		return (ImageRequestBuilder<TranscodeType>) super.fitCenter();
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
		return (ImageRequestBuilder<TranscodeType>) super.listener(listener);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
		return (ImageRequestBuilder<TranscodeType>) super.load(uri);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> load(@Nullable File file) {
		return (ImageRequestBuilder<TranscodeType>) super.load(file);
	}

	@NonNull
	@CheckResult
	@Override
	public ImageRequestBuilder<TranscodeType> load(@DrawableRes @RawRes Integer resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.load(resourceId);
	}

	/**
	 * Catch-all model overload; the Uri, File, resource id and String overloads only give narrower
	 * argument types.
	 */
	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> load(@Nullable Object model) {
		return (ImageRequestBuilder<TranscodeType>) super.load(model);
	}

	@NonNull
	@CheckResult
	@Override
	public ImageRequestBuilder<TranscodeType> load(@Nullable String string) {
		return (ImageRequestBuilder<TranscodeType>) super.load(string);
	}

	@Override
	@NonNull
	public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
		return (ImageRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> optionalCircleCrop() {
		return (ImageRequestBuilder<TranscodeType>) super.optionalCircleCrop();
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
		return (ImageRequestBuilder<TranscodeType>) super.optionalFitCenter();
	}

	/**
	 * Asks for a square target of the given size in pixels.
	 */
	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> override(int size) {
		return (ImageRequestBuilder<TranscodeType>) super.override(size);
	}

	@SuppressWarnings("unchecked")
	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> override(int width, int height) {
		return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@NonNull
	@Override
	public ImageRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.placeholder(resourceId);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
		return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@SuppressWarnings("unchecked")
	@NonNull
	@Override
	@CheckResult
	public <Y> ImageRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
		return (ImageRequestBuilder<TranscodeType>) super.set(option, value);
	}

	@Override
	@NonNull
	@CheckResult
	public ImageRequestBuilder<TranscodeType> signature(@NonNull Key key) {
		return (ImageRequestBuilder<TranscodeType>) super.signature(key);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
		// Loads at the given fraction of the target's size.
		return (ImageRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
		return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
		// Accepts only Bitmap transformations.
		return (ImageRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@NonNull
	@Override
	@CheckResult
	public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean isRequired) {
		return (ImageRequestBuilder<TranscodeType>) super.useAnimationPool(isRequired);
	}
}
