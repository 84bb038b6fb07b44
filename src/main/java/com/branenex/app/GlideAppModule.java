package com.branenex.app;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.j_2;

import i2.a_2;

import java.io.InputStream;

import com.branenex.app.StreamUrlLoaderFactory;
import y1.g_2;

/**
 * Glide module that adds a stream loader for y1.g_2 models.
 */
public final class GlideAppModule extends a_2 {

	@Override
	public void a(Context context, c_2 glide, j_2 registry) {
		super.a(context, glide, registry);
		// Registers StreamUrlLoaderFactory to turn y1.g_2 models into InputStreams.
		registry.r(g_2.class, InputStream.class, new StreamUrlLoaderFactory());
	}
}
