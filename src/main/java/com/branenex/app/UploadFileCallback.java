/*
 * Finishes the last upload step of sending a file: when the content has reached the file cache
 * entry, it closes the stream and posts the chat message with that entry's id; on failure it
 * closes the stream and restores the fragment's send controls.
 */
package com.branenex.app;

import android.view.View;

import com.branenex.model.FileInfo;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;

class UploadFileCallback extends ApiCallback<FileInfo> {

    final UploadFileTask uploadTask;
    final InputStream stream;
    final Long fileId;

    UploadFileCallback(UploadFileTask task, Call<FileInfo> call, RequestTracker callback, BillDataProvider dataProvider, InputStream stream, Long fileId) {
        super(call, callback, dataProvider);

        this.uploadTask = task;
        this.stream = stream;
        this.fileId = fileId;
    }

    @Override
    public void onSuccess(FileInfo fileInfo) {
        try {
            stream.close();
        } catch (IOException e) {
            // ignore
        }

        uploadTask.fragment.postMessage(uploadTask.message, fileId);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        try {
            stream.close();
        } catch (IOException e) {
            // ignore
        }

        // Error code 10009 leaves the controls disabled and shows nothing; every other code
        // re-enables them and reports the error.
        if (errorCode != 10009) {
            uploadTask.fragment.sendButton.setEnabled(true);
            uploadTask.fragment.attachButton.setEnabled(true);
            uploadTask.fragment.progressBar.setVisibility(View.INVISIBLE);
            uploadTask.fragment.listener.showMessage(errorMessage);
        }
    }
}
