/*
 * Handles the reply to the file-cache request started in StaffActivity.submitForm. The returned id
 * is where the first fingerprint image goes, uploaded as print1.bmp. FingerprintTwoUpload receives
 * that upload's outcome, together with this object and the id. An error here only shows the
 * message.
 */
package com.branenex.app;

import com.branenex.model.FileInfo;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.RequestTracker;

import okhttp3.MultipartBody;

import retrofit2.Call;

class FingerprintOneUpload extends ApiCallback<Long> {
    final StaffActivity staffActivity;
    final FileCacheService fileCacheService;
    final boolean finishAfterSave;

    FingerprintOneUpload(StaffActivity staffActivity, Call<Long> call, RequestTracker tracker, BillDataProvider dataProvider, FileCacheService fileCacheService, boolean finishAfterSave) {
        super(call, tracker, dataProvider);
        this.staffActivity = staffActivity;
        this.fileCacheService = fileCacheService;
        this.finishAfterSave = finishAfterSave;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        staffActivity.errorHandler.showError(errorMessage);
    }

    @Override
    public void onSuccess(Long response) {
        // fingerprintOneData is non-null here because submitForm starts this chain only after a
        // first finger was captured.
        MultipartBody.Part partBuilder = FileUtils.bytesPart("print1.bmp", staffActivity.fingerprintOneData.getImage(), "image/bmp");
        Call<FileInfo> call = fileCacheService.uploadAttachment(response, partBuilder);
        new FingerprintTwoUpload(this, call, staffActivity.initState(), staffActivity, response);
    }
}
