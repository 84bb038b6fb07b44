/*
 * Handles the result of deleting one flat attribute. The ApiTask superclass sends the request for
 * the given URL. On success the activity's whole attribute list is reloaded and a short toast is
 * shown. Any error message goes to the activity's error handler.
 */
package com.branenex.app;

import android.widget.Toast;

import androidx.annotation.NonNull;

import app.api.BillDataProvider;
import app.api.RequestTracker;

class AttributeDeleteCallback extends ApiTask {
    final AttributeCallback outer;

    AttributeDeleteCallback(AttributeCallback outer,
                            String url,
                            RequestTracker tracker,
                            BillDataProvider provider) {
        super(url, tracker, provider);
        this.outer = outer;
    }

    @Override
    protected void onSuccess() {
        outer.activity.loadAttributes();
        Toast.makeText(outer.activity, "Attribute Removed", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onError(int errorCode, @NonNull String errorMessage) {
        outer.activity.errorHandler.showError(errorMessage);
    }
}
