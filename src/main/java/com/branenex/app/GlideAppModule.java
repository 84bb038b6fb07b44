package com.branenex.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import com.branenex.app.StreamUrlLoader.StreamUrlLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;

/**
 * Glide module that adds a stream loader for GlideUrl models.
 */
public final class GlideAppModule extends AppGlideModule {

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		super.registerComponents(context, glide, registry);
		// Registers StreamUrlLoaderFactory to turn GlideUrl models into InputStreams.
		registry.replace(GlideUrl.class, InputStream.class, new StreamUrlLoaderFactory());
	}
}
