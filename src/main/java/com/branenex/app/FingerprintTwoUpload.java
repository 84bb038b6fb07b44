/*
 * Second link of the fingerprint upload chain. After print1.bmp reaches the file cache, it uploads
 * the second capture as print2.bmp to the same cache id and hands off to StaffSaveAfterUpload.
 * When no second finger was captured, it saves the staff straight away with the cache id.
 */
package com.branenex.app;

import com.branenex.model.FileInfo;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.FileUtils;
import app.api.RequestTracker;

import okhttp3.MultipartBody;

import retrofit2.Call;

class FingerprintTwoUpload extends ApiCallback<FileInfo> {
    final FingerprintOneUpload oneUpload;
    /**
     * Cache id returned by createFileCache; both images go to it, and it is the fingerprint id
     * later passed to saveStaff.
     */
    final Long fingerprintId;

    FingerprintTwoUpload(FingerprintOneUpload oneUpload, Call<FileInfo> call, RequestTracker tracker, BillDataProvider dataProvider, Long fingerprintId) {
        super(call, tracker, dataProvider);
        this.oneUpload = oneUpload;
        this.fingerprintId = fingerprintId;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        oneUpload.staffActivity.errorHandler.showError("Failed to upload fingerprints " + errorMessage);
    }

    @Override
    public void onSuccess(FileInfo response) {
        // A single captured finger is enough: a null second slot skips the second upload.
        if (oneUpload.staffActivity.fingerprintTwoData != null) {
            MultipartBody.Part partBuilder = FileUtils.bytesPart("print2.bmp", oneUpload.staffActivity.fingerprintTwoData.getImage(), "image/bmp");
            Call<FileInfo> call = oneUpload.fileCacheService.uploadAttachment(fingerprintId, partBuilder);
            new StaffSaveAfterUpload(this, call, oneUpload.staffActivity.initState(), oneUpload.staffActivity);
        } else {
            oneUpload.staffActivity.saveStaff(fingerprintId, oneUpload.finishAfterSave);
        }
    }
}
