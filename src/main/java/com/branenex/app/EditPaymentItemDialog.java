/*
 * Edits one bill item in an alert dialog and reports it to a listener together with its index.
 * onCreate reads the arguments, building a blank, fully editable PaymentDetails2 when none was
 * passed. onCreateDialog gets the listener from loadDialogData; createView then fills missing
 * values with zero or the default ledger, sets what is visible or enabled from the flags, and
 * populateFields copies the item into the fields. The OK button is rewired once the dialog shows,
 * so a failed saveInput keeps it open. A successful save writes the parsed values into the same
 * PaymentDetails2 and passes it to onSaveItem.
 */
package com.branenex.app;

import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.branenex.model.Ledger;
import com.branenex.model.SocietyBillItem;

import app.api.FilePicker;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

public class EditPaymentItemDialog extends DialogHostFragment {
    /**
     * Passed back unchanged to onSaveItem and onDeleteItem; this class never reads it otherwise.
     */
    private int editIndex;
    private Spinner ledgerSpinner;
    private EditPaymentListener listener;
    private EditText descriptionField;
    private EditText amountField;
    private EditText discountField;
    private EditText manualDiscountField;
    private EditText cgstField;
    private EditText sgstField;
    /**
     * Taken from the passed item in onCreate and replaced by each spinner selection; written to
     * the item on save only when canEditLedger is set.
     */
    private long selectedLedgerId;
    private PaymentDetails2 paymentDetails;
    private View detailsBox;
    private View discountBox;
    /**
     * When true, the CGST and SGST fields are always hidden.
     */
    private boolean addingAdvance;
    /**
     * Hides the GST fields only while both stored amounts are zero, so existing tax on an item
     * stays visible.
     */
    private boolean gstDisabled;
    private ErrorHandler feedback;
    private View addDiscountButton;
    /**
     * When false, both discount fields become read-only and the add-discount button is hidden.
     */
    private boolean canManage;

    /**
     * Relies on createView having replaced null discount, GST and ledger values with zero or the
     * default ledger. The amount is not defaulted there, so it must already be non-null. Each
     * discount row appears only for a value above zero.
     */
    private void populateFields() {
        descriptionField.setText(paymentDetails.item.description);
        // NumberFormat.getInstance follows the default locale, so 1234.5 shows as "1,234.5" in an
        // English locale; saveInput parses with the same format, so that text reads back as
        // 1234.5.
        String formattedAmt = NumberFormat.getInstance().format(paymentDetails.item.amount.doubleValue());
        amountField.setText(formattedAmt);
        if (paymentDetails.item.discount != null && paymentDetails.item.discount.compareTo(BigDecimal.ZERO) > 0) {
            showDiscount(paymentDetails.item.discount);
        }
        if (paymentDetails.item.manualDiscount != null && paymentDetails.item.manualDiscount.compareTo(BigDecimal.ZERO) > 0) {
            showManualDiscount(paymentDetails.item.manualDiscount);
        }
        cgstField.setText(NumberFormat.getInstance().format(paymentDetails.item.cgst.doubleValue()));
        sgstField.setText(NumberFormat.getInstance().format(paymentDetails.item.sgst.doubleValue()));
        // Only an editable ledger has a spinner with an adapter, so the selection is set only
        // then, at the position the listener gives for the item's ledger id.
        if (paymentDetails.canEditLedger)
            ledgerSpinner.setSelection(listener.getLedgerPosition(paymentDetails.item.ledgerId));
    }

    /**
     * details may be null, in which case onCreate builds a blank item; dlgTag is stored under the
     * "dialogId" key.
     */
    static EditPaymentItemDialog newInstance(final String dlgTag, int editIndex, final PaymentDetails2 details, boolean addingAdvance, boolean disabledGst, boolean canManage) {
        EditPaymentItemDialog itemDialog = new EditPaymentItemDialog();
        Bundle args = new Bundle();
        args.putString("dialogId", dlgTag);
        args.putInt("editIndex", editIndex);
        args.putBoolean("addingAdvance", addingAdvance);
        args.putBoolean("gstDisabled", disabledGst);
        args.putBoolean("canManage", canManage);
        if (details != null)
            args.putSerializable("paymentDetails", details);
        itemDialog.setArguments(args);
        return itemDialog;
    }

    private View createView(final LayoutInflater inflater) {
        // Inflated with no parent because the view is handed to the AlertDialog builder, not added
        // to a container here.
        View root = inflater.inflate(com.branenex.app.R.layout.fragment_edit_payment_item, null, false);
        ledgerSpinner = root.findViewById(com.branenex.app.R.id.ledger);
        descriptionField = root.findViewById(com.branenex.app.R.id.description);
        amountField = root.findViewById(com.branenex.app.R.id.amount);
        discountField = root.findViewById(com.branenex.app.R.id.discount);
        // The manual discount field is looked up by android.R.id.button1 in this layout.
        manualDiscountField = root.findViewById(android.R.id.button1);
        detailsBox = root.findViewById(com.branenex.app.R.id.detailsBox);
        cgstField = root.findViewById(com.branenex.app.R.id.cgst);
        sgstField = root.findViewById(com.branenex.app.R.id.sgst);
        discountBox = root.findViewById(com.branenex.app.R.id.discountBox);
        addDiscountButton = root.findViewById(com.branenex.app.R.id.addDiscount);
        Activity host = getActivity();
        // Without a host activity, the bare view is returned: no defaults, listeners or values are
        // applied.
        if (host == null)
            return root;
        // A ledger id of zero or below means none is set, so the listener's default is written
        // into the item itself; populateFields then selects it.
        if (paymentDetails.item.ledgerId <= 0) {
            paymentDetails.item.ledgerId = listener.getDefaultLedgerId();
        }
        // The null checks up to the GST ones turn missing amounts into zero, so the compareTo and
        // format calls below and in populateFields never see null.
        if (paymentDetails.item.discount == null) {
            paymentDetails.item.discount = BigDecimal.ZERO;
        }
        if (paymentDetails.item.manualDiscount == null) {
            paymentDetails.item.manualDiscount = BigDecimal.ZERO;
        }
        if (paymentDetails.item.cgst == null) {
            paymentDetails.item.cgst = BigDecimal.ZERO;
        }
        if (paymentDetails.item.sgst == null) {
            paymentDetails.item.sgst = BigDecimal.ZERO;
        }
        // Example: with gstDisabled, cgst 0 and sgst 0 hide both fields, but cgst 9 and sgst 9
        // keep them visible; addingAdvance hides them whatever the values are.
        if (addingAdvance || (gstDisabled && paymentDetails.item.cgst.compareTo(BigDecimal.ZERO) == 0 && paymentDetails.item.sgst.compareTo(BigDecimal.ZERO) == 0)) {
            cgstField.setVisibility(View.GONE);
            sgstField.setVisibility(View.GONE);
        }
        addDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reveals the manual discount box with 0 and hides this button, so it can be used
                // only once per dialog.
                showManualDiscount(BigDecimal.ZERO);
            }
        });
        // Without manage rights, both discounts can still be selected but not edited, and no
        // manual discount can be added.
        if (!canManage) {
            FilePicker.makeSelectableReadOnly(discountField);
            FilePicker.makeSelectableReadOnly(manualDiscountField);
            addDiscountButton.setVisibility(View.GONE);
        }

        // Errors are shown anchored on the ledger spinner's view.
        feedback = new ErrorHandler(ledgerSpinner);
        // The amount and both GST fields share the canEditAmount flag.
        if (paymentDetails.canEditAmount) {
            amountField.setEnabled(true);
            cgstField.setEnabled(true);
            sgstField.setEnabled(true);
        } else {
            amountField.setEnabled(false);
            cgstField.setEnabled(false);
            sgstField.setEnabled(false);
        }
        // The description is only ever enabled here; otherwise it keeps the state it was inflated
        // with.
        if (paymentDetails.canEditDescription) {
            descriptionField.setEnabled(true);
        }
        // Spinner positions must line up with listener.getLedger, since the selected position is
        // turned into a ledger id through it.
        if (paymentDetails.canEditLedger) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listener.getLedgerNames());
            ledgerSpinner.setAdapter(adapter);
            ledgerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    Ledger selectedLedger = listener.getLedger(pos);
                    selectedLedgerId = selectedLedger.id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            ledgerSpinner.setVisibility(View.GONE);
            // The ledger label is hidden together with the spinner.
            View ledgerLabel = root.findViewById(android.R.id.text1);
            ledgerLabel.setVisibility(View.GONE);
        }
        populateFields();
        return root;
    }

    private void showDiscount(BigDecimal discount) {
        discountBox.setVisibility(View.VISIBLE);
        discountField.setText(NumberFormat.getInstance().format(discount.doubleValue()));
    }


    private void showManualDiscount(BigDecimal discount) {
        detailsBox.setVisibility(View.VISIBLE);
        addDiscountButton.setVisibility(View.GONE);
        manualDiscountField.setText(NumberFormat.getInstance().format(discount.doubleValue()));
    }

    /**
     * Checks and parses every field first and changes the item only when all checks pass, so a
     * false return leaves paymentDetails untouched. Description and amount are required and the
     * amount must be above zero; blank discount and GST fields count as zero.
     */
    private boolean saveInput() {
        String description = descriptionField.getText().toString();
        String amountStr = amountField.getText().toString();
        BigDecimal amount;
        try {
            // An AppException from either requireNotEmpty call ends the save; no further error is
            // set here, and the validator receives the field.
            InputValidator.requireNotEmpty(description, descriptionField, getString(com.branenex.app.R.string.error_field_required));
            InputValidator.requireNotEmpty(amountStr, amountField, getString(com.branenex.app.R.string.error_field_required));
            // NumberFormat.parse reads the leading number and ignores trailing text, so "12abc"
            // gives 12, and "1,234.50" gives 1234.5 in an English locale. The value passes through
            // double before becoming a BigDecimal.
            amount = BigDecimal.valueOf(NumberFormat.getInstance().parse(amountStr).doubleValue());
        } catch (AppException e) {
            return false;
        } catch (ParseException e) {
            amountField.setError(getString(com.branenex.app.R.string.invalid_value));
            return false;
        }
        // Zero and negative amounts are rejected, for example "0" or "-5", and focus moves back to
        // the amount field.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            amountField.setError(getString(com.branenex.app.R.string.positive_only));
            amountField.requestFocus();
            return false;
        }
        String discountStr = discountField.getText().toString();
        BigDecimal discountAmt = BigDecimal.ZERO;
        // A blank discount stays zero; text that does not parse marks the discount field and stops
        // the save.
        if (!discountStr.isEmpty()) {
            try {
                discountAmt = BigDecimal.valueOf(NumberFormat.getInstance().parse(discountStr).doubleValue());
            } catch (ParseException e) {
                discountField.setError(getString(com.branenex.app.R.string.invalid_value));
                return false;
            }
        }

        String manualDiscountStr = manualDiscountField.getText().toString();
        BigDecimal manualDiscountAmt = BigDecimal.ZERO;
        if (!manualDiscountStr.isEmpty()) {
            try {
                manualDiscountAmt = BigDecimal.valueOf(NumberFormat.getInstance().parse(manualDiscountStr).doubleValue());
            } catch (ParseException e) {
                manualDiscountField.setError(getString(com.branenex.app.R.string.invalid_value));
                return false;
            }
        }
        String cgstStr = cgstField.getText().toString();
        BigDecimal cgstAmt = BigDecimal.ZERO;
        if (!cgstStr.isEmpty()) {
            // GST text is parsed by DialogUtils.parseAmount instead of NumberFormat, and no
            // exception is caught around it here.
            cgstAmt = DialogUtils.parseAmount(cgstStr);
        }
        String sgstStr = sgstField.getText().toString();
        BigDecimal sgstAmt = BigDecimal.ZERO;
        if (!sgstStr.isEmpty()) {
            sgstAmt = DialogUtils.parseAmount(sgstStr);
        }
        // The taxes must be equal by compareTo, so "9" and "9.0" pass while "9" and "9.5" fail. A
        // blank field counts as zero, so one blank and one "0" also pass.
        if (sgstAmt.compareTo(cgstAmt) != 0) {
            feedback.showError("CGST and SGST should be equal");
            return false;
        }
        // Reached only after every check has passed, so all fields are written together.
        paymentDetails.item.description = description;
        paymentDetails.item.amount = amount;
        paymentDetails.item.discount = discountAmt;
        paymentDetails.item.manualDiscount = manualDiscountAmt;
        paymentDetails.item.cgst = cgstAmt;
        paymentDetails.item.sgst = sgstAmt;
        // The spinner choice replaces the ledger only when the ledger is editable; otherwise the
        // item keeps its ledger id, which may be the default set in createView.
        if (paymentDetails.canEditLedger) {
            paymentDetails.item.ledgerId = selectedLedgerId;
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(final Bundle state) {
        // The listener has to be set before createView, which asks it for ledger names, positions
        // and the default ledger.
        listener = (EditPaymentListener) loadDialogData();
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(), com.branenex.app.R.style.AlertDialogTheme);
        // Left empty because onShow replaces the button's click handling, which keeps the dialog
        // open when saveInput fails.
        dlgBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
            }
        });
        // A removable item gets a delete button in place of cancel; delete reports the item and
        // its index, then dismisses.
        if (paymentDetails.canRemove) {
            dlgBuilder.setNegativeButton(com.branenex.app.R.string.delete_item, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    listener.onDeleteItem(editIndex, paymentDetails);
                    dialog.dismiss();
                }
            });
        } else {
            dlgBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        View view = createView(getActivity().getLayoutInflater());
        // Called by hand because this view is built for the dialog, not returned from
        // onCreateView, so the fragment lifecycle does not call it.
        onViewCreated(view, null);
        dlgBuilder.setView(view);
        AlertDialog dialog = dlgBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface shownDialog) {
                AlertDialog dlg = (AlertDialog) shownDialog;
                Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When neither amount nor description is editable, OK only closes the
                        // dialog: saveInput is skipped, so ledger or discount edits are not
                        // written back.
                        if (paymentDetails.canEditAmount || paymentDetails.canEditDescription) {
                            if (saveInput()) {
                                if (listener != null) {
                                    listener.onSaveItem(editIndex, paymentDetails);
                                }
                                shownDialog.dismiss();
                            }
                        } else {
                            shownDialog.dismiss();
                        }
                    }
                });
            }
        });
        // Back presses and outside touches do not close the dialog; only its buttons do.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null)
            return;
        editIndex = args.getInt("editIndex");
        addingAdvance = args.getBoolean("addingAdvance");
        gstDisabled = args.getBoolean("gstDisabled");
        canManage = args.getBoolean("canManage");
        paymentDetails = (PaymentDetails2) args.getSerializable("paymentDetails");
        // A blank item is fully editable but cannot be removed; its ledger id is left unset, so
        // createView puts the listener's default ledger in it.
        if (paymentDetails == null) {
            paymentDetails = new PaymentDetails2();
            paymentDetails.canEditAmount = true;
            paymentDetails.canRemove = false;
            paymentDetails.canEditDescription = true;
            paymentDetails.canEditLedger = true;
            paymentDetails.item = new SocietyBillItem();
            paymentDetails.item.amount = BigDecimal.ZERO;
            paymentDetails.item.discount = BigDecimal.ZERO;
            paymentDetails.item.manualDiscount = BigDecimal.ZERO;
            paymentDetails.item.description = "";
            paymentDetails.item.cgst = BigDecimal.ZERO;
            paymentDetails.item.sgst = BigDecimal.ZERO;
        } else {
            // An existing item starts with its own ledger chosen, so saving without touching the
            // spinner keeps it.
            selectedLedgerId = paymentDetails.item.ledgerId;
        }
    }

    /**
     * Positions used by getLedgerPosition and getLedger must follow the order of getLedgerNames,
     * since the spinner is filled from that list.
     */
    interface EditPaymentListener {
        int getLedgerPosition(long ledgerId);

        Ledger getLedger(int position);

        List<String> getLedgerNames();

        long getDefaultLedgerId();

        void onDeleteItem(int editIndex, PaymentDetails2 paymentDetails);

        void onSaveItem(int editIndex, PaymentDetails2 paymentDetails);
    }
}
