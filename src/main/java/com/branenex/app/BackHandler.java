/*
 * Fragments implement handleBack to act where a back press would otherwise close them.
 */
package com.branenex.app;

/**
 * A picker fragment that handles the back key itself, instead of being closed by its host
 * activity.
 */
interface BackHandler {
    void handleBack();
}
