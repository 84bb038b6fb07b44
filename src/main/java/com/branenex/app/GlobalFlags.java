/*
 * Holds one process-wide static boolean, false until some code sets it.
 */
package com.branenex.app;

class GlobalFlags {
    static boolean enabled;
}
