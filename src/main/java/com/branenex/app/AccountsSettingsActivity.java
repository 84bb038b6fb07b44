/*
 * Lets a user view and edit a society's billing settings and its TDS configurations, sending each
 * change straight to the server through SocietyApi. onCreate starts two independent loads.
 * loadBillSettings fills the GSTIN, PAN and TAN fields and the two switches, and loadTdsConfigs
 * rebuilds the list of TDS rows. Taps and toggles write into the shared billSettings object and
 * then call saveBillSettings, which sends the whole object, broadcasts a local code-49 intent and
 * reloads the TDS list. Tapping a TDS row opens an edit dialog whose OK button validates and
 * updates that one configuration.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiCallback;
import app.api.SocietyApi;

import com.branenex.model.BillSettings;
import com.branenex.model.TdsConfig;
import com.branenex.model.TdsValue;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import retrofit2.Call;

/**
 * Screen for a society's accounting settings: GSTIN, PAN and TAN, the purchase-approval rule, the
 * online-update switch and the TDS configurations. billSettings is null until the first load
 * succeeds, so the click handlers ignore taps until that load has finished.
 */
public class AccountsSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once from the launching intent and used as the path id for every load and for the TDS
     * update. It falls back to 0 when the extra is absent.
     */
    private long societyId;
    private BillSettings billSettings;
    private TextView gstinText;
    private TextView panText;
    private TextView tanText;
    private SwitchCompat expApprovalSwitch;
    private TextView expApprovalText;
    private SwitchCompat allowUpdateSwitch;
    private TextView noTdsText;
    private LinearLayout tdsListLayout;
    /**
     * Single place where load and save failures and the TDS validation messages are shown to the
     * user.
     */
    private ErrorHandler feedbackHelper;

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Only a broadcast carrying code 48 is acted on here; all other codes are ignored.
        if (code== 48)
        {
            // The reload is posted to the UI thread, so the request starts there whichever thread
            // delivered the broadcast.
            runOnUiThread(this::loadBillSettings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        societyId = getIntent().getLongExtra("societyId", 0);
        gstinText = findViewById(R.id.gstin);
        panText = findViewById(R.id.pan);
        tanText = findViewById(R.id.tan);
        expApprovalSwitch = findViewById(R.id.enableExpApproval);
        expApprovalText = findViewById(R.id.expApprovalText);
        // Both switches get their change listeners only inside the bill-settings load callback,
        // not here.
        allowUpdateSwitch = findViewById(R.id.switch1);
        noTdsText = findViewById(android.R.id.text1);
        tdsListLayout = findViewById(android.R.id.list);
        feedbackHelper = new ErrorHandler(this);

        gstinText.setOnClickListener(this);
        panText.setOnClickListener(this);
        tanText.setOnClickListener(this);
        // Only these four views use the activity-level onClick. TDS rows get their own listeners
        // when the list is built.
        expApprovalText.setOnClickListener(this);

        // The two requests are independent and may finish in either order; neither callback reads
        // state the other writes.
        loadBillSettings();
        loadTdsConfigs();
    }

    /**
     * Opens an editable dialog for one TDS configuration. It shows the name and both threshold
     * amounts in input fields, and lists the rate rows of tdsConfig.values read-only below them.
     */
    private void showTdsEditDialog(TdsConfig tdsConfig) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View addView = getLayoutInflater().inflate(R.layout.fragment_tds_config, null);
        builder.setView(addView);

        EditText nameText = addView.findViewById(android.R.id.text1);
        EditText billText = addView.findViewById(android.R.id.icon);
        EditText yearText = addView.findViewById(android.R.id.icon1);
        LinearLayout tdsList = addView.findViewById(android.R.id.list);

        nameText.setText(tdsConfig.name);
        // A null amount leaves its field empty, matching the list rendering, which also tolerates
        // nulls.
        billText.setText(tdsConfig.minAmount == null ? "" : NumberFormat.getInstance().format(tdsConfig.minAmount.doubleValue()));
        // Amounts are formatted with the default-locale NumberFormat, which saveTdsConfig also
        // uses to parse them back. In a US locale 150000 shows as "150,000" and parses back to
        // 150000. The default formatter keeps at most three decimals, so 1.23456 shows as "1.235".
        yearText.setText(tdsConfig.yearAmount == null ? "" : NumberFormat.getInstance().format(tdsConfig.yearAmount.doubleValue()));
        // The date style and pattern follow the device's default locale.
        java.text.DateFormat simpleFormat = SimpleDateFormat.getDateInstance();

        for (TdsValue tdsValue : tdsConfig.values) {
            TextView textView = new TextView(this);
            // toPlainString avoids scientific notation, so a rate stored as 1E+1 prints as "10".
            StringBuilder text = new StringBuilder(tdsValue.tds.toPlainString());
            text.append("%");
            // Either end of the invoice window may be open. Example: tds 2 with only invoiceStart
            // set gives "2% - on or after <date>". With both dates null the row is just "2%".
            if (tdsValue.invoiceStart == null) {
                if (tdsValue.invoiceEnd != null) {
                    text.append(" - on or before ");
                    text.append(simpleFormat.format(tdsValue.invoiceEnd));
                }
            } else {
                if (tdsValue.invoiceEnd == null) {
                    text.append(" - on or after ");
                    text.append(simpleFormat.format(tdsValue.invoiceStart));
                } else {
                    text.append(" - from ");
                    text.append(simpleFormat.format(tdsValue.invoiceStart));
                    text.append(" to ");
                    text.append(simpleFormat.format(tdsValue.invoiceEnd));
                }
            }
            textView.setText(text.toString());
            tdsList.addView(textView);
        }

        // AlertDialog closes on OK by itself. An early return in saveTdsConfig therefore only
        // shows its error, and the typed values are discarded with the closed dialog.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> saveTdsConfig(nameText, billText, yearText, tdsConfig, dialog, which));
        builder.show();
    }

    private void loadBillSettings() {
        // societyId is passed for both arguments of getBillSettings.
        Call<BillSettings> call = initState().retrofit.create(SocietyApi.class).getBillSettings(societyId, societyId);
        new ApiCallback<BillSettings>(call, initState(), this) {
            @Override
            public void onSuccess(BillSettings data) {
                // Setting this field unblocks onClick and the approval dialog, which all
                // dereference billSettings.
                billSettings = data;
                // Each enable flag decides whether its stored number is shown or replaced with the
                // "not specified" string. An enabled flag with a null number shows an empty field.
                if (data.enableGst) {
                    gstinText.setText(data.gstNumber);
                }
                else {
                    gstinText.setText(R.string.not_specified);
                }
                if (data.enablePan) {
                    panText.setText(data.panNo);
                }
                else {
                    panText.setText(R.string.not_specified);
                }
                if (data.enableTds) {
                    tanText.setText(data.tanNo);
                }
                else {
                    tanText.setText(R.string.not_specified);
                }
                updateExpenseApprovalText();
                // On the first load, the listeners are attached only after setChecked, so applying
                // the loaded state does not open the approval dialog or trigger a save.
                expApprovalSwitch.setChecked(billSettings.expenseApproval > 0);
                expApprovalSwitch.setOnCheckedChangeListener(this::onExpenseApprovalToggled);
                allowUpdateSwitch.setChecked(billSettings.allowUpdateOnline);
                allowUpdateSwitch.setOnCheckedChangeListener(this::onAllowUpdateToggled);
            }

            @Override
            public void onError(int errorCode, String title) {
                feedbackHelper.showError(title);
            }

            // Turning the switch on opens the dialog, which sets the count when OK is pressed.
            // Turning it off immediately writes a count of 0, clears the summary and saves.
            private void onExpenseApprovalToggled(CompoundButton compoundButton, boolean ischecked) {
                if (ischecked) {
                    showExpenseApprovalDialog();
                } else {
                    billSettings.expenseApproval = 0;
                    expApprovalText.setText("");
                    saveBillSettings();
                }
            }

            // The new state is not passed along; saveBillSettings reads the switch itself.
            private void onAllowUpdateToggled(CompoundButton compoundButton, boolean ischecked) {
                saveBillSettings();
            }
        };
    }

    private void loadTdsConfigs() {
        Call<List<TdsConfig>> call = initState().retrofit.create(SocietyApi.class).listTdsConfigs(societyId);
        new ApiCallback<List<TdsConfig>>(call, initState(), this) {
            @Override
            public void onSuccess(List<TdsConfig> tdsConfigList) {
                // Clearing first keeps a reload, such as the one after each save, from appending
                // duplicate rows.
                tdsListLayout.removeAllViews();
                // Visibility of the text1 view is set from the list size on every load.
                if (tdsConfigList.isEmpty()) {
                    noTdsText.setVisibility(View.GONE);
                }
                else {
                    noTdsText.setVisibility(View.VISIBLE);
                }
                int color= ContextCompat.getColor(AccountsSettingsActivity.this, R.color.colorAccent);
                for (TdsConfig tdsConfig: tdsConfigList)
                {
                    TextView textView = new TextView(AccountsSettingsActivity.this);
                    // Builds the row label from the name plus whichever thresholds are above zero.
                    // With minAmount 50000 and yearAmount 200000 it reads "<name> if bill taxable
                    // amount is 50000 or higher, or yearly taxable amount is 200000 or higher".
                    // With neither above zero only the name is shown.
                    StringBuilder text = new StringBuilder(tdsConfig.name);
                    boolean oneAmounntED = false;
                    if (tdsConfig.minAmount != null && tdsConfig.minAmount.compareTo(BigDecimal.ZERO)>0)
                    {
                        oneAmounntED = true;
                        text.append(" if bill taxable amount is ");
                        text.append(tdsConfig.minAmount.toPlainString());
                        text.append(" or higher");
                    }
                    if (tdsConfig.yearAmount != null && tdsConfig.yearAmount.compareTo(BigDecimal.ZERO)>0)
                    {
                        // The flag picks the joining words, so that "if" appears once whether one
                        // or both thresholds are present.
                        if (oneAmounntED)
                        {
                            text.append(", or");
                        }
                        else
                        {
                            text.append(" if");
                        }
                        text.append(" yearly taxable amount is ");
                        text.append(tdsConfig.yearAmount.toPlainString());
                        text.append(" or higher");
                    }
                    textView.setText(text.toString());
                    textView.setTextColor(color);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // This margin is in raw pixels, not dp.
                    layoutParams.topMargin=20;
                    textView.setLayoutParams(layoutParams);
                    // The row keeps a reference to its config, and the click handler reads it back
                    // to open the edit dialog on that same object.
                    textView.setTag(tdsConfig);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AccountsSettingsActivity.this.showTdsEditDialog((TdsConfig) view.getTag());
                        }
                    });
                    tdsListLayout.addView(textView);
                }
            }

            @Override
            public void onError(int errorCode, String title) {
                feedbackHelper.showError(title);
            }
        };
    }

    /**
     * Validates the dialog input, copies it into the tdsConfig object and sends the update. The
     * dialog and which arguments are not read.
     */
    private void saveTdsConfig(EditText nameText, EditText billText, EditText yearText, TdsConfig tdsConfig, DialogInterface dialog, int which) {
        String newName = nameText.getText().toString().trim();
        String billAmountText = billText.getText().toString().trim();
        String yearAmountText = yearText.getText().toString().trim();

        // The name is trimmed first, so a name made only of spaces counts as empty.
        if (newName.isEmpty()) {
            feedbackHelper.showError("TDS Name is required");
            return;
        }
        // Empty fields count as zero and do not cause an error on their own. Parsing uses the
        // default locale, so "1,500.50" becomes 1500.5 in a US locale. The text goes through a
        // double before becoming a BigDecimal.
        BigDecimal billAmount = BigDecimal.ZERO;
        if (!billAmountText.isEmpty()) {
            try {
                billAmount = BigDecimal.valueOf(NumberFormat.getInstance().parse(billAmountText).doubleValue());
            } catch (ParseException e) {
                feedbackHelper.showError(e.getMessage());
                return;
            }
        }
        BigDecimal yearAmount = BigDecimal.ZERO;
        if (!yearAmountText.isEmpty()) {
            try {
                yearAmount = BigDecimal.valueOf(NumberFormat.getInstance().parse(yearAmountText).doubleValue());
            } catch (ParseException e) {
                feedbackHelper.showError(e.getMessage());
                return;
            }
        }
        // At least one threshold must be strictly positive. Entering 0 and 0, or leaving both
        // fields blank, is rejected here.
        if (billAmount.compareTo(BigDecimal.ZERO) <= 0 && yearAmount.compareTo(BigDecimal.ZERO) <= 0) {
            feedbackHelper.showError("One of bill minimum or year minimum taxable amount is required");
            return;
        }
        // The edits go into the same object held in the row's tag before the request runs. If the
        // update fails, the object keeps them until the list is reloaded.
        tdsConfig.name = newName;
        tdsConfig.minAmount = billAmount;
        tdsConfig.yearAmount = yearAmount;
        Call<TdsConfig> call = initState().retrofit.create(SocietyApi.class).updateTdsConfig(societyId, tdsConfig.id, tdsConfig);
        new ApiCallback<TdsConfig>(call, initState(), this) {
            @Override
            public void onSuccess(TdsConfig data) {
                Toast.makeText(AccountsSettingsActivity.this, "Tds Config Updated Successfully", Toast.LENGTH_SHORT).show();
                // A reload rebuilds every row from the server's list, so the edited row shows the
                // stored values.
                loadTdsConfigs();
            }

            @Override
            public void onError(int errorCode, String error) {
                feedbackHelper.showError(error);
            }
        };
    }

    /**
     * Applies the approval dialog: a count, self-approval, the allowComplete box stored as
     * rejectedExpense, and salary approval. It then refreshes the summary and saves. The dialog
     * and which arguments are not read.
     */
    private void saveExpenseApproval(EditText approval, CheckBox checkBox, CheckBox allowComplete, CheckBox checkBox2, DialogInterface dialog, int which) {
        String value = approval.getText().toString();
        int expenseApproval = 0;
        if (!value.isEmpty()) {
            try {
                // NumberFormat.parse reads the longest valid prefix and intValue truncates. "3abc"
                // gives 3, "2.7" gives 2, and "-1" gives -1.
                expenseApproval = NumberFormat.getInstance().parse(value).intValue();
            } catch (ParseException e) {
                // unparsable input leaves the approval count at 0
            }
        }
        billSettings.expenseApproval = expenseApproval;
        billSettings.selfExpense = checkBox.isChecked();
        billSettings.rejectedExpense = allowComplete.isChecked();
        billSettings.salaryApproval = checkBox2.isChecked();
        // A count of zero or less turns the switch off. If the switch was on, this also runs its
        // change listener, which writes 0 and saves.
        if (billSettings.expenseApproval <= 0) {
            expApprovalSwitch.setChecked(false);
        }
        updateExpenseApprovalText();
        saveBillSettings();
    }

    /**
     * Cancelling with no positive count left turns the switch back off, so the switch does not
     * stay on without a count.
     */
    private void cancelExpenseApproval(DialogInterface dialog, int which) {
        if (billSettings.expenseApproval <= 0) {
            expApprovalSwitch.setChecked(false);
        }
        dialog.cancel();
    }

    private void saveBillSettings() {
        // The model's allowUpdateOnline is taken from the switch on every save, so a save started
        // from any field also carries the current switch state.
        billSettings.allowUpdateOnline = allowUpdateSwitch.isChecked();
        // The whole settings object is sent, using the societyId stored in it rather than the
        // activity field.
        Call<BillSettings> call = initState().retrofit.create(SocietyApi.class).updateBillSettings(billSettings.societyId, billSettings);
        new ApiCallback<BillSettings>(call, initState(), this) {
            @Override
            public void onSuccess(BillSettings data) {
                Toast.makeText(AccountsSettingsActivity.this.getActivity(), "Settings Saved", Toast.LENGTH_SHORT).show();
                // After a successful save, the code-49 broadcast is sent with action "action" over
                // LocalBroadcastManager, which delivers only within this app.
                Intent intent = new Intent("action");
                intent.putExtra("code", 49);
                LocalBroadcastManager.getInstance(AccountsSettingsActivity.this.getActivity()).sendBroadcast(intent);
                loadTdsConfigs();
            }

            @Override
            public void onError(int errorCode, String title) {
                feedbackHelper.showError(title);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Taps before the first successful load are ignored, because every branch reads or writes
        // billSettings.
        if (billSettings == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.gstin) {
            // The visible-password input variation keeps the keyboard from offering suggestions or
            // autocorrect for the identifier.
            DialogUtils.showOptionalTextInputDialog(this, "GST Number", "Provide society GST Number", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, billSettings.gstNumber, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String str) {
                    // The entered text is stored even when empty, and the enable flag follows it.
                    // Empty clears enableGst, anything else sets it. The PAN and TAN branches
                    // below do the same with enablePan and enableTds.
                    billSettings.gstNumber = str;
                    if (str.isEmpty()) {
                        billSettings.enableGst = false;
                        gstinText.setText(R.string.not_specified);
                    }
                    else {
                        billSettings.enableGst = true;
                        gstinText.setText(billSettings.gstNumber);
                    }
                    saveBillSettings();
                }

                // Cancelling leaves the model and the field unchanged and sends nothing.
                @Override
                public void onTextCancelled() {
                }
            });
        } else if (id == R.id.expApprovalText) {
            showExpenseApprovalDialog();
        } else if (id == R.id.pan) {
            DialogUtils.showOptionalTextInputDialog(this, "Society PAN", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, billSettings.panNo, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String str) {
                    billSettings.panNo = str;
                    if (str.isEmpty()) {
                        billSettings.enablePan = false;
                        panText.setText(R.string.not_specified);
                    }
                    else {
                        billSettings.enablePan = true;
                        panText.setText(billSettings.panNo);
                    }
                    saveBillSettings();
                }

                @Override
                public void onTextCancelled() {
                }
            });
        } else if (id == R.id.tan) {
            DialogUtils.showOptionalTextInputDialog(this, "Society TAN", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, billSettings.tanNo, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String str) {
                    billSettings.tanNo = str;
                    if (str.isEmpty()) {
                        billSettings.enableTds = false;
                        tanText.setText(R.string.not_specified);
                    }
                    else {
                        billSettings.enableTds = true;
                        tanText.setText(billSettings.tanNo);
                    }
                    saveBillSettings();
                }

                @Override
                public void onTextCancelled() {
                }
            });
        }
    }

    /**
     * Summarises the approval rule in the text view. A count of 3 with selfExpense set shows "Need
     * 3 Approval(s), Allow Self Approval". A count of zero or less clears it. rejectedExpense and
     * salaryApproval are not shown here.
     */
    private void updateExpenseApprovalText() {
        StringBuilder builder;
        String suffix;
        if (billSettings.expenseApproval <= 0) {
            expApprovalText.setText("");
            return;
        }
        TextView textView = expApprovalText;
        builder = new StringBuilder();
        builder.append("Need ");
        builder.append(billSettings.expenseApproval);
        builder.append(" Approval(s)");
        if (billSettings.selfExpense) {
            suffix = ", Allow Self Approval";
        } else {
            suffix = "";
        }
        builder.append(suffix);
        textView.setText(builder.toString());
    }

    /**
     * Builds the purchase-approval dialog preset from billSettings. The OK button routes to
     * saveExpenseApproval and Cancel routes to cancelExpenseApproval.
     */
    private void showExpenseApprovalDialog() {
        View inflate = getLayoutInflater().inflate(R.layout.dialog_exp_app_setting, null);
        EditText editText = inflate.findViewById(android.R.id.text1);
        CheckBox checkBox = inflate.findViewById(R.id.checkbox);
        CheckBox checkBox2 = inflate.findViewById(R.id.allowComplete);
        CheckBox checkBox3 = inflate.findViewById(R.id.salaryApproval);
        if (billSettings.expenseApproval > 0) {
            editText.setText(String.valueOf(billSettings.expenseApproval));
        }
        else {
            // With no positive count stored, the field is pre-filled with 2.
            editText.setText("2");
        }
        checkBox.setChecked(billSettings.selfExpense);
        checkBox2.setChecked(billSettings.rejectedExpense);
        checkBox3.setChecked(billSettings.salaryApproval);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        AlertDialog.Builder title = builder.setTitle("Purchase Approval");
        // The dialog cannot be dismissed with back or an outside tap, so it closes only through OK
        // or Cancel, which both bring the switch in line with the count.
        AlertDialog.Builder cancelable = title.setView(inflate).setCancelable(false);
        cancelable.setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> saveExpenseApproval(editText, checkBox, checkBox2, checkBox3, dialogInterface, i));
        cancelable.setNegativeButton(getString(android.R.string.cancel), (dialogInterface, i) -> cancelExpenseApproval(dialogInterface, i));
        builder.show();
    }
}
