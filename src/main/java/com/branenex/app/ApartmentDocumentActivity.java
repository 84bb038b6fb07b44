/*
 * Works in one of two modes chosen in onCreate: a view mode that fetches the document and shows
 * its details, and an upload mode that collects a type, a description and a picked file and sends
 * them as a multipart upload. The chooser's result arrives through onDeferredActivityResult and is
 * kept in selectedFile until the upload. The review panel is independent of the mode and sends its
 * decision through ApartmentDocumentRequestTask. Every successful change ends in finishWithChange,
 * so callers learn of it both through the activity result and through the local broadcast.
 */
package com.branenex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.ApartmentDocument;
import com.branenex.model.ApartmentDocumentType;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.FileUtils;
import app.api.PendingUpload;
import app.api.RequestCodes;
import app.callback.ApartmentDocumentRequestTask;
import app.callback.TaskCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

import retrofit2.Call;

/**
 * One document of a flat. With "documentId" it shows the stored document and opens its file;
 * with a "requestId" as well, a manager approves or rejects the society's verification request.
 * Without "documentId" a new document is uploaded for "apartmentId", its type preselected from
 * "documentType". A change sets the result RequestCodes.requestContact and broadcasts code 73, on
 * which the flat's document list reloads.
 */
public class ApartmentDocumentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code of the file chooser started in onClick, matched again in
     * onDeferredActivityResult.
     */
    private static final int PICK_FILE = 1;
    private long apartmentId;
    private long societyId;
    /**
     * Zero when the extra is missing, which selects the upload mode; any positive id selects the
     * view mode.
     */
    private long documentId;
    /**
     * Zero keeps the review panel hidden; the value is also sent back in the result intent.
     */
    private long requestId;
    /**
     * Set only by a successful load; while it is null, a tap on the file view opens the chooser
     * instead of downloading.
     */
    private ApartmentDocument document;
    /**
     * Holds the last picked file; a new pick replaces it, and a failed lookup sets it to null.
     */
    private PendingUpload selectedFile;
    private Spinner typeSpinner;
    private EditText otherTypeField;
    private EditText descriptionField;
    private TextView fileView;
    private TextView detailsView;
    private ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_apartment_document);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        apartmentId = intent.getLongExtra("apartmentId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        documentId = intent.getLongExtra("documentId", 0);
        requestId = intent.getLongExtra("requestId", 0);
        errorHandler = new ErrorHandler(this);

        typeSpinner = findViewById(R.id.documentType);
        otherTypeField = findViewById(R.id.documentOtherType);
        descriptionField = findViewById(R.id.documentDescription);
        fileView = findViewById(R.id.documentFile);
        detailsView = findViewById(R.id.documentDetails);
        fileView.setOnClickListener(this);
        findViewById(R.id.documentUpload).setOnClickListener(this);
        findViewById(R.id.documentApprove).setOnClickListener(this);
        findViewById(R.id.documentReject).setOnClickListener(this);

        // The spinner entries follow the enum's declaration order, so a spinner position equals
        // the type's ordinal; the preselection below and uploadDocument both rely on this.
        ApartmentDocumentType[] types = ApartmentDocumentType.values();
        String[] typeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            typeNames[i] = typeLabel(types[i]);
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        if (documentId > 0) {
            setTitle("Flat Document");
            findViewById(R.id.documentForm).setVisibility(View.GONE);
            findViewById(R.id.documentUpload).setVisibility(View.GONE);
            loadDocument();
        } else {
            setTitle("New Flat Document");
            detailsView.setVisibility(View.GONE);
            String typeName = intent.getStringExtra("documentType");
            if (typeName != null) {
                // valueOf throws IllegalArgumentException for a name that is not a constant of the
                // enum.
                typeSpinner.setSelection(ApartmentDocumentType.valueOf(typeName).ordinal());
            }
            fileView.setText("Choose file");
        }
        // Shown in either mode whenever a positive requestId was passed.
        findViewById(R.id.documentReview).setVisibility(requestId > 0 ? View.VISIBLE : View.GONE);
    }

    private static String typeLabel(ApartmentDocumentType type) {
        switch (type) {
            case RentAgreement:
                return "Rent Agreement";
            case PoliceVerification:
                return "Police Verification";
            default:
                return "Other";
        }
    }

    private void loadDocument() {
        Call<ApartmentDocument> call = initState().retrofit.create(ApartmentService.class)
                .getApartmentDocument(apartmentId, documentId);
        // The ApiCallback is only constructed and never kept, so creating it is what sends the
        // request; its result arrives in onError or onSuccess.
        new ApiCallback<ApartmentDocument>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(ApartmentDocument result) {
                document = result;
                showDocument();
            }
        };
    }

    private void showDocument() {
        // Dates use the device's locale and default time zone in medium style.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        StringBuilder text = new StringBuilder();
        // For type Other, the free-text otherType replaces the label when the server sent one; a
        // missing otherType falls back to "Other".
        text.append(document.type == ApartmentDocumentType.Other && document.otherType != null
                ? document.otherType : typeLabel(document.type));
        if (document.description != null && !document.description.isEmpty()) {
            text.append("\n").append(document.description);
        }
        if (document.validFrom != null) {
            text.append("\nValid from: ").append(dateFormat.format(document.validFrom));
        }
        if (document.validTill != null) {
            text.append("\nValid till: ").append(dateFormat.format(document.validTill));
        }
        if (document.addedDate != null) {
            text.append("\nAdded on: ").append(dateFormat.format(document.addedDate));
        }
        if (document.societyVerificationStatus != null) {
            text.append("\nSociety verification: ").append(document.societyVerificationStatus);
            if (document.societyVerificationComment != null && !document.societyVerificationComment.isEmpty()) {
                text.append(" (").append(document.societyVerificationComment).append(")");
            }
        }
        detailsView.setText(text.toString());
        fileView.setText(document.fileName);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.documentFile) {
            // document is null both in upload mode and before a view-mode load completes, so
            // either case starts the chooser.
            if (document != null) {
                // The file is kept on the server with the document; it is downloaded and opened.
                String path = "/rest/apartments/" + apartmentId + "/documents/" + document.id + "/attachment";
                DialogUtils.downloadFile(this, initState(), errorHandler, path, document.fileName, "Flat document");
            } else {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted; CATEGORY_OPENABLE limits the choice to content that
                // openInputStream can read.
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(pick, "Choose file"), PICK_FILE);
            }
        } else if (id == R.id.documentUpload) {
            uploadDocument();
        } else if (id == R.id.documentApprove) {
            reviewRequest(true);
        } else if (id == R.id.documentReject) {
            reviewRequest(false);
        }
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser, or a result without a URI, leaves the previous selection untouched.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedFile = FilePicker.queryFileInfo(getContentResolver(), getApiService(), data.getData());
            if (selectedFile == null) {
                errorHandler.showError("Cannot get file details");
            } else {
                fileView.setText(selectedFile.fileName);
            }
        }
    }

    private void uploadDocument() {
        // All checks come before the stream is opened, so every early return leaves nothing open.
        if (selectedFile == null) {
            errorHandler.showError("Please choose the document file");
            return;
        }
        ApartmentDocument newDocument = new ApartmentDocument();
        newDocument.apartmentId = apartmentId;
        newDocument.societyId = societyId;
        // Maps the spinner position back to the type by ordinal, which works because the spinner
        // was filled from values() in the same order.
        newDocument.type = ApartmentDocumentType.values()[typeSpinner.getSelectedItemPosition()];
        if (newDocument.type == ApartmentDocumentType.Other) {
            String otherType = otherTypeField.getText().toString().trim();
            if (otherType.isEmpty()) {
                otherTypeField.setError(getString(R.string.error_field_required));
                return;
            }
            newDocument.otherType = otherType;
        }
        // An empty description is sent as an empty string, not as null.
        newDocument.description = descriptionField.getText().toString().trim();
        newDocument.fileName = selectedFile.fileName;
        final InputStream stream;
        try {
            // A file that can no longer be opened since it was picked fails here, and no request
            // is sent.
            stream = getContentResolver().openInputStream(selectedFile.getFileToUpload());
        } catch (FileNotFoundException e) {
            errorHandler.showError(e.getMessage());
            return;
        }
        Call<ApartmentDocument> call = initState().retrofit.create(ApartmentService.class).uploadApartmentDocument(
                apartmentId, newDocument, FileUtils.streamPart(selectedFile.fileName, stream, selectedFile.contentType));
        new ApiCallback<ApartmentDocument>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                // The stream is closed in both outcomes, because the finished upload no longer
                // reads it.
                closeStream(stream);
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(ApartmentDocument saved) {
                closeStream(stream);
                Toast.makeText(ApartmentDocumentActivity.this, "Document uploaded", Toast.LENGTH_SHORT).show();
                finishWithChange(saved.id);
            }
        };
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            // The upload has ended either way; a stream that fails to close has nothing left to
            // give.
            e.printStackTrace();
        }
    }

    /**
     * Approving sends the comment with the approval; rejecting sends it as the reason.
     */
    private void reviewRequest(final boolean approve) {
        // The same optional-text dialog serves both decisions; only its title and prompt differ.
        DialogUtils.showOptionalTextInputDialog(this, approve ? "Approve Document" : "Reject Document",
                approve ? "Comment (optional)" : "Reason for rejection", InputType.TYPE_CLASS_TEXT, "",
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String comment) {
                        sendReview(approve, comment);
                    }

                    @Override
                    public void onTextCancelled() {
                        // Dismissing the dialog also clears any error snackbar still on screen.
                        errorHandler.dismissSnackbar();
                    }
                });
    }

    private void sendReview(boolean approve, String comment) {
        // The review goes through a background task keyed by the session id; on a warning the
        // message is shown and the screen stays open.
        new ApartmentDocumentRequestTask(getSessionId(), societyId, requestId, approve, comment, this,
                new TaskCallback<Void>() {
                    @Override
                    protected void onWarn(int code, String message) {
                        errorHandler.showError(message);
                    }

                    @Override
                    protected void onSuccess(Void result) {
                        Toast.makeText(ApartmentDocumentActivity.this, approve ? "Document approved" : "Document rejected",
                                Toast.LENGTH_SHORT).show();
                        // Finishes with documentId, which is zero when the screen was opened
                        // without one.
                        finishWithChange(documentId);
                    }
                }).execute();
    }

    private void finishWithChange(long changedDocumentId) {
        Intent broadcast = new Intent("action");
        // The flat's document list reloads on code 73; the "action" string must match its
        // receiver's filter.
        broadcast.putExtra("code", 73);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        Intent result = new Intent();
        result.putExtra("documentId", changedDocumentId);
        result.putExtra("requestId", requestId);
        // RequestCodes.requestContact is passed as the result code, so the caller must compare
        // resultCode with it rather than with RESULT_OK.
        setResult(RequestCodes.requestContact, result);
        finish();
    }
}
