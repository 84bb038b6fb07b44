/*
 * Shows a dialog for choosing a TDS configuration for an order and for editing the TDS and payable
 * amounts. newInstance stores the starting values in the arguments, and onCreate reads them back.
 * onCreateDialog then builds the view, which fetches the society's configs, filters them by vendor
 * category and preselects the stored config. Picking another config asks the TdsActionListener for
 * a fresh computation and fills the fields from it. The OK button parses both fields and hands
 * them to saveTds.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branenex.model.TdsComputation;
import com.branenex.model.TdsConfig;

import app.api.ApiCallback;
import app.api.SocietyApi;
import app.callback.TaskCallback;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Used to view/edit TDS details for orders
 */
public class TdsDialogFragment extends DialogHostFragment {
    interface TdsActionListener {
        /**
         * Save the TDS information
         */
        void saveTds(long tdsConfigId, String taxLabel, BigDecimal taxableAmount, BigDecimal tdsAmount);

        /**
         * Get the computed TDS information for the config Id
         */
        void requestComputation(long tdsConfigId, TaskCallback<TdsComputation> tdsCallback);
    }
    /**
     * Holds the configs left after vendor filtering, in spinner order, so a spinner position
     * indexes straight into this list; it is null until the configs call succeeds.
     */
    private List<TdsConfig> tdsConfigs;
    private long societyId;
    private int vendorCategory; // used to filter tds configs by vendor type
    private View progressView;

    /**
     * These start as the argument values and are overwritten by each computation; a save also
     * overwrites the config id and the two TDS values.
     */
    private long tdsConfigId;
    private BigDecimal taxableAmount;
    private BigDecimal taxablePrevious;
    private BigDecimal tdsAmount;
    private BigDecimal tdsPayable;

    private Spinner configSpinner;
    private TextView taxableText;
    private EditText tdsField;
    private EditText payableField;
    // shows errors on the config spinner
    private ErrorHandler spinnerHelper;

    /**
     * Kept only on this instance, not in the arguments, so a fragment recreated by the system has
     * no listener.
     */
    private TdsActionListener actionListener;

    private void loadComputation(long tdsConfigId) {
        TaskCallback<TdsComputation> tdsCallback = new TaskCallback<TdsComputation>() {
            @Override
            protected void onFail(int statusCode, String body) {
                progressView.setVisibility(View.GONE);
                spinnerHelper.showError(body);
            }

            @Override
            protected void onSuccess(TdsComputation computation) {
                taxablePrevious = computation.taxablePrevious;
                taxableAmount = computation.taxableCurrent;
                tdsPayable = computation.tdsPayable;
                tdsAmount = computation.tdsCurrent;
                // The previous taxable line appears only when that amount is above zero; when it
                // is 0, only the current figure is shown.
                if (taxablePrevious.compareTo(BigDecimal.ZERO) > 0) {
                    taxableText.setText("Current Taxable: " + NumberFormat.getInstance().format(taxableAmount.doubleValue()) + "\nPrevious Taxable: " + NumberFormat.getInstance().format(taxablePrevious.doubleValue()));
                } else {
                    taxableText.setText("Taxable: " + NumberFormat.getInstance().format(taxableAmount.doubleValue()));
                }
                // NumberFormat.getInstance() uses the default locale, so in an English locale
                // 12345.5 is shown as 12,345.5.
                payableField.setText(NumberFormat.getInstance().format(tdsPayable.doubleValue()));
                tdsField.setText(NumberFormat.getInstance().format(tdsAmount.doubleValue()));
                // Progress is hidden on both success and failure, though loadComputation itself
                // never shows it.
                progressView.setVisibility(View.GONE);
            }
        };
        actionListener.requestComputation(tdsConfigId, tdsCallback);
    }

    private void bindSaveButton(final DialogInterface dialog) {
        // Without a listener, the dialog is dismissed as soon as it is shown, since this runs from
        // the show listener.
        if (null == actionListener) { // no actions, just return
            dialog.dismiss();
            return;
        }
        AlertDialog aDialog = (AlertDialog) dialog;
        Button saveButton = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the button's own click listener stops AlertDialog from closing on every press;
        // the dialog closes only where dismiss is called below.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = configSpinner.getSelectedItemPosition();
                // With no configs loaded, the spinner reports position -1, so the dialog closes
                // without saving.
                if (null == tdsConfigs || pos < 0 || pos >= tdsConfigs.size()) {
                    dialog.dismiss();
                    return;
                }
                TdsConfig config = tdsConfigs.get(pos);
                tdsConfigId = config.id;
                String tdsAmount = tdsField.getText().toString();
                // An empty field counts as zero, so clearing the TDS box saves 0 instead of
                // failing to parse.
                if (tdsAmount.isEmpty()) {
                    tdsAmount = "0";
                }
                String tdsPayable = payableField.getText().toString();
                if (tdsPayable.isEmpty()) {
                    tdsPayable = "0";
                }
                TdsDialogFragment.this.tdsAmount = DialogUtils.parseAmount(tdsAmount);
                TdsDialogFragment.this.tdsPayable = DialogUtils.parseAmount(tdsPayable);
                actionListener.saveTds(tdsConfigId, config.name, TdsDialogFragment.this.tdsAmount, TdsDialogFragment.this.tdsPayable);
                dialog.dismiss();
            }
        });
    }

    static TdsDialogFragment newInstance(long societyId, long orderId, long tdsConfigId, int vendorCategory, BigDecimal tdsAmount, BigDecimal taxableAmount, BigDecimal taxablePrevious, BigDecimal tdsPayable, TdsActionListener listener) {
        TdsDialogFragment fragment = new TdsDialogFragment();
        // Missing amounts become zero so that none of these three is read back as null;
        // taxableAmount is stored as given and is later formatted directly, so callers must pass a
        // value.
        if (null == tdsAmount) {
            tdsAmount = BigDecimal.ZERO;
        }
        if (null == tdsPayable) {
            tdsPayable = BigDecimal.ZERO;
        }
        if (null == taxablePrevious) {
            taxablePrevious = BigDecimal.ZERO;
        }
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putLong("orderId", orderId);
        args.putLong("tdsConfigId", tdsConfigId);
        args.putInt("vendorCategory", vendorCategory);
        args.putSerializable("tds", tdsAmount);
        args.putSerializable("taxable", taxableAmount);
        args.putSerializable("taxablePrev", taxablePrevious);
        // The key "tdsAmount" holds tdsPayable, while "tds" holds the TDS amount; onCreate reads them
        // back the same way.
        args.putSerializable("tdsAmount", tdsPayable);

        fragment.setArguments(args);
        fragment.actionListener = listener;
        return fragment;
    }

    private View buildView(LayoutInflater inflater) {
        // Inflated with a null parent because the AlertDialog builder supplies the container.
        final View fragmentView = inflater.inflate(R.layout.fragment_bill_tds, null, false);

        configSpinner = fragmentView.findViewById(android.R.id.list);
        progressView = fragmentView.findViewById(android.R.id.progress);
        taxableText = fragmentView.findViewById(android.R.id.icon);
        tdsField = fragmentView.findViewById(android.R.id.text1);
        payableField = fragmentView.findViewById(android.R.id.text2);

        spinnerHelper = new ErrorHandler(configSpinner);

        SocietyApi societyService = initState().loadingDialog.createService(SocietyApi.class);
        Call<List<TdsConfig>> configsCall = societyService.listTdsConfigs(this.societyId);

        // Shown until the configs call returns; the error path hides it without filling the
        // spinner.
        progressView.setVisibility(View.VISIBLE);

        new ApiCallback<List<TdsConfig>>(configsCall, initState(), null) {
            @Override
            public void onError(int statusCode, String body) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(List<TdsConfig> tdsConfigs) {
                int configIndex = 0;
                int selection = 0;
                TdsDialogFragment.this.tdsConfigs = new ArrayList<>();
                List<CharSequence> configNames = new ArrayList<>(tdsConfigs.size());
                for (TdsConfig config : tdsConfigs) {
                    // A vendorCategory of 0 or less keeps every config; otherwise configs with
                    // vendorType 0 and those matching the category stay. With category 2, types 0
                    // and 2 stay and type 3 is dropped.
                    if (vendorCategory > 0 && config.vendorType != 0 && config.vendorType != vendorCategory) {
                        continue;
                    }
                    TdsDialogFragment.this.tdsConfigs.add(config);
                    configNames.add(config.name);
                    // selection counts only kept configs, so it is a position in the filtered
                    // list; if the stored id is absent, the first config stays selected.
                    if (config.id == tdsConfigId) {
                        selection = configIndex;
                    }
                    ++configIndex;
                }
                ArrayAdapter<CharSequence> adp = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, configNames);
                configSpinner.setAdapter(adp);
                taxableText.setText("Taxable: " + NumberFormat.getInstance().format(taxableAmount.doubleValue()));
                tdsField.setText(NumberFormat.getInstance().format(TdsDialogFragment.this.tdsAmount.doubleValue()));
                payableField.setText(NumberFormat.getInstance().format(tdsPayable.doubleValue()));

                // Registering after one second keeps the setSelection call below from triggering a
                // computation, as long as the spinner reports that selection within the delay;
                // only later picks load fresh figures.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // the selection listener is registered after a delay
                        configSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                TdsConfig config = TdsDialogFragment.this.tdsConfigs.get(position);
                                loadComputation(config.id);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }
                }, 1000);
                configSpinner.setSelection(selection);
                progressView.setVisibility(View.GONE);
            }
        };
        return fragmentView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);

        // The no-op handler only makes the builder create the positive button; its real action is
        // bound in bindSaveButton once the dialog is shown.
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, whichButton) -> ignoreClick(dialog, whichButton));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View icon = buildView(inflater);
        // Called by hand because the view is built here for the builder instead of being returned
        // from onCreateView.
        onViewCreated(icon, null);
        builder.setView(icon);

        final Dialog dlg = builder.create();
        dlg.setOnShowListener(dl -> bindSaveButton(dl));
        this.setRetainInstance(false);
        return dlg;
    }

    private static void ignoreClick(DialogInterface dialog, int whichButton) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (null == args) {
            return;
        }
        this.societyId = args.getLong("societyId");
        args.getLong("orderId");
        this.tdsConfigId = args.getLong("tdsConfigId");
        this.tdsAmount = (BigDecimal) args.getSerializable("tds");
        this.vendorCategory = args.getInt("vendorCategory");
        this.taxableAmount = (BigDecimal) args.getSerializable("taxable");
        this.taxablePrevious = (BigDecimal) args.getSerializable("taxablePrev");
        this.tdsPayable = (BigDecimal) args.getSerializable("tdsAmount");
    }
}
