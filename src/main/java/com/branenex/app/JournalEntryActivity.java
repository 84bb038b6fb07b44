/*
 * Lets the user create or edit one journal entry that pairs a debit ledger and a credit ledger
 * with an amount, a date, a narration and file attachments. onCreate reads intent extras and an
 * optional existing entry, wires the pickers, and then calls selectDefaultLedgers, which fetches
 * the society's ledgers through loadLedgers. loadLedgers fills the shared debitLedgers and
 * creditLedgers lists, which the picker dialogs then reuse. Files come back from the crop tool or
 * the file picker into the attachments list, which renderAttachments draws. Saving validates the
 * form, remembers the chosen ledgers per category, uploads new local files into a server file
 * cache, then creates or updates the entry and broadcasts a refresh.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.branenex.model.FileInfo;
import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerType;
import com.branenex.model.SocietyDocument;

import app.callback.TaskCallback;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.Callback;
import app.api.ContentAccess;
import app.api.DocumentOpener;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.PendingUpload;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import preference.PreferenceStore;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

/**
 * The click handlers set up in onCreate and every network callback read and write the same entry
 * object, so whichever handler writes last sets its ledger ids, date and amount.
 */
public class JournalEntryActivity extends BaseActivity {

    /**
     * Society whose ledgers and documents are fetched; it is 0 when the extra is missing, and an
     * edited entry's own societyId then takes over.
     */
    private long societyId;
    private JournalEntry entry;
    private TextView debitView;
    private TextView creditView;
    private TextView dateView;
    private EditText narrationInput;
    private EditText amountInput;
    private LinearLayout attachmentContainer;
    /**
     * Rows shown in attachmentContainer, in display order. Rows with a fileUri are local files
     * still to upload; rows with a document came from the server. renderAttachments binds each row
     * to its index here, so the views must be rebuilt after any change to this list.
     */
    private List<DocumentUpload> attachments;
    /**
     * Null until loadLedgers succeeds; then either the whole fetched list or only the ledgers of
     * debitGroupId, sorted by name ignoring case.
     */
    private List<Ledger> debitLedgers;
    private List<Ledger> creditLedgers;
    /**
     * Ledger group filters from the intent, where 0 means no filter; selectDefaultLedgers resets a
     * side's id to 0 after its first group match.
     */
    private long debitGroupId;
    private long creditGroupId;
    /**
     * When true, the group filter also requires linkId > 0.
     */
    private boolean debitLinked;
    private boolean creditLinked;
    /**
     * Ledger types to select by default, parsed from the creditDefault and debitDefault extras;
     * null when those extras are absent.
     */
    private LedgerType creditLedgerType;
    private LedgerType debitLedgerType;
    private String creditDefaultName;
    private String debitDefaultName;
    /**
     * Key prefix for remembered ledger ids in preferences; it is never null after onCreate, and an
     * empty value turns remembering off.
     */
    private String presetCategory;
    /**
     * Ledger ids preferred by selectDefaultLedgers, where 0 means none. They come from preferences
     * or the edited entry, change on picker selection, and are written back on save.
     */
    private long presetCreditLedgerId;
    private long presetDebitLedgerId;
    /**
     * Snapshot, taken at each save, of the attachments that have a local fileUri;
     * uploadAttachments iterates it.
     */
    private List<DocumentUpload> pendingUploads;
    /**
     * Uploads still outstanding in the current save; the callback that takes it to zero finishes
     * the batch.
     */
    private final AtomicInteger pendingUploadCount = new AtomicInteger();
    /**
     * Attachment the user tapped while storage permission was missing; it is opened once request 8
     * is granted.
     */
    private DocumentUpload pendingAttachment;
    private DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    private ErrorHandler errorReporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_entry);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dateFormat = SimpleDateFormat.getDateInstance();

        Intent intent = getIntent();
        // Missing extras fall back to 0, false or null, so a launch with no extras opens an empty
        // new entry.
        societyId = intent.getLongExtra("societyId", 0);
        entry = (JournalEntry) intent.getSerializableExtra("entry");
        presetCategory = intent.getStringExtra("preSelectCategory");
        String creditReference = intent.getStringExtra("creditDefault");
        String debitReference = intent.getStringExtra("debitDefault");
        String narrationText = intent.getStringExtra("narration");
        String amountText = intent.getStringExtra("amount");
        debitGroupId = intent.getLongExtra("debitGroup", 0);
        creditGroupId = intent.getLongExtra("creditGroup", 0);
        debitLinked = intent.getBooleanExtra("debitLinked", false);
        creditLinked = intent.getBooleanExtra("creditLinked", false);
        creditDefaultName = intent.getStringExtra("creditDefaultName");
        debitDefaultName = intent.getStringExtra("debitDefaultName");
        attachments = new ArrayList<>();

        // Normalised to empty so later isEmpty checks, here and in saveEntry, need no null test.
        if (presetCategory == null) {
            presetCategory = "";
        }
        // Ids stored by an earlier save in the same category become the defaults; getLong returns
        // 0 when nothing is stored, and selectDefaultLedgers treats 0 as no preset.
        if (!presetCategory.isEmpty()) {
            SharedPreferences storedPrefs = PreferenceStore.getPreferences(this);
            presetCreditLedgerId = storedPrefs.getLong(presetCategory + "_credit", 0);
            presetDebitLedgerId = storedPrefs.getLong(presetCategory + "_debit", 0);
        }

        if (creditReference != null && !creditReference.isEmpty()) {
            // Enum valueOf throws IllegalArgumentException if the extra does not name a LedgerType
            // constant.
            creditLedgerType = LedgerType.valueOf(creditReference);
        }

        if (debitReference != null && !debitReference.isEmpty()) {
            debitLedgerType = LedgerType.valueOf(debitReference);
        }

        debitView = findViewById(R.id.debitSpinner);
        creditView = findViewById(R.id.creditSpinner);
        dateView = findViewById(R.id.transactionDate);
        narrationInput = findViewById(R.id.narration);
        amountInput = findViewById(R.id.amount);
        Button btnAttach = findViewById(R.id.attachFile);
        attachmentContainer = findViewById(R.id.attachmentList);
        View btnSwitch = findViewById(R.id.switchLedger);

        if (amountText != null && !amountText.isEmpty()) {
            amountInput.setText(amountText);
        }

        // A new entry gets only the society id. An existing entry supplies its ledgers, narration
        // and amount, which override the preference presets, the narration extra and the amount
        // extra read above.
        if (entry == null) {
            entry = new JournalEntry();
            entry.societyId = societyId;
        } else {
            // The entry's own society is used when the intent gave none, so ledger and document
            // requests still target it.
            if (societyId <= 0) {
                societyId = entry.societyId;
            }
            presetCreditLedgerId = entry.ledgerCredit;
            presetDebitLedgerId = entry.ledgerDebit;
            narrationText = entry.narration;
            // Formats with the default locale; for example 1234.5 shows as 1,234.5 in a US locale.
            // saveEntry reads this text back through DialogUtils.parseAmount.
            amountInput.setText(NumberFormat.getInstance().format(entry.amount.doubleValue()));
            setTitle("Edit Journal Entry");
            // Existing attachments are fetched asynchronously and appended to the attachments
            // list.
            loadAttachments();
        }

        // Defaults to now, so updateDateText and the date picker always have a value.
        if (entry.transactionDate == null) {
            entry.transactionDate = new Date();
        }

        if (narrationText != null) {
            narrationInput.setText(narrationText);
        }

        errorReporter = new ErrorHandler(this);

        // A fixed debit side hides the swap button and gives the debit label no picker, so the
        // debit ledger can only come from selectDefaultLedgers.
        if (intent.getBooleanExtra("debitFixed", false)) {
            btnSwitch.setVisibility(View.GONE);
        } else {
            debitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LedgerPickerDialog picker = LedgerPickerDialog.newInstance();
                    picker.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
                        @Override
                        public void loadLedgers(TaskCallback<List<Ledger>> callback) {
                            // The dialog gets its list through fetchDebitLedgers, which reuses the
                            // cached list or triggers loadLedgers.
                            fetchDebitLedgers(callback);
                        }

                        @Override
                        public void onLedgerSelected(Ledger selected) {
                            debitView.setText(selected.name);
                            // The choice also becomes the preset, so saveEntry remembers it under
                            // the category.
                            long debitLedger = entry.ledgerDebit = selected.id;
                            presetDebitLedgerId = debitLedger;
                        }
                    });
                    picker.show(getSupportFragmentManager(), "ledgerPicker");
                }
            });
        }

        // Either fixed flag hides the swap button, because swapping would change a side that must
        // not change.
        if (intent.getBooleanExtra("creditFixed", false)) {
            btnSwitch.setVisibility(View.GONE);
        } else {
            creditView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LedgerPickerDialog picker = LedgerPickerDialog.newInstance();
                    picker.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
                        @Override
                        public void loadLedgers(TaskCallback<List<Ledger>> callback) {
                            fetchCreditLedgers(callback);
                        }

                        @Override
                        public void onLedgerSelected(Ledger selected) {
                            creditView.setText(selected.name);
                            long creditLedger = entry.ledgerCredit = selected.id;
                            presetCreditLedgerId = creditLedger;
                        }
                    });
                    picker.show(getSupportFragmentManager(), "ledgerPicker");
                }
            });
        }

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps both the ledger ids in entry and the visible labels, so the labels keep
                // matching the ids that saveEntry sends.
                long temp = entry.ledgerCredit;
                entry.ledgerCredit = entry.ledgerDebit;
                entry.ledgerDebit = temp;
                String tempStr = creditView.getText().toString();
                creditView.setText(debitView.getText().toString());
                debitView.setText(tempStr);
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment picker = DatePickerFragment.newInstanceWithMode(1);
                picker.setDate(entry.transactionDate);
                // The picker starts from the current date; the picked date replaces
                // entry.transactionDate and the label is refreshed.
                picker.setDateListener(new Callback<Date>() {
                    @Override
                    public void onResult(Date result) {
                        entry.transactionDate = result;
                        updateDateText();
                    }
                });
                picker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both choices deliver their result through onDeferredActivityResult: the crop
                // tool with one image URI, the file picker with one or more URIs.
                DialogUtils.showAttachTypeDialog(JournalEntryActivity.this, "Select Source", new DialogUtils.AttachTypeListener() {
                    @Override
                    public void onXlsChosen() {
                        CropImage.activity()
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .start(JournalEntryActivity.this);
                    }

                    @Override
                    public void onPdfChosen() {
                        FilePicker.startFilePicker(JournalEntryActivity.this, true);
                    }
                });
            }
        });

        // Ledger defaults run last, after the presets and the entry are settled, because their
        // callback reads them.
        updateDateText();
        selectDefaultLedgers();
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns returned URIs into local DocumentUpload rows. Request code 9 carries file picker
        // results. Code 203 carries the crop result, which adds one URI on RESULT_OK or shows the
        // crop error.
        List<Uri> selectedFiles = null;
        if (requestCode == 9 && data != null) {
            selectedFiles = FilePicker.getUrisFromIntent(data);
        } else if (requestCode == 203) {
            CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
            if (resultCode == android.app.Activity.RESULT_OK) {
                Uri croppedImage = cropResult.getUri();
                selectedFiles = new ArrayList<>();
                selectedFiles.add(croppedImage);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE && cropResult != null) {
                Exception cropError = cropResult.getError();
                errorReporter.showError(cropError.getMessage());
            }
        }
        // A cancelled crop or an unrelated request code leaves nothing to add.
        if (selectedFiles == null) {
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        ContentAccess appStorage = getApiService();
        for (Uri chosenFile : selectedFiles) {
            // A file whose details cannot be read is reported and skipped; the other files are
            // still added.
            PendingUpload fileInfo = FilePicker.queryFileInfo(resolver, appStorage, chosenFile);
            if (fileInfo == null) {
                errorReporter.showError("Cannot get file details");
                continue;
            }
            DocumentUpload upload = new DocumentUpload();
            upload.fileName = fileInfo.fileName;
            upload.mimeType = fileInfo.contentType;
            // A non-null fileUri marks the row as a local file for saveEntry to upload.
            upload.fileUri = fileInfo.getFileToUpload();
            attachments.add(upload);
        }
        renderAttachments();
        // An entry already on the server is saved at once with keepOpen true, so the new file is
        // uploaded and the screen stays open; a new entry waits for the user to save.
        if (entry.id > 0) {
            saveEntry(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_journal_entry, menu);
        // Delete is offered only for an entry that exists on the server, that is, id > 0.
        if (entry.id > 0) {
            menu.findItem(R.id.action_delete).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveEntry(false);
            return true;
        } else if (id == R.id.action_delete) {
            confirmDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 8 pairs with the request in openAttachment: after a grant the parked attachment is
        // opened once and cleared. A denial leaves pendingAttachment set.
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingAttachment != null) {
                openAttachment(pendingAttachment);
                pendingAttachment = null;
            }
        } else if (requestCode == 7) {
            // A grant for code 7 opens the file picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FilePicker.startFilePicker(this, true);
            }
        }
    }

    private void updateDateText() {
        dateView.setText(dateFormat.format(entry.transactionDate));
    }

    private void saveEntry(final boolean keepOpen) {
        // Checks run in the order credit, debit, amount and stop at the first failure, so nothing
        // is stored or uploaded for an invalid form.
        if (entry.ledgerCredit <= 0) {
            errorReporter.showError("Please select credit ledger");
            return;
        }
        if (entry.ledgerDebit <= 0) {
            errorReporter.showError("Please select debit ledger");
            return;
        }
        String amountText = amountInput.getText().toString();
        // An empty string is rejected before parsing, and amounts that parse to zero or less, for
        // example 0 or -5, are rejected too.
        if (amountText.isEmpty() || DialogUtils.parseAmount(amountText).doubleValue() <= 0) {
            amountInput.setError("Please provide valid amount");
            amountInput.requestFocus();
            return;
        }
        entry.amount = DialogUtils.parseAmount(amountText);

        entry.narration = narrationInput.getText().toString();
        // Remembered ids are written with apply before any network call, so they persist even if
        // the save request later fails.
        if (!presetCategory.isEmpty()) {
            SharedPreferences.Editor editor = PreferenceStore.getPreferences(this).edit();
            editor.putLong(presetCategory + "_credit", presetCreditLedgerId);
            editor.putLong(presetCategory + "_debit", presetDebitLedgerId);
            editor.apply();
        }
        pendingUploads = new ArrayList<>();
        // Only rows with a local fileUri are uploaded; rows loaded from the server carry a
        // document instead.
        if (attachments != null && !attachments.isEmpty()) {
            for (DocumentUpload upload : attachments) {
                if (upload.fileUri != null) {
                    pendingUploads.add(upload);
                }
            }
        }
        // When there are files to send, a server file cache is created first and its id links the
        // uploads to the entry save; with no files, the save passes cache id 0.
        if (pendingUploads.size() > 0) {
            FileCacheService cacheApi = initState().retrofit.create(FileCacheService.class);
            Call<Long> call = cacheApi.createFileCache();
            new ApiCallback<Long>(call, initState(), this) {
                @Override
                public void onError(int errCode, String errMsg) {
                    errorReporter.showError(errMsg);
                }

                @Override
                public void onSuccess(Long cacheId) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    uploadAttachments(keepOpen, resolver, cacheId);
                }
            };
        } else {
            saveJournalEntry(keepOpen, 0);
        }
    }

    /**
     * Serves the credit picker. A cached list is delivered at once through update and then
     * success. Otherwise loadLedgers rebuilds both side lists, and this callback forwards
     * creditLedgers rather than the raw list it receives.
     */
    private void fetchCreditLedgers(final TaskCallback<List<Ledger>> callback) {
        if (creditLedgers != null) {
            callback.update(creditLedgers);
            callback.success(creditLedgers);
        } else {
            loadLedgers(new TaskCallback<List<Ledger>>() {
                @Override
                protected void onSuccess(List<Ledger> ledgers) {
                    callback.success(creditLedgers);
                }

                @Override
                protected void onUpdate(List<Ledger> ledgers) {
                    callback.update(creditLedgers);
                }
            });
        }
    }

    /**
     * Mirror of fetchCreditLedgers for the debit picker, forwarding debitLedgers.
     */
    private void fetchDebitLedgers(final TaskCallback<List<Ledger>> callback) {
        if (debitLedgers != null) {
            callback.update(debitLedgers);
            callback.success(debitLedgers);
        } else {
            loadLedgers(new TaskCallback<List<Ledger>>() {
                @Override
                protected void onSuccess(List<Ledger> ledgers) {
                    callback.success(debitLedgers);
                }

                @Override
                protected void onUpdate(List<Ledger> ledgers) {
                    callback.update(debitLedgers);
                }
            });
        }
    }

    /**
     * Fetches the ledgers and sets each side's initial label and id in entry; a side with no match
     * keeps whatever entry already held.
     */
    private void selectDefaultLedgers() {
        loadLedgers(new TaskCallback<List<Ledger>>() {
            @Override
            protected void onSuccess(List<Ledger> ledgers) {
                // A stored ledger id wins; otherwise match by type or group, then by default name
                for (Ledger ledger : creditLedgers) {
                    // With a preset id set, every other ledger is skipped, so a preset that is
                    // missing from the list selects nothing.
                    if (presetCreditLedgerId != 0) {
                        if (presetCreditLedgerId != ledger.id) {
                            continue;
                        }
                        creditView.setText(ledger.name);
                        entry.ledgerCredit = presetCreditLedgerId;
                    } else {
                        // A type match ends the loop at once; a ledger of another type still goes
                        // on to the default name check below.
                        if (creditLedgerType != null && creditLedgerType != LedgerType.None) {
                            if (creditLedgerType == ledger.type) {
                                creditView.setText(ledger.name);
                                entry.ledgerCredit = ledger.id;
                                break;
                            }
                        } else if (creditGroupId == ledger.groupId && (!creditLinked || ledger.linkId > 0)) {
                            creditView.setText(ledger.name);
                            entry.ledgerCredit = ledger.id;
                            creditGroupId = 0;
                        }
                        // equalsIgnoreCase returns false for a null default name, so with no name
                        // the loop runs through every ledger.
                        if (!ledger.name.equalsIgnoreCase(creditDefaultName)) {
                            continue;
                        }
                        creditView.setText(ledger.name);
                        entry.ledgerCredit = ledger.id;
                    }
                    break;
                }
                // The debit side follows the same rules. Its type match returns, which also ends
                // onSuccess because this loop comes last.
                for (Ledger ledger : debitLedgers) {
                    if (presetDebitLedgerId != 0) {
                        if (presetDebitLedgerId != ledger.id) {
                            continue;
                        }
                        debitView.setText(ledger.name);
                        entry.ledgerDebit = presetDebitLedgerId;
                    } else {
                        if (debitLedgerType != null && debitLedgerType != LedgerType.None) {
                            if (debitLedgerType == ledger.type) {
                                debitView.setText(ledger.name);
                                entry.ledgerDebit = ledger.id;
                                return;
                            }
                        } else if (debitGroupId == ledger.groupId && (!debitLinked || ledger.linkId > 0)) {
                            debitView.setText(ledger.name);
                            entry.ledgerDebit = ledger.id;
                            debitGroupId = 0;
                        }
                        if (!ledger.name.equalsIgnoreCase(debitDefaultName)) {
                            continue;
                        }
                        debitView.setText(ledger.name);
                        entry.ledgerDebit = ledger.id;
                    }
                    break;
                }
            }
        });
    }

    /**
     * Fetches every ledger of the society and rebuilds both side lists before notifying the
     * caller, so each caller, the pickers included, sees fresh debitLedgers and creditLedgers.
     */
    private void loadLedgers(final TaskCallback<List<Ledger>> callback) {
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<List<Ledger>> call = api.listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, initState(), this) {
            @Override
            public void onError(int errCode, String errMsg) {
                // After the error is shown, the caller is told through both fail and warn.
                errorReporter.showError(errMsg);
                callback.fail(errCode, errMsg);
                callback.warn(errCode, errMsg);
            }

            @Override
            public void onSuccess(List<Ledger> ledgers) {
                // The full list is sorted unless both sides use their own filtered lists
                boolean sortDefault = true;
                boolean sortAfterDebit;
                // A side with a group id gets its own filtered copy sorted by name; otherwise it
                // shares the fetched list object itself.
                if (debitGroupId > 0) {
                    debitLedgers = new ArrayList<>();
                    for (Ledger ledger : ledgers) {
                        if (ledger.groupId == debitGroupId && (!debitLinked || ledger.linkId > 0)) {
                            debitLedgers.add(ledger);
                        }
                    }
                    Collections.sort(debitLedgers, new Comparator<Ledger>() {
                        @Override
                        public int compare(Ledger ledger1, Ledger ledger2) {
                            return ledger1.name.compareToIgnoreCase(ledger2.name);
                        }
                    });
                    sortAfterDebit = false;
                } else {
                    debitLedgers = ledgers;
                    sortAfterDebit = true;
                }
                if (creditGroupId > 0) {
                    creditLedgers = new ArrayList<>();
                    for (Ledger ledger : ledgers) {
                        if (ledger.groupId == creditGroupId && (!creditLinked || ledger.linkId > 0)) {
                            creditLedgers.add(ledger);
                        }
                    }
                    Collections.sort(creditLedgers, new Comparator<Ledger>() {
                        @Override
                        public int compare(Ledger ledger1, Ledger ledger2) {
                            return ledger1.name.compareToIgnoreCase(ledger2.name);
                        }
                    });
                    sortDefault = sortAfterDebit;
                } else {
                    creditLedgers = ledgers;
                }
                // The full list is sorted whenever a side shares it. For example, with
                // debitGroupId 5 and creditGroupId 0, sortAfterDebit is false but sortDefault
                // stays true, so the shared credit list is sorted; with both ids set, sortDefault
                // becomes false.
                if (sortDefault) {
                    Collections.sort(ledgers, new Comparator<Ledger>() {
                        @Override
                        public int compare(Ledger ledger1, Ledger ledger2) {
                            return ledger1.name.compareToIgnoreCase(ledger2.name);
                        }
                    });
                }
                // The callback gets the full fetched list; the fetch helpers forward their side's
                // list instead.
                callback.update(ledgers);
                callback.success(ledgers);
            }
        };
    }

    private void confirmDelete() {
        DialogUtils.showMessageDialog(this, "Confirm Delete", "This action cannot be reversed.\n\nAre you sure you want to delete the journal entry?", true, new DialogUtils.MessageListener() {
            @Override
            public void onAcknowledged() {
                // On confirmation, deletes the entry by id. On success it sends the same code 11
                // broadcast as a save, then closes the screen.
                String path = "rest/accounting/journal/entry/" + entry.id;
                new ApiTask(path, initState(), JournalEntryActivity.this) {
                    @Override
                    protected void onError(int errCode, String errMsg) {
                        errorReporter.showError(errMsg);
                    }

                    @Override
                    protected void onSuccess() {
                        Toast.makeText(JournalEntryActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        Intent update = new Intent("action");
                        update.putExtra("code", 11);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(update);
                        finish();
                    }
                };
            }
        });
    }

    private void downloadAttachment(SocietyDocument doc) {
        // Server-held attachments are fetched from the society document endpoint through
        // DialogUtils.downloadFile.
        String documentUrl = "/rest/societies/" + societyId + "/documents/" + doc.id + "/attachment";
        DialogUtils.downloadFile(getActivity(), initState(), errorReporter, documentUrl, doc.fileName, doc.description);
    }

    /**
     * Appends the entry's server documents to attachments without clearing the list first;
     * saveJournalEntry clears it before calling here again. Each row gets a content type resolved
     * from its file name and no fileUri, so saves never upload it again.
     */
    private void loadAttachments() {
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<List<SocietyDocument>> call = api.listJournalAttachments(entry.id);
        new ApiCallback<List<SocietyDocument>>(call, initState(), this) {
            @Override
            public void onError(int errCode, String errMsg) {
                errorReporter.showError(errMsg);
            }

            @Override
            public void onSuccess(List<SocietyDocument> documents) {
                for (SocietyDocument doc : documents) {
                    DocumentUpload upload = new DocumentUpload();
                    upload.document = doc;
                    upload.mimeType = getApiService().resolveContentType(doc.fileName);
                    upload.fileName = doc.fileName;
                    attachments.add(upload);
                }
                renderAttachments();
            }
        };
    }

    private void openAttachment(DocumentUpload upload) {
        // Without storage permission, the permission is requested and the attachment is parked in
        // pendingAttachment; with it, server documents are downloaded and local files are opened
        // directly. A row with neither does nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            pendingAttachment = upload;
        } else if (upload.document != null) {
            downloadAttachment(upload.document);
        } else if (upload.fileUri != null) {
            DocumentOpener.openFile(this, upload.fileUri, upload.mimeType);
        }
    }

    private void removeAttachment(final int index) {
        // For an unsaved entry, the row is dropped locally and the list is redrawn. For a saved
        // entry, the user confirms first, then the item at the same index is removed from
        // entry.attachments and the entry is saved with keepOpen true.
        if (entry.id <= 0) {
            attachments.remove(index);
            renderAttachments();
        } else {
            DialogUtils.showMessageDialog(this, "Remove attachment", "This action cannot be reversed.\n\nDo you want to " + "remove '" + attachments.get(index).fileName + "'?", true, new DialogUtils.MessageListener() {
                @Override
                public void onAcknowledged() {
                    entry.attachments.remove(index);
                    saveEntry(true);
                }
            });
        }
    }

    /**
     * Clears and rebuilds every row from attachments. Each row captures its position, so the third
     * file gets index 2 for both its remove and its open action.
     */
    private void renderAttachments() {
        LayoutInflater inflater = getLayoutInflater();
        attachmentContainer.removeAllViews();
        int position = 0;
        for (DocumentUpload upload : attachments) {
            View row = inflater.inflate(R.layout.linear_attachment_list_item, attachmentContainer, false);
            ImageView removeButton = row.findViewById(R.id.removeAttachment);
            ImageView fileTypeImage = row.findViewById(R.id.fileTypeImage);

            RequestManagers.forActivity(this)
                    .load(DialogUtils.fileTypeIcon(upload.fileName))
                    .into(fileTypeImage);

            removeButton.setEnabled(true);
            final int index = position;
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeAttachment(index);
                }
            });

            TextView fileName = row.findViewById(R.id.fileName);
            fileName.setText(upload.fileName);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is read when the row is clicked, not when it was bound.
                    openAttachment(attachments.get(index));
                }
            });
            attachmentContainer.addView(row);
            position = position + 1;
        }
    }

    /**
     * Streams each pending file as a part into file cache fileCacheId. The counter starts at the
     * number of files and drops once per file, whether the file could not be opened or its upload
     * finished.
     */
    private void uploadAttachments(boolean keepOpen, ContentResolver resolver, long fileCacheId) {
        // The entry is saved once the last upload has finished
        pendingUploadCount.set(pendingUploads.size());
        final FileCacheService fileApi = initState().retrofit.create(FileCacheService.class);
        for (DocumentUpload attachment : pendingUploads) {
            final InputStream stream;
            try {
                stream = resolver.openInputStream(attachment.fileUri);
            } catch (FileNotFoundException e) {
                // An unreadable file is counted off at once and skipped.
                errorReporter.showError("Cannot read the file: " + attachment.fileName);
                pendingUploadCount.decrementAndGet();
                continue;
            }
            if (stream == null) {
                errorReporter.showError("Cannot read the file: " + attachment.fileName);
                pendingUploadCount.decrementAndGet();
                continue;
            }
            Call<FileInfo> call = fileApi.uploadAttachment(fileCacheId, FileUtils.streamPart(attachment.fileName, stream, attachment.mimeType));
            new ApiCallback<FileInfo>(call, initState(), this) {
                @Override
                public void onError(int errCode, String errMsg) {
                    // The stream is closed on both outcomes, and close failures are ignored.
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                    // Only the callback that brings the count to zero acts: an error there shows
                    // its message, and a success there saves the entry. With three files, the
                    // first two completions take the count from 3 to 1 and the third decides.
                    if (pendingUploadCount.decrementAndGet() == 0) {
                        errorReporter.showError(errMsg);
                    }
                }

                @Override
                public void onSuccess(FileInfo details) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                    if (pendingUploadCount.decrementAndGet() == 0) {
                        saveJournalEntry(keepOpen, fileCacheId);
                    }
                }
            };
        }
    }

    private void saveJournalEntry(final boolean keepOpen, long fileCacheId) {
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<JournalEntry> call;
        // An id of 0 or less means a new entry, so create; otherwise update. The file cache id is
        // 0 when nothing was uploaded.
        if (entry.id <= 0) {
            call = api.createJournalEntry(entry, fileCacheId);
        } else {
            call = api.updateJournalEntry(entry, fileCacheId);
        }
        new ApiCallback<JournalEntry>(call, initState(), this) {
            @Override
            public void onError(int errCode, String errMsg) {
                errorReporter.showError(errMsg);
            }

            @Override
            public void onSuccess(JournalEntry saved) {
                // Code 11 on the in-process "action" broadcast tells listeners that journal data
                // changed; delete sends the same code.
                Intent update = new Intent("action");
                update.putExtra("code", 11);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(update);
                Toast.makeText(JournalEntryActivity.this, "Success: Journal Entry Saved", Toast.LENGTH_SHORT).show();
                // Staying open swaps in the server's copy and rebuilds attachments from the
                // server, so uploaded files reappear as documents instead of local URIs and are
                // not uploaded again.
                if (keepOpen) {
                    entry = saved;
                    attachments.clear();
                    pendingUploads.clear();
                    loadAttachments();
                } else {
                    finish();
                }
            }
        };
    }
}
