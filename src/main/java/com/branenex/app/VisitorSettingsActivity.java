/*
 * Provides the screen where a society's visitor-gate options and gatekeeper logins are viewed and
 * edited. onCreate fetches the society's VisitorSettings with getGateSettings and copies it into
 * switches and spinners. After that, each switch, spinner or reminder change goes through
 * saveSettings, which copies the widgets back into the same settings object and sends all of it
 * with updateGateSettings. Gatekeeper rows are built from settings.gateKeepers, and the add, edit
 * and remove actions each end by rebuilding or reloading that list. The two exit reminders, for
 * visitors and for management, each pair a switch with a config dialog and a summary line.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.branenex.model.GateKeeper;
import com.branenex.model.VisitorSettings;

import app.api.ApiCallback;
import app.api.VisitorService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

public class VisitorSettingsActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout gateKeeperContainer;

    /**
     * Null until getGateSettings succeeds. saveSettings returns early while it is null, and every
     * other method here that reads it expects it to be loaded.
     */
    private VisitorSettings settings;

    /**
     * Read from the "societyId" intent extra, which defaults to 0 when absent. It is used in every
     * request path here, except the settings update, which uses settings.societyId.
     */
    private long societyId;

    private SwitchCompat enableOtp;

    private SwitchCompat enableExpected;

    private SwitchCompat enableApproval;

    private SwitchCompat enableIVR;

    private SwitchCompat hideParcel;

    private SwitchCompat showVehicles;

    private SwitchCompat showFlats;

    private SwitchCompat hideIntercom;

    private SwitchCompat ringStaffEntry;

    private SwitchCompat enableSharing;

    private SwitchCompat visitorAlert;

    private SwitchCompat visitorAlertMgmt;

    private TextView visitorAlertText;

    private TextView visitorAlertMgmtText;

    /**
     * Its selected position indexes the days array in saveSettings; position 3, for example, means
     * a 5-day limit.
     */
    private Spinner historyDays;

    /**
     * Its selected position indexes the months array in saveSettings; position 2, for example,
     * means 24 months.
     */
    private Spinner validity;

    private ErrorHandler messenger;

    private void showKeeperDialog(final GateKeeper keeper){
        // Serves both adding and editing. The name and login id are prefilled from keeper, and the
        // password field starts empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(VisitorSettingsActivity.this,
                R.style.AlertDialogTheme);
        View view = View.inflate(this, R.layout.fragment_gatekeeper_login, null);
        final EditText name = (EditText) view.findViewById(android.R.id.text1);
        final EditText loginId = (EditText) view.findViewById(android.R.id.text2);
        final EditText password = (EditText) view.findViewById(R.id.nbmText1);
        name.setText(keeper.name);
        loginId.setText(keeper.loginId);
        // A keeper whose id is zero or less is treated as new. This decides between the add and
        // update calls and whether a password is mandatory.
        final boolean isNew = keeper.id<=0;
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        saveGateKeeper(name, loginId, password, isNew, keeper, dialog, which)).show();
    }

    /**
     * Replaces settings.gateKeepers with the server's list and redraws the rows. It is used after
     * edits and removals, so the list reflects the server's state.
     */
    private void loadGateKeepers(){
        VisitorService visitorService = initState().retrofit.create(VisitorService.class);
        retrofit2.Call<List<GateKeeper>> listCall = visitorService.getGatekeepers(societyId);
        new ApiCallback<List<GateKeeper>>(listCall, initState(), this) {
            @Override
            public void onError(int status, String error) {
                messenger.showError(error);
            }

            @Override
            public void onSuccess(List<GateKeeper> data) {
                settings.gateKeepers = data;
                refreshGateKeeperList();
            }
        };
    }

    private void saveGateKeeper(EditText name, EditText loginId, EditText password, boolean isNew,
                                GateKeeper keeper, DialogInterface dialog, int which){
        // The name and login id must be non-blank. The password is required only for a new keeper,
        // so an edit with a blank password still goes through.
        String nameStr = name.getText().toString();
        if(nameStr.trim().isEmpty()){
            messenger.showError("Name is required");
            return;
        }
        String loginIdStr = loginId.getText().toString();
        if(loginIdStr.trim().isEmpty()){
            messenger.showError("Login Id is required");
            return;
        }
        String passwordStr = password.getText().toString();
        if(isNew && passwordStr.trim().isEmpty()){
            messenger.showError("Password is required");
            return;
        }
        // For an edit, keeper is the object held in settings.gateKeepers and tagged on its row, so
        // these assignments change the listed entry directly.
        keeper.name = nameStr;
        keeper.loginId = loginIdStr;
        keeper.password = passwordStr;
        keeper.societyId = societyId;
        VisitorService visitorService = initState().retrofit.create(VisitorService.class);
        retrofit2.Call<GateKeeper> keeperCall = isNew ? visitorService.addGatekeeper(societyId, keeper) :
                visitorService.updateGatekeeper(societyId, keeper.id, keeper);
        new ApiCallback<GateKeeper>(keeperCall, initState(), this) {
            @Override
            public void onError(int status, String error) {
                // This one status code gets a login-id message. Any other status shows the
                // server's error text.
                if(status == 50026){
                    messenger.showError("Login Id not available. Please provide a different id");
                } else {
                    messenger.showError(error);
                }
            }

            @Override
            public void onSuccess(GateKeeper data) {
                Toast.makeText(VisitorSettingsActivity.this, R.string.updated_successfully,
                        Toast.LENGTH_SHORT).show();
                // A new keeper is appended from the server's response, so the row gets the id the
                // server assigned. An edit reloads the whole list instead.
                if(isNew) {
                    settings.gateKeepers.add(data);
                    refreshGateKeeperList();
                } else {
                    loadGateKeepers();
                }
            }
        };
    }

    @Override
    public void onClick(View view){
        // The add button opens the dialog with a fresh GateKeeper. The two summary texts reopen
        // their reminder dialogs so existing values can be changed.
        if(view.getId() == android.R.id.button2){
            showKeeperDialog(new GateKeeper());
        } else if(view.getId() == R.id.visitorAlertText){
            showVisitorAlertDialog();
        } else if(view.getId() == R.id.visitorAlertMgmtText){
            showVisitorAlertMgmtDialog();
        }
    }

    /**
     * Both arguments are ignored. Any switch change saves the complete settings object, not just
     * the one toggled value.
     */
    private void onSwitchChanged(CompoundButton c, boolean checked){
        saveSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        gateKeeperContainer = (LinearLayout) findViewById(R.id.loginId);
        View addKeeper = findViewById(android.R.id.button2);
        enableOtp = (SwitchCompat) findViewById(R.id.enableOtp);
        enableExpected = (SwitchCompat) findViewById(R.id.enableExpected);
        enableApproval = (SwitchCompat) findViewById(R.id.enableApproval);
        enableIVR = (SwitchCompat) findViewById(R.id.enableIVR);
        hideParcel = (SwitchCompat) findViewById(R.id.keepParcel);
        showVehicles = (SwitchCompat) findViewById(R.id.showVehicles);
        showFlats = (SwitchCompat) findViewById(R.id.showFlats);
        hideIntercom = (SwitchCompat) findViewById(R.id.intercomOut);
        ringStaffEntry = (SwitchCompat) findViewById(R.id.ringStaff);
        enableSharing = (SwitchCompat) findViewById(R.id.enableSharing);
        visitorAlert = (SwitchCompat) findViewById(R.id.visitorAlert);
        visitorAlertText = (TextView) findViewById(R.id.visitorAlertText);
        visitorAlertMgmt = (SwitchCompat) findViewById(R.id.visitorAlertMgmt);
        visitorAlertMgmtText = (TextView) findViewById(R.id.visitorAlertMgmtText);
        historyDays = findViewById(R.id.maxCount);
        validity = findViewById(R.id.label1);
        visitorAlertText.setOnClickListener(this);
        visitorAlertMgmtText.setOnClickListener(this);
        addKeeper.setOnClickListener(this);
        messenger = new ErrorHandler(this);
        // A single listener instance is shared by all ten switches. It is attached only inside the
        // delayed runnable further down.
        final SwitchCompat.OnCheckedChangeListener switchListener = this::onSwitchChanged;

        VisitorService visitorService = initState().retrofit.create(VisitorService.class);
        retrofit2.Call<VisitorSettings> settingsCall = visitorService.getGateSettings(societyId);
        new ApiCallback<VisitorSettings>(settingsCall, initState(), this) {

            @Override
            public void onError(int status, String error) {
                messenger.showError(error);
            }

            @Override
            public void onSuccess(VisitorSettings data) {
                // The list must be drawn and the widgets set before the save listeners exist.
                // Setting them now cannot trigger saveSettings.
                settings = data;
                refreshGateKeeperList();
                enableOtp.setChecked(settings.enableOtp);
                enableExpected.setChecked(settings.enableExpected);
                enableApproval.setChecked(settings.enableApproval);
                enableIVR.setChecked(settings.enableIVR);
                // This switch shows the negation of noParcel, and saveSettings writes back the
                // negation, so loading and saving keep the stored value. showFlats and
                // hideIntercom use the same inversion.
                hideParcel.setChecked(!settings.noParcel);
                showVehicles.setChecked(settings.showVehicles);
                showFlats.setChecked(!settings.hideFlats);
                hideIntercom.setChecked(!settings.noIntercom);
                ringStaffEntry.setChecked(data.ringStaffEntry);
                enableSharing.setChecked(settings.enableSharing);

                // These cases mirror the days array in saveSettings. For example, a limit of 10
                // selects position 4, and 4 maps back to 10. A limit not listed leaves the
                // spinner's selection unchanged.
                switch(settings.historyDayLimit){
                    case 1: historyDays.setSelection(0); break;
                    case 2: historyDays.setSelection(1); break;
                    case 3: historyDays.setSelection(2); break;
                    case 5: historyDays.setSelection(3); break;
                    case 10: historyDays.setSelection(4); break;
                    case 20: historyDays.setSelection(5); break;
                    case 30: historyDays.setSelection(6); break;
                    case 60: historyDays.setSelection(7); break;
                }
                // Mirrors the months array in saveSettings: 36 months selects position 3, and
                // position 3 maps back to 36.
                switch(settings.expiryMonths){
                    case 6: validity.setSelection(0); break;
                    case 12: validity.setSelection(1); break;
                    case 24: validity.setSelection(2); break;
                    case 36: validity.setSelection(3); break;
                    case 48: validity.setSelection(4); break;
                    case 60: validity.setSelection(5); break;
                }

                // The switch is checked before its listener is attached below, so turning it on
                // here does not open the config dialog.
                if(settings.exitReminder > 0){
                    showVisitorAlertSummary();
                    visitorAlert.setChecked(true);
                }

                if(settings.exitReminderMgmt > 0){
                    showVisitorAlertMgmtSummary();
                    visitorAlertMgmt.setChecked(true);
                }

                // Turning the switch on opens the dialog to collect the delay and frequency.
                // Turning it off clears the delay to 0, hides the summary and saves immediately.
                final CompoundButton.OnCheckedChangeListener visitorAlertListener = (c, checked) -> {
                    if(checked){
                        showVisitorAlertDialog();
                    } else {
                        settings.exitReminder = 0;
                        visitorAlertText.setVisibility(View.GONE);
                        saveSettings();
                    }
                };
                final CompoundButton.OnCheckedChangeListener visitorAlertMgmtListener = (c, checked) -> {
                    if(checked){
                        showVisitorAlertMgmtDialog();
                    } else {
                        settings.exitReminderMgmt = 0;
                        visitorAlertMgmtText.setVisibility(View.GONE);
                        saveSettings();
                    }
                };

                // These are attached right away, unlike the others. Later setChecked(false) calls
                // from the dialog handlers go through them and trigger the clear-and-save branch.
                visitorAlert.setOnCheckedChangeListener(visitorAlertListener);
                visitorAlertMgmt.setOnCheckedChangeListener(visitorAlertMgmtListener);
                // attach the saving listeners only after the loaded values have settled
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableOtp.setOnCheckedChangeListener(switchListener);
                        enableExpected.setOnCheckedChangeListener(switchListener);
                        enableApproval.setOnCheckedChangeListener(switchListener);
                        enableIVR.setOnCheckedChangeListener(switchListener);
                        hideParcel.setOnCheckedChangeListener(switchListener);
                        showVehicles.setOnCheckedChangeListener(switchListener);
                        showFlats.setOnCheckedChangeListener(switchListener);
                        hideIntercom.setOnCheckedChangeListener(switchListener);
                        ringStaffEntry.setOnCheckedChangeListener(switchListener);
                        enableSharing.setOnCheckedChangeListener(switchListener);

                        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                saveSettings();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        };

                        // The same listener serves both spinners. Any selection change saves the
                        // whole settings object.
                        historyDays.setOnItemSelectedListener(listener);
                        validity.setOnItemSelectedListener(listener);
                    }
                }, 1000);
            }
        };
    }

    /**
     * Runs on the cancel button. If no delay was set yet, as when the user just toggled the switch
     * on, the switch is turned back off, and its listener then clears the reminder and saves.
     */
    private void cancelVisitorAlert(DialogInterface d, int which){
        if(settings.exitReminder <= 0){
            visitorAlert.setChecked(false);
        }
        d.dismiss();
    }

    /**
     * An empty delay field turns the reminder off. If the switch was on, unchecking it runs its
     * listener, which hides the summary and saves with a delay of 0.
     */
    private void saveVisitorAlert(EditText manualText, EditText freqText, DialogInterface d, int which){
        String manual = manualText.getText().toString();
        String freq = freqText.getText().toString();
        if(manual.isEmpty()){
            visitorAlert.setChecked(false);
            settings.exitReminder = 0;
            return;
        }
        // Numbers are parsed with the default locale, so a locale with comma grouping reads
        // "1,000" as 1000. If either value fails to parse, neither is changed and an error is
        // shown.
        try{
            // parse reads a leading number and ignores trailing text, and intValue truncates:
            // "12abc" gives 12 and "7.9" gives 7. An empty frequency field fails to parse and
            // shows the error.
            int delay = NumberFormat.getInstance().parse(manual).intValue();
            int frequency = NumberFormat.getInstance().parse(freq).intValue();
            settings.exitReminder = delay;
            settings.exitReminderFreq = frequency;
            showVisitorAlertSummary();
        } catch (ParseException pe){
            messenger.showError("Please enter a valid number");
            return;
        }
        // A parsed delay of 0 or less turns the switch off. That runs its listener's
        // clear-and-save path before the save below.
        if(settings.exitReminder <= 0){
            visitorAlert.setChecked(false);
        }
        saveSettings();
    }

    /**
     * Runs however the dialog closes, including back or an outside tap. The switch stays on only
     * if a positive delay is stored.
     */
    private void onVisitorAlertDismiss(DialogInterface dl){
        if(settings.exitReminder <= 0){
            visitorAlert.setChecked(false);
        }
    }

    private void cancelVisitorAlertMgmt(DialogInterface d, int which){
        if(settings.exitReminderMgmt <= 0){
            visitorAlertMgmt.setChecked(false);
        }
        d.dismiss();
    }

    /**
     * Same flow as saveVisitorAlert, but it works on the management reminder fields and switch.
     */
    private void saveVisitorAlertMgmt(EditText manualText, EditText freqText, DialogInterface d, int which){
        String manual = manualText.getText().toString();
        String freq = freqText.getText().toString();
        if(manual.isEmpty()){
            visitorAlertMgmt.setChecked(false);
            settings.exitReminderMgmt = 0;
            return;
        }
        try{
            int delay = NumberFormat.getInstance().parse(manual).intValue();
            int frequency = NumberFormat.getInstance().parse(freq).intValue();
            settings.exitReminderMgmt = delay;
            settings.exitReminderMgmtFreq = frequency;
            showVisitorAlertMgmtSummary();
        } catch (ParseException pe){
            messenger.showError("Please enter a valid number");
            return;
        }
        if(settings.exitReminderMgmt <= 0){
            visitorAlertMgmt.setChecked(false);
        }
        saveSettings();
    }

    /**
     * Same rule as onVisitorAlertDismiss, applied to the management reminder.
     */
    private void onVisitorAlertMgmtDismiss(DialogInterface dl){
        if(settings.exitReminderMgmt <= 0){
            visitorAlertMgmt.setChecked(false);
        }
    }

    /**
     * Rebuilds every row from scratch. Each row shows "loginId (name)", such as "desk1 (Main
     * Gate)", and the keeper object is stored as the tag of the text, the edit button and the
     * delete icon, so the shared click handlers can recover it.
     */
    private void refreshGateKeeperList(){
        gateKeeperContainer.removeAllViews();
        View.OnClickListener editListener = this::onEditKeeperClick;
        View.OnClickListener deleteListener = this::onDeleteKeeperClick;
        for(GateKeeper keeper: settings.gateKeepers){
            View keeperUI = View.inflate(this, R.layout.gatekeeper_login, null);
            TextView loginId = (TextView) keeperUI.findViewById(android.R.id.text1);
            loginId.setText(keeper.loginId + " (" + keeper.name +")");
            loginId.setTag(keeper);
            loginId.setOnClickListener(editListener);
            Button editButton = (Button) keeperUI.findViewById(android.R.id.button1);
            editButton.setTag(keeper);
            editButton.setOnClickListener(editListener);
            ImageView deleteIcon = (ImageView) keeperUI.findViewById(android.R.id.icon);
            deleteIcon.setTag(keeper);
            deleteIcon.setOnClickListener(deleteListener);
            gateKeeperContainer.addView(keeperUI);
        }
    }

    private void onEditKeeperClick(View view){
        GateKeeper keeper = (GateKeeper)view.getTag();
        showKeeperDialog(keeper);
    }

    /**
     * Asks for confirmation first. On confirm, a request goes to a path such as
     * "rest/societies/7/gatekeepers/3" for society 7 and keeper 3, and on success the list is
     * reloaded from the server.
     */
    private void onDeleteKeeperClick(View view){
        GateKeeper keeper = (GateKeeper)view.getTag();
        DialogUtils.showMessageDialog(this, "Remove " + keeper.loginId, getString(R.string.are_you_sure),
                true, () -> {
                    String uri = "rest/societies/" + societyId + "/gatekeepers/" + keeper.id;
                    new ApiTask(uri, initState(), this){
                        @Override
                        public void onError(int status, String error) {
                            messenger.showError(error);
                        }

                        @Override
                        protected void onSuccess() {
                            loadGateKeepers();
                        }
                    };
                });
    }

    /**
     * Does nothing until settings are loaded. An enabled reminder needs a frequency of at least 5:
     * with a delay of 30 and a frequency of 3, an error shows and the method returns before any
     * widget value is copied or sent.
     */
    private void saveSettings(){
        if(settings == null) return;
        if(settings.exitReminder > 0){
            if(settings.exitReminderFreq < 5){
                messenger.showError("Visitor alert reminder frequency should be at-least 5 minutes");
                return;
            }
        }
        if(settings.exitReminderMgmt > 0){
            if(settings.exitReminderMgmtFreq < 5){
                messenger.showError("Visitor alert reminder frequency for management " +
                        "should be at-least 5 minutes");
                return;
            }
        }
        settings.enableOtp = enableOtp.isChecked();
        settings.enableExpected = enableExpected.isChecked();
        settings.enableApproval = enableApproval.isChecked();
        settings.enableIVR = enableIVR.isChecked();
        settings.noParcel = !hideParcel.isChecked();
        settings.showVehicles = showVehicles.isChecked();
        settings.hideFlats = !showFlats.isChecked();
        settings.noIntercom = !hideIntercom.isChecked();
        settings.ringStaffEntry = ringStaffEntry.isChecked();
        settings.enableSharing = enableSharing.isChecked();
        // The indexes mirror the switches in onCreate. The array order and the spinners' positions
        // must stay in step, or the wrong limit is saved.
        int[] days = {1, 2, 3, 5, 10, 20, 30, 60};
        settings.historyDayLimit = days[historyDays.getSelectedItemPosition()];
        int[] months = {6, 12, 24, 36, 48, 60};
        settings.expiryMonths = months[validity.getSelectedItemPosition()];
        VisitorService visitorService = initState().retrofit.create(VisitorService.class);
        retrofit2.Call<VisitorSettings> settingsCall = visitorService.updateGateSettings(settings.societyId, settings);
        new ApiCallback<VisitorSettings>(settingsCall, initState(), this) {
            @Override
            public void onError(int status, String error) {
                messenger.showError(error);
            }

            @Override
            public void onSuccess(VisitorSettings data) {
                Toast.makeText(VisitorSettingsActivity.this, R.string.updated_successfully, Toast.LENGTH_SHORT).show();
                Intent settingsIntent = new Intent("action");
                settingsIntent.putExtra("code", 22);
                settingsIntent.putExtra("societyId", societyId);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VisitorSettingsActivity.this).sendBroadcast(settingsIntent);
                VisitorActivity.visitorSettings = data;
            }
        };
    }

    /**
     * Prefills the fields with the current delay and frequency, formatted in the default locale,
     * so the parse in saveVisitorAlert reads them back the same way. A delay of 1000 shows as
     * "1,000" where comma grouping applies.
     */
    private void showVisitorAlertDialog(){
        View view = View.inflate(this, R.layout.fragment_visitor_alert_config, null);
        EditText manual = (EditText) view.findViewById(android.R.id.text1);
        EditText freq = (EditText) view.findViewById(android.R.id.text2);
        manual.setText(NumberFormat.getInstance().format(settings.exitReminder));
        freq.setText(NumberFormat.getInstance().format(settings.exitReminderFreq));
        AlertDialog.Builder builder = new AlertDialog.Builder(VisitorSettingsActivity.this,
                R.style.AlertDialogTheme);
        builder.setTitle("Configure Visitor Alert")
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dl, w) -> saveVisitorAlert(manual, freq, dl, w))
                .setNegativeButton(android.R.string.cancel, (dl, w) -> cancelVisitorAlert(dl, w))
                .setOnDismissListener(this::onVisitorAlertDismiss)
                .show();
    }

    /**
     * Same dialog layout and title as the visitor version, but wired to the management reminder
     * fields and handlers.
     */
    private void showVisitorAlertMgmtDialog(){
        View view = View.inflate(this, R.layout.fragment_visitor_alert_config, null);
        EditText manual = (EditText) view.findViewById(android.R.id.text1);
        EditText freq = (EditText) view.findViewById(android.R.id.text2);
        manual.setText(NumberFormat.getInstance().format(settings.exitReminderMgmt));
        freq.setText(NumberFormat.getInstance().format(settings.exitReminderMgmtFreq));
        AlertDialog.Builder builder = new AlertDialog.Builder(VisitorSettingsActivity.this,
                R.style.AlertDialogTheme);
        builder.setTitle("Configure Visitor Alert")
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dl, w) -> saveVisitorAlertMgmt(manual, freq, dl, w))
                .setNegativeButton(android.R.string.cancel, (dl, w) -> cancelVisitorAlertMgmt(dl, w))
                .setOnDismissListener(this::onVisitorAlertMgmtDismiss)
                .show();
    }

    /**
     * Makes the summary visible and fills it from the stored values. With a delay of 30 and a
     * frequency of 10 it reads "After 30 minutes. Frequency: 10 minutes", with the first part in
     * bold blue.
     */
    private void showVisitorAlertSummary(){
        visitorAlertText.setVisibility(View.VISIBLE);
        visitorAlertText.setText(DialogUtils.fromHtml("After <font color='blue'><b>" + settings.exitReminder + " minutes</b></font>. Frequency: "
                + settings.exitReminderFreq + " minutes"));
    }

    /**
     * Same summary format, built from the management reminder's delay and frequency.
     */
    private void showVisitorAlertMgmtSummary(){
        visitorAlertMgmtText.setVisibility(View.VISIBLE);
        visitorAlertMgmtText.setText(DialogUtils.fromHtml("After <font color='blue'><b>" + settings.exitReminderMgmt + " minutes</b></font>. Frequency: "
                + settings.exitReminderMgmtFreq + " minutes"));
    }

}
