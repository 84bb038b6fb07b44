/*
 * Runs a society data import as a sequence of steps in one fragment container: pick a file, upload
 * it, show any errors, review the parsed data, then confirm. The upload sends the chosen content
 * URI's stream to the server and stores the returned SocietyImportData in importData. The
 * fragments read it back through getSocietyImportData. The Next and Previous callbacks from the
 * three fragments move between steps by replacing the container's content. The final confirm sends
 * importData back and closes the activity. A template download and the file picker each check a
 * storage permission first and resume from onRequestPermissionsResult once it is granted.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.branenex.model.ResourceState;
import com.branenex.model.SocietyImportData;

import app.api.FilePicker;
import app.api.PendingUpload;
import app.api.RequestCodes;
import app.callback.SocietyImportUploadTask;
import app.callback.TaskCallback;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class ImportSocietyActivity extends BaseActivity implements ImportInputFragment.ImportInputListener, ReviewSocietyImportDataFragment.OnFragmentInteractionListener, ImportErrorsFragment.ImportErrorsListener {

    /**
     * Set only by the upload task's success callback and null until then. The review fragment
     * reads it, as do onPreviousClicked2 and onNextClicked2.
     */
    private SocietyImportData importData;
    private ReviewSocietyImportDataFragment confirmFragment;
    private ImportInputFragment fileFragment;
    private ImportErrorsFragment errorsFragment;
    private ErrorHandler errorReporter;
    /**
     * Replaced each time the picker returns a URI; uploadImportFile reads its URI, name and
     * content type.
     */
    private PendingUpload selectedFile;
    /**
     * Read from the launching intent, 0 if the extra is absent; it goes into the template URL and
     * both server calls.
     */
    private long societyId;

    /**
     * Each step fragment is created once and cached, so moving back to a step shows the same
     * instance rather than a new one.
     */
    private ImportErrorsFragment getErrorsFragment() {
        if(errorsFragment == null) {
            errorsFragment = ImportErrorsFragment.newInstance();
        }
        return errorsFragment;
    }

    private ImportInputFragment getFileFragment() {
        if(fileFragment == null) {
            fileFragment = ImportInputFragment.newInstance();
        }
        return fileFragment;
    }

    @Override
    public void showError(String s) {
        errorReporter.showError(s);
    }

    @Override
    public void onUploadRequested() {
        uploadImportFile();
    }

    @Override
    public void onPreviousClicked() {
        showFileFragment();
    }

    private void startTemplateDownload() {
        errorReporter.dismissSnackbar();
        // The current epoch milliseconds keep repeated downloads from colliding on one file name.
        String fileName = "SocietyImport" + new Date().getTime() + ".xlsx";
        // For society id 42 this gives /rest/societies/42/import.
        String urlPath = "/rest/societies/" + this.societyId + "/import";
        DialogUtils.downloadFile(this, initState(), errorReporter, urlPath, fileName, "Society Import Data Template");
    }

    /**
     * A FileNotFoundException and a null stream both end here with the same message, before any
     * task is created. On success the task's result is stored, and the next step depends on its
     * errors list: a non-empty list shows the errors step, and a null or empty list goes straight
     * to review.
     */
    private void uploadImportFile() {
        errorReporter.dismissSnackbar();
        ContentResolver contentResolver = getActivity().getContentResolver();
        InputStream fs;
        try {
            fs = contentResolver.openInputStream(this.selectedFile.getFileToUpload());
        } catch (FileNotFoundException e) {
            errorReporter.showError("Cannot read the file: " + this.selectedFile.fileName);
            return;
        }
        if(fs == null) {
            errorReporter.showError("Cannot read the file: " + this.selectedFile.fileName);
            return;
        }
        new SocietyImportUploadTask(getSessionId(), this.societyId, this.selectedFile.fileName,
                this.selectedFile.contentType, fs, 91, this, new TaskCallback<SocietyImportData>() {
            @Override
            protected void onWarn(int code, String message) {
                errorReporter.showError(message);
            }

            @Override
            protected void onSuccess(SocietyImportData resource) {
                importData = resource;
                List<String> warnings = resource.errors;
                if(warnings != null && !warnings.isEmpty()) {
                    showErrorsFragment();
                }
                else {
                    showConfirmFragment();
                }
            }
        }).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_society);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.errorReporter = new ErrorHandler(this);
        Intent intent = this.getIntent();
        // A missing extra yields 0, which is then used as the society id.
        this.societyId = intent.getLongExtra("societyId", 0);
        // The file step is always the first one shown; this also creates fileFragment, which
        // onDeferredActivityResult later uses directly.
        showFileFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 8: write access for the template download, 7: read access for the file picker
        if(requestCode == 8) {
            // The download starts only if onDownloadLinkClick set the flag, and the flag is
            // cleared first so a later grant does not start it again.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingTemplateDownload) {
                pendingTemplateDownload = false;
                startTemplateDownload();
            }
        }
        else if(requestCode == 7) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-enters onBrowseClick, which now passes its permission check and opens the
                // picker.
                onBrowseClick();
            }
        }
    }

    @Override
    public SocietyImportData getSocietyImportData() {
        return this.importData;
    }

    private void showConfirmFragment() {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The transaction is never added to the back stack, so steps change only through the
        // fragment callbacks, not the system back button.
        ft.replace(R.id.fragmentHost, getConfirmFragment()).commit();
    }

    private ReviewSocietyImportDataFragment getConfirmFragment() {
        if(this.confirmFragment == null) {
            this.confirmFragment =  ReviewSocietyImportDataFragment.newInstance();
        }
        return this.confirmFragment;
    }

    private void showErrorsFragment() {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragmentHost, getErrorsFragment()).commit();
    }

    private void showFileFragment() {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragmentHost, getFileFragment()).commit();
    }

    @Override
    public void onBrowseClick() {
        // Without read permission, a request is made and the method returns; the grant path in
        // onRequestPermissionsResult calls it again.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
            return;
        }

        try {
            FilePicker.startFilePicker(this, false);
        }
        catch (ActivityNotFoundException e) {
            errorReporter.showError("No file explorer found");
        }
    }

    @Override
    public void onNextClicked() {
        showConfirmFragment();
    }

    @Override
    public void onDownloadLinkClick() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            // Remembers that a download was asked for, so the permission result knows to start it.
            pendingTemplateDownload = true;
            return;
        }
        startTemplateDownload();
    }

    private boolean pendingTemplateDownload;

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with any other request code, or with no data intent, are ignored. If several
        // URIs come back, each overwrites selectedFile, so the last one readable is what gets
        // uploaded.
        if(requestCode == 9 && intent != null) {
            List<Uri> uriList = FilePicker.getUrisFromIntent(intent);
            final ContentResolver contentResolver = getActivity().getContentResolver();
            for(Uri uri : uriList) {
                Cursor returnCursor = contentResolver.query(uri, null, null, null, null);
                if(returnCursor == null) {
                    errorReporter.showError("Cannot get file details");
                    continue;
                }
                PendingUpload pendingUpload = new PendingUpload();
                // The display name is read from the first row of the URI's metadata query; the
                // cursor is closed before the content type is looked up.
                returnCursor.moveToFirst();
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                pendingUpload.fileName = returnCursor.getString(nameIndex);
                returnCursor.close();
                pendingUpload.contentType = contentResolver.getType(uri);
                pendingUpload.setFileToUpload(uri);
                this.selectedFile = pendingUpload;
                this.fileFragment.setFileName(this.selectedFile.fileName);
            }
        }
    }

    @Override
    public void onPreviousClicked2() {
        // Going back from review returns to the errors step when the upload reported errors, and
        // to the file step otherwise, mirroring the branch in uploadImportFile.
        List<String> warnings = this.importData.errors;
        if(warnings != null && !warnings.isEmpty()) {
            showErrorsFragment();
        }
        else {
            showFileFragment();
        }
    }

    @Override
    public void onNextClicked2() {
        // The progress dialog is dismissed in both callbacks, so it closes whether the import
        // succeeds or fails.
        final Dialog dialog = FilePicker.showProgressDialog(this, "Importing data");
        this.getSocietyDataLoader().getSocietyTable()
                .uploadSocietyImportData(getSessionId(), this.societyId, this.importData, new TaskCallback<ResourceState>() {
                    @Override
                    protected void onWarn(int code, String message) {
                        dialog.dismiss();
                        errorReporter.showError(message);
                    }

                    @Override
                    protected void onSuccess(ResourceState resource) {
                        dialog.dismiss();
                        // Reports RequestCodes.requestContact as the result code, with no data,
                        // before closing.
                        setResult(RequestCodes.requestContact, null);
                        finish();
                    }
                });
    }
}
