/*
 * Supplies the fixed server base URL that API sessions are initialized with.
 */
package com.branenex.app;

class ApiConfig {
    static String getBaseUrl() {
        return "https://api.service.example:443/AppServer";
    }
}
