/*
 * Each Glide hook forwards to one GlideAppModule created with this object, so options, component
 * registration and manifest parsing are all decided by that module. The remaining hooks exclude no
 * module classes and supply the request manager factory.
 */
package com.bumptech.glide;

import android.content.Context;

import com.branenex.app.AppGlideRequests;
import com.branenex.app.GlideAppModule;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * Registers the app's GlideAppModule with Glide, which looks this class up by name, and has Glide
 * build AppGlideRequests as its request managers, the type RequestManagers casts to.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideAppModule appGlideModule = new GlideAppModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no library module classes are skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fits the factory's parameters, so every request manager Glide
        // builds is an AppGlideRequests.
        return AppGlideRequests::new;
    }
}
