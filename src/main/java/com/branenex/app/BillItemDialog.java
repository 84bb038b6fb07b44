/*
 * Modal dialog for adding or editing one bill line: description, amount, ledger and CGST/SGST/IGST
 * values. newInstance packs the arguments; onCreate unpacks them or builds an all-zero item.
 * onCreateDialog builds the view through buildView, which casts the host activity to
 * BillItemListener to get ledger data. The positive button is rewired after the dialog shows, so a
 * failed validate keeps it open. validate writes the field values back into item, and the listener
 * then gets updateItem with the edit index; an existing item (index 0 or more) also offers delete.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.branenex.model.Ledger;
import com.branenex.model.SocietyBillItem;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

public class BillItemDialog extends DialogHostFragment {
    private EditText amountField;

    private BillItemListener listener;
    /**
     * Negative means a new item; onCreate reads -1 when the argument is absent, and that value
     * turns the negative button into Cancel.
     */
    private int editIndex;
    private SocietyBillItem item;
    private EditText descriptionField;
    private EditText cgstField;
    private EditText sgstField;
    private EditText igstField;
    private ErrorHandler ledgerSelector;
    /**
     * Follows the spinner selection: seeded from the item in onCreate, overwritten by
     * onItemSelected, and copied into item.ledgerId only by validate.
     */
    private long ledgerId;
    private boolean gstDisabled;

    interface BillItemListener {
        void deleteItem(int editIndex, SocietyBillItem item);

        void updateItem(int editIndex, SocietyBillItem item);

        List<String> ledgerNames();

        Ledger ledgerAt(int pos);

        int positionOfLedger(long ledgerId);

        long defaultLedgerId();
    }

    /**
     * A null item is simply left out of the arguments, and onCreate then builds a blank one.
     */
    public static BillItemDialog newInstance(int editIndex, SocietyBillItem item, boolean gstDisabled) {
        BillItemDialog df = new BillItemDialog();
        Bundle args = new Bundle();
        args.putInt("editIndex", editIndex);
        args.putBoolean("gstDisabled", gstDisabled);
        if (item != null) {
            args.putSerializable("item", item);
        }
        df.setArguments(args);
        return df;
    }

    private View buildView(LayoutInflater vi) {
        View v = vi.inflate(R.layout.purchase_order_edit_item, null, false);
        // Without an activity the bare inflated view is returned, and listener and the field
        // references stay unset.
        if (getActivity() == null) {
            return v;
        }

        // The host activity must implement BillItemListener, or this cast throws
        // ClassCastException.
        listener = (BillItemListener) getActivity();
        // An item with no ledger (id 0 or below) takes the listener's default before the spinner
        // position is chosen.
        if(item.ledgerId <= 0){
            item.ledgerId = listener.defaultLedgerId();
        }
        Spinner ledgerSpinner = (Spinner) v.findViewById(R.id.ledger);
        descriptionField = (EditText) v.findViewById(R.id.description);
        amountField = (EditText) v.findViewById(R.id.amount);
        cgstField = (EditText) v.findViewById(R.id.cgst);
        sgstField = (EditText) v.findViewById(R.id.sgst);
        igstField = (EditText) v.findViewById(R.id.igst);

        ledgerSelector = new ErrorHandler(ledgerSpinner);

        // GST fields are hidden only when GST is disabled and all three taxes are zero, so an item
        // that already has tax stays editable.
        if(gstDisabled && item.cgst.compareTo(BigDecimal.ZERO) == 0 &&
                item.sgst.compareTo(BigDecimal.ZERO) == 0 &&
                item.igst.compareTo(BigDecimal.ZERO) == 0) {
            cgstField.setVisibility(View.GONE);
            sgstField.setVisibility(View.GONE);
            igstField.setVisibility(View.GONE);
        }
        ledgerSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listener.ledgerNames()));
        ledgerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Ledger ledger = listener.ledgerAt(i);
                    ledgerId = ledger.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        descriptionField.setText(item.description);
        // The values are shown through double with the default-locale NumberFormat, so the text
        // may contain grouping separators; parseAmount must read them back.
        amountField.setText(NumberFormat.getInstance().format(item.amount.doubleValue()));
        cgstField.setText(NumberFormat.getInstance().format(item.cgst.doubleValue()));
        sgstField.setText(NumberFormat.getInstance().format(item.sgst.doubleValue()));
        igstField.setText(NumberFormat.getInstance().format(item.igst.doubleValue()));

        // Choosing this position makes the spinner report the selection, and onItemSelected then
        // sets ledgerId from listener.ledgerAt.
        ledgerSpinner.setSelection(listener.positionOfLedger(item.ledgerId));

        return v;
    }

    /**
     * Returns false to keep the dialog open. Field errors are shown either by the
     * InputValidator/parseAmount helpers (which end in AppException) or on the amount field and
     * ledger spinner.
     */
    private boolean validate() {
        BigDecimal m;
        String description = descriptionField.getText().toString();
        String amountStr = amountField.getText().toString();
        try {
            InputValidator.requireNotEmpty(description, descriptionField,
                    getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(amountStr, amountField,
                    getString(R.string.error_field_required));
            m = DialogUtils.parseAmount(amountStr);
        } catch (AppException e) {
            return false;
        }

        // Zero and negative amounts are rejected; compareTo ignores scale, so "0.00" also fails.
        if (m.compareTo(BigDecimal.ZERO) <= 0) {
            amountField.setError("Please enter positive amount");
            amountField.requestFocus();
            return false;
        }

        String cgstStr = cgstField.getText().toString().trim();
        String sgstStr = sgstField.getText().toString().trim();
        String igstStr = igstField.getText().toString().trim();

        // The item is written before the tax rules below run, so a later false return leaves these
        // fields already changed.
        item.description = description;
        item.amount = m;
        item.ledgerId = ledgerId;
        // A blank tax field counts as zero.
        if(!cgstStr.isEmpty()) {
            item.cgst = DialogUtils.parseAmount(cgstStr);
        } else {
            item.cgst = BigDecimal.ZERO;
        }
        if(!sgstStr.isEmpty()) {
            item.sgst = DialogUtils.parseAmount(sgstStr);
        } else {
            item.sgst = BigDecimal.ZERO;
        }
        if(!igstStr.isEmpty()) {
            item.igst = DialogUtils.parseAmount(igstStr);
        } else {
            item.igst = BigDecimal.ZERO;
        }

        // IGST excludes the other two: IGST 18 with CGST 9 fails, while IGST 18 with CGST and SGST
        // both 0 passes, and also passes the equality check below.
        if (item.igst.compareTo(BigDecimal.ZERO) > 0) {
            if (item.cgst.compareTo(BigDecimal.ZERO) > 0 ||
                    item.sgst.compareTo(BigDecimal.ZERO) > 0) {
                ledgerSelector.showError("CGST and SGST should be zero when IGST provided");
                return false;
            }
        }

        // CGST 9 with SGST 9 passes, but 9 with 6 fails; compareTo treats 9 and 9.00 as equal.
        if (item.sgst.compareTo(item.cgst) != 0) {
            ledgerSelector.showError("CGST and SGST should be equal");
            return false;
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        // Placeholder only; AlertDialog would dismiss on any button's own handler, so the real
        // click handler is set in onShow.
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                /* Avoid dismissal here */
            }
        });
        if (editIndex >= 0) {
            b.setNegativeButton("Delete Item", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.deleteItem(editIndex, item);
                    dialog.dismiss();
                }
            });
        } else {
            b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // The view is built before create so that field references exist by the time the positive
        // button can be pressed.
        View v = buildView(getActivity().getLayoutInflater());
        // noinspection ConstantConditions
        onViewCreated(v, null);
        b.setView(v);
        final AlertDialog alertDialog = b.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                // Replacing the button's listener stops the automatic dismissal; the dialog closes
                // only after validate returns true.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean wantToCloseDialog = validate();
                        if (wantToCloseDialog) {
                            // listener stays null when buildView ran without an activity; the
                            // dialog still closes but nothing is reported.
                            if (listener != null) {
                                listener.updateItem(editIndex, item);
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        // Back and outside touches cannot close the dialog; only the buttons can.
        setCancelable(false);
        setRetainInstance(false);
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            editIndex = args.getInt("editIndex", -1);
            item = (SocietyBillItem)args.getSerializable("item");
            gstDisabled = args.getBoolean("gstDisabled", false);
        }
        if (item == null) {
            item = new SocietyBillItem();
            item.amount = BigDecimal.ZERO;
            item.cgst = BigDecimal.ZERO;
            item.sgst = BigDecimal.ZERO;
            item.igst = BigDecimal.ZERO;
            item.description = "";
        } else {
            // A new item leaves ledgerId at 0 until the spinner reports a selection.
            ledgerId = item.ledgerId;
        }
    }
}
