/*
 * Runs after the server has created a file cache entry for an outgoing attachment: it opens the
 * picked content, works out its MIME type and uploads it as a multipart part, handing off to
 * UploadFileCallback. Any failure here restores the fragment's send controls and shows a message.
 */
package com.branenex.app;

import android.content.ContentResolver;
import android.view.View;

import com.branenex.model.ChatMessage;
import com.branenex.model.FileInfo;

import app.api.BillDataProvider;
import app.api.ApiCallback;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.RequestTracker;

import java.io.FileNotFoundException;
import java.io.InputStream;

import okhttp3.MultipartBody;

import retrofit2.Call;

class UploadFileTask extends ApiCallback<Long> {

    final ChatMessage message;
    final ChatFragment fragment;

    UploadFileTask(final ChatFragment fragment, Call<Long> call, RequestTracker callback, BillDataProvider dataProvider, ChatMessage message) {
        super(call, callback, dataProvider);

        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void onSuccess(Long attachmentId) {

        ContentResolver mResolver = fragment.getActivity().getContentResolver();
        String mime;
        InputStream stream;

        try {
            mime = mResolver.getType(fragment.attachmentUri);
            stream = mResolver.openInputStream(fragment.attachmentUri);
        } catch (FileNotFoundException e) {
            onError(0, "Cannot read the file");
            return;
        }

        // A missing resolver type is tolerated only for file URIs, whose type is guessed from the
        // path; other schemes stop with an error.
        if (mime == null) {

            String scheme = fragment.attachmentUri.getScheme();
            if (scheme != null && scheme.equalsIgnoreCase("file"))
                mime = fragment.getRequestHelper().resolveContentType(fragment.attachmentUri.getPath());
            else {
                onError(0, "Cannot get the file type");
                return;
            }
        }

        if (stream == null) {
            onError(0, "Cannot open the file");
            return;
        }

        // The part carries attachmentName from showAttachmentPreview, and the stream stays open
        // until UploadFileCallback closes it.
        MultipartBody.Part filePart = FileUtils.streamPart(fragment.attachmentName, stream, mime);
        Call<FileInfo> call = fragment.getClientHolder().retrofit.create(FileCacheService.class).uploadAttachment(attachmentId, filePart);
        // attachmentId is passed on as the id postMessage attaches to the chat message.
        new UploadFileCallback(this, call, fragment.getClientHolder(), null, stream, attachmentId);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        fragment.sendButton.setEnabled(true);
        fragment.attachButton.setEnabled(true);
        fragment.progressBar.setVisibility(View.INVISIBLE);
        fragment.listener.showMessage(errorMessage);
    }
}
