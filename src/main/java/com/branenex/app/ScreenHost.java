/*
 * Callbacks a screen calls on its host to advance, refresh or show a message.
 */
package com.branenex.app;

interface ScreenHost {
    void openNextScreen();

    void refresh();

    void showMessage(String message);
}
