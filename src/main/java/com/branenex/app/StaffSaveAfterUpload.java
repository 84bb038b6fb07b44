/*
 * Last link of the fingerprint upload chain. Once print2.bmp is uploaded, it saves the staff with
 * the file cache id and the finishAfterSave flag carried by the earlier links, reaching them
 * through twoUpload.oneUpload. A failed upload shows an error, and no save happens.
 */
package com.branenex.app;

import com.branenex.model.FileInfo;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import retrofit2.Call;

class StaffSaveAfterUpload extends ApiCallback<FileInfo> {
    final FingerprintTwoUpload twoUpload;

    StaffSaveAfterUpload(FingerprintTwoUpload twoUpload, Call<FileInfo> call, RequestTracker tracker, BillDataProvider dataProvider) {
        super(call, tracker, dataProvider);
        this.twoUpload = twoUpload;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        twoUpload.oneUpload.staffActivity.errorHandler.showError("Failed to upload fingerprints " + errorMessage);
    }

    @Override
    public void onSuccess(FileInfo response) {
        twoUpload.oneUpload.staffActivity.saveStaff(twoUpload.fingerprintId, twoUpload.oneUpload.finishAfterSave);
    }
}
