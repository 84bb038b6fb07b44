/*
 * Contract with a single method that asks an implementer to reload its data.
 */
package com.branenex.app;

public interface Refreshable {
    void refresh();
}
