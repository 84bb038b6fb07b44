/*
 * Shows the progress of one DownloadManager download, picked by its id, and then offers to open or
 * share the downloaded file. onResume registers a completion receiver and at once queries the
 * current status. The receiver and that query both go through checkDownloadStatus, which
 * unregisters the receiver when the download succeeds or fails and then updates the views. The
 * view and share buttons resolve the file's local URI and media type on first use. They turn a
 * file: URI into a FileProvider content URI before handing it to another app.
 */
package com.branenex.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import app.api.AppConfig;

import java.io.File;

public class DownloaderDialog extends DialogFragment {
    private String fileName;
    private String mediaType;
    /**
     * Read from the arguments in onCreateDialog and compared with each completion broadcast's
     * extra, so only this download's events change the dialog.
     */
    private long downloadId;
    private BroadcastReceiver receiver;
    /**
     * Guards unregisterReceiver2, because the receiver may already be gone after a terminal status
     * and before onPause.
     */
    private boolean receiverRegistered;
    /**
     * Stays null until resolveLocalUri sees a successful download with a local URI, and after that
     * it is reused without another query.
     */
    private Uri localUri;
    private View viewFileButton;
    private View shareFileButton;
    private ProgressBar progressBar;
    private TextView statusText;
    private View failedView;

    /**
     * Reads the single row for downloadId. Only the SUCCESSFUL and FAILED statuses change
     * anything, so pending, running and paused downloads leave the indeterminate progress as it
     * is.
     */
    private void checkDownloadStatus(DownloadManager downloadManager) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An empty cursor, for a download no longer known to DownloadManager, leaves the dialog
        // unchanged, but the cursor is still closed below.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                // Stops listening first, because after a terminal status no further broadcast for
                // this id matters.
                unregisterReceiver2();
                showCompleted();
            } else if (DownloadManager.STATUS_FAILED == status) {
                unregisterReceiver2();
                failedView.setVisibility(View.VISIBLE);
                statusText.setText("Failed: " + fileName);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
            }
        }
        cursor.close();
    }

    /**
     * The id and name go into the fragment arguments rather than fields, so they survive the
     * framework recreating the fragment and are read back in onCreateDialog.
     */
    public static DownloaderDialog newInstance(long downloadId, String fileName) {
        DownloaderDialog dialog = new DownloaderDialog();
        Bundle args = new Bundle();
        args.putLong("downloadId", downloadId);
        args.putString("fileName", fileName);
        dialog.setArguments(args);
        return dialog;
    }

    private void openFile(Uri uri, String mimeType) {
        if (uri == null) return;
        // Another app cannot be given a raw file: URI, so it is mapped through the app's
        // FileProvider authority to a content URI.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            uri = FileProvider.getUriForFile(getActivity(), AppConfig.fileProviderAuthority, file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI without holding
        // storage permission itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.open_file));
        try {
            getActivity().startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No application found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing the flag makes later calls do nothing. Unregistering the same receiver twice would
     * throw.
     */
    private void unregisterReceiver2() {
        if (getActivity() != null && receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Does nothing once localUri is set. Otherwise it fills localUri and mediaType together, so
     * the two always describe the same finished file.
     */
    private void resolveLocalUri(DownloadManager downloadManager) {
        if (localUri == null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String localUriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                final String mType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                // A row that is not yet successful, or has no local URI, leaves both fields unset,
                // and the buttons that called this then do nothing.
                if (DownloadManager.STATUS_SUCCESSFUL == status && localUriStr != null) {
                    localUri = Uri.parse(localUriStr);
                    mediaType = mType;
                }
            }
            cursor.close();
        }
    }

    private void showCompleted() {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progressBar.getMax());
        statusText.setText("Downloaded: " + fileName);
        viewFileButton.setVisibility(View.VISIBLE);
        shareFileButton.setVisibility(View.VISIBLE);
    }

    private void shareFile(DownloadManager downloadManager) {
        resolveLocalUri(downloadManager);
        if (localUri != null) {
            // localUri is overwritten with the content URI, so later shares and views reuse it
            // directly and skip both the query and this conversion.
            if ("file".equals(localUri.getScheme())) {
                File file = new File(localUri.getPath());
                localUri = FileProvider.getUriForFile(getActivity(), AppConfig.fileProviderAuthority, file);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, localUri);
            intent.setType(mediaType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Share " + fileName);
            try {
                getActivity().startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                //couldn't be found.
            }
        }
    }

    /**
     * openFile does the file: to content: mapping on its own copy of the URI, so localUri keeps
     * its original scheme here.
     */
    private void viewFile(DownloadManager downloadManager) {
        resolveLocalUri(downloadManager);
        if (localUri != null) {
            openFile(localUri, mediaType);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        fileName = args.getString("fileName");
        downloadId = args.getLong("downloadId");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_file_download, null, false);
        onViewCreated(view, null);
        builder.setView(view);
        builder.setCancelable(true);
        statusText = view.findViewById(R.id.fileName);
        viewFileButton = view.findViewById(R.id.viewFile);
        shareFileButton = view.findViewById(R.id.shareFile);
        failedView = view.findViewById(R.id.downloadFailed);
        progressBar = view.findViewById(R.id.progressBar);
        statusText.setText("Downloading: " + fileName);
        AlertDialog dialog = builder.create();
        // Made final so the receiver and both button listeners can share one DownloadManager
        // reference.
        final DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                Bundle bundle = intent.getExtras();
                // Completion broadcasts arrive for every download in the system, so any broadcast
                // whose download id is not this dialog's is ignored.
                if (bundle == null || bundle.getLong(DownloadManager.EXTRA_DOWNLOAD_ID) != downloadId)
                    return;
                checkDownloadStatus(downloadManager);
            }
        };
        viewFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFile(downloadManager);
            }
        });
        shareFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(downloadManager);
            }
        });
        return dialog;
    }

    @Override
    public void onPause() {
        // Unregistering here matches the registration in onResume, so the receiver lives only
        // while the fragment is resumed.
        unregisterReceiver2();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the status query closes the gap in between: a download that finished
        // while the dialog was paused is caught by the query, and one that finishes after the
        // query is caught by the receiver.
        getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        receiverRegistered = true;
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        checkDownloadStatus(downloadManager);
    }

}
