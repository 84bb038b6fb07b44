/*
 * Receives the server's answer to adding or editing a flat attribute, while the ApiCallback
 * superclass runs the supplied call. On success the full attribute list is reloaded rather than
 * patched with the returned attribute. The toast text follows the isEdit flag of the outer
 * callback, and errors go to the activity's error handler.
 */
package com.branenex.app;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.branenex.model.ItemAttribute;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import retrofit2.Call;

class AttributeUpdateCallback extends ApiCallback<ItemAttribute> {
    final AttributeCallback outer;

    AttributeUpdateCallback(AttributeCallback outer,
                            Call<ItemAttribute> call,
                            RequestTracker tracker,
                            BillDataProvider provider) {
        super(call, tracker, provider);
        this.outer = outer;
    }

    @Override
    public void onSuccess(@NonNull ItemAttribute attribute) {
        outer.activity.loadAttributes();
        if (outer.isEdit)
            Toast.makeText(outer.activity, "Attribute Updated", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(outer.activity, "Attribute Added", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int errorCode, @NonNull String errorMessage) {
        outer.activity.errorHandler.showError(errorMessage);
    }
}
