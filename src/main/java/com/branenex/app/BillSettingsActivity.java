/*
 * Lets a user view and edit a society's billing settings: invoice and receipt numbering, defaulter
 * thresholds, advance and payment options, footer texts, a reminder frequency and a footer image.
 * onCreate binds the views, starts loadSettings and fetches the current footer image from the
 * server. loadSettings copies the server's BillSettings into the shared settings field and the
 * widgets; saveSettings and downloadPreview copy the widgets back into that same object before
 * sending it. The footer image is chosen in a crop activity, shrunk in ImageUploadTask and then
 * uploaded. Permission results resume the step that requested them, and broadcast code 49 reloads
 * everything.
 */
package com.branenex.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.branenex.model.BillSettings;
import com.branenex.model.ResourceState;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.AppStorage;
import app.api.SocietyApi;

import app.callback.BillImageUploadTask;
import app.callback.BillSettingsUpdateTask;
import app.callback.TaskCallback;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import retrofit2.Call;

import com.bumptech.glide.load.engine.GlideException;

public class BillSettingsActivity extends BaseActivity {

    /**
     * Read from the "societyId" intent extra, defaulting to 0, and used in every request URL and
     * passed on to the accounts settings screen.
     */
    private long societyId;
    /**
     * Numeric inputs are shown with the default-locale NumberFormat, and saveSettings parses them
     * back with the same formatter, so grouping separators round-trip.
     */
    private EditText invoicePrefixInput, invoiceSuffixInput, invoiceNumberInput, receiptPrefixInput, receiptSuffixInput, receiptNoInput, defaulterMinInput, defaulterInvoiceInput, lateItemNameInput, invoiceFooterInput, receiptFooterInput;
    /**
     * The three "no…" switches are inverted: checked means the matching settings flag is false,
     * both when loading and when reading back.
     */
    private SwitchCompat duesExpandedSwitch, shrinkBillItemsSwitch, noInvoiceAdvanceSwitch, noAnyAdvanceSwitch, noAdvanceSettleSwitch, allowPayModesSwitch, allowPartialSwitch, billReminderSwitch;
    /**
     * Stays null until loadSettings succeeds; saveSettings and downloadPreview return early while
     * it is null, and the reminder listeners are attached only after it is set.
     */
    private BillSettings settings;
    private ErrorHandler errorHandler;
    /**
     * Numbers as last loaded, kept so saveSettings can tell whether the user changed them.
     */
    private long lastInvoiceId, lastReceiptId;
    private TextView reminderTextView;
    private ImageView footerImageView;
    private Button removeImageButton;
    private View noImageMessageView;
    /**
     * Non-null only while an upload is running; finish cancels it, and onPostExecute clears it.
     */
    private ImageUploadTask imageUploadTask;
    /**
     * Holds "invoice" or "receipt" while the storage permission request is pending, so the
     * download can resume once the permission is granted.
     */
    private String pendingExportType;

    /**
     * Copies the text fields and switches into settings and asks the server for a PDF preview. The
     * numbering and defaulter inputs are not read here, so the preview uses whatever values
     * settings already holds for them.
     */
    private void downloadPreview(String exportType) {
        if (settings == null)
            return;
        settings.invoicePrefix = invoicePrefixInput.getText().toString();
        settings.invoiceSuffix = invoiceSuffixInput.getText().toString();
        settings.receiptPrefix = receiptPrefixInput.getText().toString();
        settings.receiptSuffix = receiptSuffixInput.getText().toString();
        settings.lateItemName = lateItemNameInput.getText().toString();
        settings.invoiceFooter = invoiceFooterInput.getText().toString();
        settings.receiptFooter = receiptFooterInput.getText().toString();
        settings.duesExpanded = duesExpandedSwitch.isChecked();
        settings.shrinkBillItems = shrinkBillItemsSwitch.isChecked();
        // Inverted mapping: a checked noInvoiceAdvanceSwitch stores noInvoiceAdvance = false.
        settings.noInvoiceAdvance = !noInvoiceAdvanceSwitch.isChecked();
        settings.noAnyAdvance = !noAnyAdvanceSwitch.isChecked();
        settings.noAdvanceSettle = !noAdvanceSettleSwitch.isChecked();
        // bit 4 of allowPayModes follows allowPayModesSwitch
        settings.allowPayModes = allowPayModesSwitch.isChecked() ? settings.allowPayModes | 4 : settings.allowPayModes & ~4;
        settings.allowPartial = allowPartialSwitch.isChecked();
        // Without write permission, nothing is written yet: the request goes out with code 8 and
        // the export type is kept for the retry.
        if (ContextCompat.checkSelfPermission(BillSettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(BillSettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            // resumed from onRequestPermissionsResult once granted
            pendingExportType = exportType;
            return;
        }
        Toast.makeText(this, "Downloading Preview...", Toast.LENGTH_SHORT).show();
        // For example, exportType "receipt" produces "receipt_preview.pdf" in the app's download
        // directory.
        final String fileName = exportType + "_preview.pdf";
        final String path = AppStorage.getDownloadDirectory(this) + "/" + fileName;
        File file = new File(path);
        // A preview of the same type left from earlier is removed before the new download is
        // written to that path.
        if (file.exists()) {
            file.delete();
        }
        // The task receives the session, society, export type, target path and the current
        // settings. On success, a dialog offers the saved PDF as application/pdf, and warnings go
        // to errorHandler.
        new BillSettingsUpdateTask(getSessionId(), this.societyId, exportType, file.getAbsolutePath(), settings, this, new TaskCallback<Void>() {

            @Override
            protected void onWarn(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            protected void onSuccess(Void result) {
                DialogUtils.showDownloadedDialog(getActivity(), fileName, path, "application/pdf");
            }

        }).execute();
    }

    /**
     * Fetches the settings while the loading state from initState is shown. The society id is
     * passed for both request parameters.
     */
    private void loadSettings() {
        SocietyApi service = initState().loadingDialog.createService(SocietyApi.class);
        Call<BillSettings> call = service.getBillSettings(this.societyId, this.societyId);
        new ApiCallback<BillSettings>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(BillSettings result) {
                settings = result;
                invoicePrefixInput.setText(result.invoicePrefix);
                invoiceSuffixInput.setText(result.invoiceSuffix);
                // Formatted in the default locale, so 12345 appears as "12,345" in an English
                // locale.
                invoiceNumberInput.setText(NumberFormat.getInstance().format(result.nextInvoiceId));
                receiptPrefixInput.setText(result.receiptPrefix);
                receiptSuffixInput.setText(result.receiptSuffix);
                receiptNoInput.setText(NumberFormat.getInstance().format(result.nextReceiptId));
                // defaulterMin is a BigDecimal and is formatted through its double value.
                defaulterMinInput.setText(NumberFormat.getInstance().format(result.defaulterMin.doubleValue()));
                defaulterInvoiceInput.setText(NumberFormat.getInstance().format(result.defaulterInvoice));
                lateItemNameInput.setText(result.lateItemName);
                invoiceFooterInput.setText(result.invoiceFooter);
                receiptFooterInput.setText(result.receiptFooter);
                duesExpandedSwitch.setChecked(result.duesExpanded);
                shrinkBillItemsSwitch.setChecked(result.shrinkBillItems);
                // Shown inverted; a server value of noInvoiceAdvance = true leaves the switch
                // unchecked.
                noInvoiceAdvanceSwitch.setChecked(!result.noInvoiceAdvance);
                noAnyAdvanceSwitch.setChecked(!result.noAnyAdvance);
                noAdvanceSettleSwitch.setChecked(!result.noAdvanceSettle);
                // Checked when the 4 bit of the mask is set. For example, allowPayModes 5 leaves
                // the switch checked and 3 leaves it unchecked.
                allowPayModesSwitch.setChecked((result.allowPayModes & 4) == 4);
                allowPartialSwitch.setChecked(result.allowPartial);
                // Saved so saveSettings can send 0 for numbers the user did not change.
                lastInvoiceId = result.nextInvoiceId;
                lastReceiptId = result.nextReceiptId;
                // The switch is turned on here before its listener is attached below, so showing a
                // loaded frequency does not open the reminder dialog.
                if (settings.reminderFrequency > 0) {
                    billReminderSwitch.setChecked(true);
                    updateReminderText();
                }
                // Checking the switch asks for a frequency. Unchecking it sets the frequency to 0,
                // which is what saveSettings then sends, and hides the text.
                billReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            showReminderDialog();
                        } else {
                            settings.reminderFrequency = 0;
                            reminderTextView.setVisibility(View.GONE);
                        }
                    }
                });
                // Tapping the description reopens the dialog so the frequency can be edited.
                reminderTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showReminderDialog();
                    }
                });
            }

        };
    }

    /**
     * Reads every field and switch into settings and sends them; on success broadcasts code 48 and
     * closes. Does nothing until loadSettings has filled settings.
     */
    private void saveSettings() {
        if (settings == null)
            return;
        settings.invoicePrefix = invoicePrefixInput.getText().toString();
        settings.invoiceSuffix = invoiceSuffixInput.getText().toString();
        settings.receiptPrefix = receiptPrefixInput.getText().toString();
        settings.receiptSuffix = receiptSuffixInput.getText().toString();
        settings.lateItemName = lateItemNameInput.getText().toString();
        settings.invoiceFooter = invoiceFooterInput.getText().toString();
        settings.receiptFooter = receiptFooterInput.getText().toString();
        String invoiceId = invoiceNumberInput.getText().toString();
        String receiptId = receiptNoInput.getText().toString();
        String minDefaulterBalance = defaulterMinInput.getText().toString();
        String minDefaulterInvoice = defaulterInvoiceInput.getText().toString();
        // Empty inputs are treated as "0" so the parse below has a number to read.
        if (invoiceId.isEmpty())
            invoiceId = "0";
        if (receiptId.isEmpty())
            receiptId = "0";
        if (minDefaulterBalance.isEmpty())
            minDefaulterBalance = "0";
        if (minDefaulterInvoice.isEmpty())
            minDefaulterInvoice = "0";
        // If parsing fails, the value already in settings is kept. NumberFormat reads the leading
        // number, so "12,345" gives 12345 in an English locale.
        try {
            settings.nextInvoiceId = NumberFormat.getInstance().parse(invoiceId).longValue();
        } catch (ParseException e) {
        }
        try {
            settings.nextReceiptId = NumberFormat.getInstance().parse(receiptId).longValue();
        } catch (ParseException e) {
        }
        try {
            // The balance is parsed as a double and then wrapped in a BigDecimal.
            settings.defaulterMin = BigDecimal.valueOf(NumberFormat.getInstance().parse(minDefaulterBalance).doubleValue());
        } catch (ParseException e) {
        }
        try {
            // intValue truncates, so "2.7" becomes 2.
            settings.defaulterInvoice = NumberFormat.getInstance().parse(minDefaulterInvoice).intValue();
        } catch (ParseException e) {
        }
        // an unchanged number is sent as 0
        if (settings.nextInvoiceId == lastInvoiceId)
            settings.nextInvoiceId = 0;
        // Example: if receipt 120 was loaded and "120" is still shown, 0 is sent; if it was
        // changed to "150", 150 is sent.
        if (settings.nextReceiptId == lastReceiptId)
            settings.nextReceiptId = 0;
        settings.duesExpanded = duesExpandedSwitch.isChecked();
        settings.shrinkBillItems = shrinkBillItemsSwitch.isChecked();
        settings.noInvoiceAdvance = !noInvoiceAdvanceSwitch.isChecked();
        settings.noAnyAdvance = !noAnyAdvanceSwitch.isChecked();
        settings.noAdvanceSettle = !noAdvanceSettleSwitch.isChecked();
        // Only the 4 bit changes. For example, 1 with the switch on becomes 5, and 5 with the
        // switch off becomes 1.
        settings.allowPayModes = allowPayModesSwitch.isChecked() ? settings.allowPayModes | 4 : settings.allowPayModes & ~4;
        settings.allowPartial = allowPartialSwitch.isChecked();

        SocietyApi service = initState().loadingDialog.createService(SocietyApi.class);
        // The request uses the societyId held in the loaded settings object, not the intent extra.
        Call<BillSettings> call = service.updateBillSettings(settings.societyId, settings);
        new ApiCallback<BillSettings>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(BillSettings result) {
                Toast.makeText(getActivity(), "Settings Saved", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent("action");
                intent.putExtra("code", 48);
                // The local broadcast with code 48 goes out before finish, so registered receivers
                // learn the settings changed.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finish();
            }

        };
    }

    /**
     * Binds the layout views to fields. Several ids have generic names such as label1 or switch2,
     * so these assignments are what tie each widget to a setting. errorHandler is created before
     * loadSettings because its callbacks use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        societyId = getIntent().getLongExtra("societyId", 0);
        invoicePrefixInput = findViewById(R.id.invoicePrefix);
        invoiceSuffixInput = findViewById(R.id.invoiceSuffix);
        invoiceNumberInput = findViewById(R.id.invoiceNumber);
        receiptPrefixInput = findViewById(R.id.receiptPrefix);
        receiptSuffixInput = findViewById(R.id.receiptSuffix);
        receiptNoInput = findViewById(R.id.receiptNo);
        defaulterMinInput = findViewById(R.id.label1);
        defaulterInvoiceInput = findViewById(R.id.label2);
        lateItemNameInput = findViewById(R.id.lateItemName);
        invoiceFooterInput = findViewById(R.id.invoiceFooter);
        receiptFooterInput = findViewById(R.id.receiptFooter);
        duesExpandedSwitch = findViewById(R.id.duesExpanded);
        shrinkBillItemsSwitch = findViewById(R.id.shrinkBillItems);
        noInvoiceAdvanceSwitch = findViewById(R.id.switch2);
        noAnyAdvanceSwitch = findViewById(android.R.id.checkbox);
        noAdvanceSettleSwitch = findViewById(R.id.label3);
        allowPayModesSwitch = findViewById(R.id.switch1);
        allowPartialSwitch = findViewById(R.id.switch3);
        billReminderSwitch = findViewById(R.id.billReminder);
        reminderTextView = findViewById(R.id.reminderText);
        footerImageView = findViewById(R.id.footerImage);
        noImageMessageView = findViewById(R.id.noImageMessage);
        removeImageButton = findViewById(R.id.removeImage);
        errorHandler = new ErrorHandler(this);
        loadSettings();
        footerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFooterImage();
            }
        });
        noImageMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFooterImage();
            }
        });
        // The footer image is fetched from the society's billing image path under the session's
        // base URL.
        String url = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/billing/image";
        // The memory cache is skipped and the disk cache is used. A successful load reveals the
        // remove button, and a failure shows the no-image message. Returning false lets Glide
        // continue its normal handling.
        RequestManagers.forFragmentActivity(this).load(url).centerInside().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                removeImageButton.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                noImageMessageView.setVisibility(View.VISIBLE);
                return false;
            }
        }).into(footerImageView);
        removeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal happens only after the user confirms this dialog.
                DialogUtils.showMessageDialog(BillSettingsActivity.this, "Remove Image", getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        String url = "rest/societies/" + societyId + "/billing/image";
                        // The ApiTask is called on the relative image path. On success it shows
                        // the no-image message, hides the remove button, and clears both the Glide
                        // request and the bitmap on the view.
                        new ApiTask(url, initState(), BillSettingsActivity.this) {
                            @Override
                            protected void onSuccess() {
                                Toast.makeText(getActivity(), "Image removed", Toast.LENGTH_SHORT).show();
                                noImageMessageView.setVisibility(View.VISIBLE);
                                removeImageButton.setVisibility(View.GONE);
                                RequestManagers.forFragmentActivity(BillSettingsActivity.this).clear(footerImageView);
                                footerImageView.setImageBitmap(null);
                            }

                            @Override
                            protected void onError(int statusCode, String message) {
                                errorHandler.showError(message);
                            }

                        };
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bill_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu dispatch: save, invoice or receipt preview, or opening accounts settings; any other
        // item goes to the superclass.
        int i = item.getItemId();
        if (i == R.id.action_save) {
            saveSettings();
            return true;
        }
        if (i == R.id.action_invoice) {
            downloadPreview("invoice");
            return true;
        }
        if (i == R.id.action_receipt) {
            downloadPreview("receipt");
            return true;
        }
        if (i == R.id.action_accounts_settings) {
            Intent intent = new Intent(this, AccountsSettingsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the reminder description for the current frequency: 1 becomes "Everyday", 2 becomes
     * "alternate day", and any other value uses its number.
     */
    private void updateReminderText() {
        reminderTextView.setVisibility(View.VISIBLE);
        if (settings.reminderFrequency == 1) {
            reminderTextView.setText(DialogUtils.fromHtml("<font color='blue'><b>Everyday</b></font> before due date"));
        } else if (settings.reminderFrequency == 2) {
            reminderTextView.setText(DialogUtils.fromHtml("Every <font color='blue'><b>alternate day</b></font> before due date"));
        } else {
            // "rd" is used only for 3; every other value gets "th", so 7 gives "Every 7th Day".
            String suffix = (settings.reminderFrequency == 3) ? "rd" : "th";
            reminderTextView.setText(DialogUtils.fromHtml("Every <font color='blue'><b>" + settings.reminderFrequency + suffix + " Day</b></font> before due date"));
        }
    }

    /**
     * Opens a number dialog prefilled with the current frequency. Its buttons decide whether the
     * reminder switch stays on.
     */
    private void showReminderDialog() {
        View view = View.inflate(this, R.layout.fragment_number_input, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle("Reminder Frequency").setMessage("Enter reminder frequency in number of days for automated payment reminders");
        final EditText reminderInput = view.findViewById(android.R.id.text1);
        reminderInput.setText(String.valueOf(settings.reminderFrequency));
        builder.setView(view);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = reminderInput.getText().toString();
                // Empty or unparsable input becomes 0, meaning no reminder.
                if (value.isEmpty()) {
                    settings.reminderFrequency = 0;
                } else {
                    try {
                        settings.reminderFrequency = NumberFormat.getInstance().parse(value).intValue();
                    } catch (ParseException e) {
                        settings.reminderFrequency = 0;
                    }
                }
                // A value of 0 or less turns the switch off, and its listener then hides the text.
                // A positive value refreshes the description.
                if (settings.reminderFrequency <= 0) {
                    billReminderSwitch.setChecked(false);
                } else {
                    updateReminderText();
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling without a saved frequency turns the switch back off, so it is never
                // left on with frequency 0.
                if (settings.reminderFrequency <= 0) {
                    billReminderSwitch.setChecked(false);
                }
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // On code 49 the settings are reloaded on the UI thread, because loadSettings updates
        // views.
        if (code == 49)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadSettings();
                }
            });
    }

    // request code 7: image picking, 8: storage for the preview download
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. If image-picking permission is granted, picking
        // starts again.
        if (requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFooterImage();
            }
        } else if (requestCode == 8) {
            // The stored export type is replayed and then cleared, so a later grant does not
            // repeat the download.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingExportType != null) {
                downloadPreview(pendingExportType);
                pendingExportType = null;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts the crop activity with guidelines shown. The outcome comes back through
     * onDeferredActivityResult.
     */
    public void pickFooterImage() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent result) {
        // 203: crop activity request, 204: crop error result
        if (requestCode == 203) {
            CropImageView.CropResult cropResult = CropImage.getActivityResult(result);
            // On success, the cropped image's Uri is handed to a new ImageUploadTask, which is
            // kept so finish can cancel it.
            if (resultCode == RESULT_OK) {
                Uri imageUri = cropResult.getUri();
                imageUploadTask = new ImageUploadTask(imageUri);
                imageUploadTask.execute();
            } else if (resultCode == 204) {
                // The crop error's message is shown only when a crop result is present.
                if (cropResult != null) {
                    Exception error = cropResult.getError();
                    errorHandler.showError(error.getMessage());
                }
            }
        }
    }

    @Override
    public void finish() {
        // A running upload is cancelled with interruption allowed before the activity closes.
        if (imageUploadTask != null)
            imageUploadTask.cancel(true);
        super.finish();
    }

    /**
     * Decodes the cropped image off the main thread into a bitmap that fits within 120 by 120. On
     * the UI thread it then shows that bitmap and uploads it with BillImageUploadTask.
     */
    private class ImageUploadTask extends AsyncTask<Void, Void, Boolean> {

        private final Uri imageUri;
        private Bitmap loadedBitmap;

        ImageUploadTask(Uri imageUri) {
            this.imageUri = imageUri;
        }

        @Override
        protected void onPreExecute() {
            // This progress display is closed by dismiss in onPostExecute, whether or not decoding
            // succeeded.
            showProgress("Saving Image");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // get() blocks until Glide finishes, which is allowed here because doInBackground
                // runs off the main thread. Any exception returns false, and then nothing is shown
                // or uploaded.
                loadedBitmap = RequestManagers.forFragmentActivity(BillSettingsActivity.this).asBitmap().load(imageUri).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).centerInside().submit(120, 120).get();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so finish no longer tries to cancel a task that has completed.
            imageUploadTask = null;
            if (success) {
                // Clearing the earlier Glide request on this view stops the server image load from
                // replacing the new bitmap.
                RequestManagers.forFragmentActivity(BillSettingsActivity.this).clear(footerImageView);
                footerImageView.setImageBitmap(loadedBitmap);
                noImageMessageView.setVisibility(View.GONE);
                removeImageButton.setVisibility(View.VISIBLE);
                // The bitmap is shown locally before the upload finishes. Upload warnings go to
                // errorHandler, and success shows a toast.
                new BillImageUploadTask(getSessionId(), societyId, loadedBitmap, BillSettingsActivity.this, new TaskCallback<ResourceState>() {

                    @Override
                    protected void onWarn(int code, String message) {
                        errorHandler.showError(message);
                    }

                    @Override
                    protected void onSuccess(ResourceState result) {
                        Toast.makeText(getActivity(), "Image Updated", Toast.LENGTH_SHORT).show();
                    }

                }).execute();
            }
            // Runs on both outcomes, closing the progress display opened in onPreExecute.
            dismiss();
        }
    }

}
