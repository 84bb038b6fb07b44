/*
 * Binds one payment import config item to an expandable row of views and writes each edit straight
 * back into that same item object, which the caller can read through getItem. The constructor runs
 * bindData once: it fills the inputs from the item first and attaches listeners afterwards, so the
 * initial values are not echoed back into the item. Listeners and dialog buttons change the shared
 * item and then call updateSummary, which rebuilds the collapsed text from buildItemDescription
 * plus GST and late payment lines. Metered price ranges are kept sorted by minUnits and redrawn by
 * rebuildConditions after each add, edit or delete. Removing the whole row is handed to the
 * ItemActionListener.
 */
package com.branenex.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;

import com.branenex.model.BillSettings;
import com.branenex.model.LatePaymentRule;
import com.branenex.model.Ledger;
import com.branenex.model.MeteredItemCondition;
import com.branenex.model.SocietyPaymentImportConfigItem;
import com.branenex.model.SocietySettings;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

// Manages the UI for a single expandable payment import config item row.
class PaymentItemEditor {

    /**
     * Receives the row's delete tap; the editor removes nothing itself, so the implementer decides
     * what happens to the item and its view.
     */
    interface ItemActionListener {
        void onDeleteRequested(PaymentItemEditor editor);
    }

    private final Activity activity;
    private final View rootView;
    /**
     * The config item edited in place; every listener writes to this same referenced object, so
     * changes are visible to whoever passed it in.
     */
    private final SocietyPaymentImportConfigItem item;
    /**
     * Supplies ledgers, tag names, society and bill settings and the import config; it is queried
     * on every summary refresh rather than cached here.
     */
    private final SocietyDataSource2 dataSource;
    private final ItemActionListener callback;

    /**
     * Tapping this toggles expandedView between VISIBLE and GONE and swaps the arrow icon to
     * match.
     */
    private final View headerView;
    private final ImageView expandButton;
    /**
     * Holds the summary built by updateSummary; getSummaryText reads it back from here.
     */
    private final TextView collapsedText;
    private final View expandedView;
    private final View fixedTypeButton;
    private final View meteredTypeButton;
    private final EditText amountInput;
    private final EditText nameInput;
    private final Spinner ledgerSpinner;
    /**
     * Shown only for metered items that have more than one range.
     */
    private final Switch useHighestRangeSwitch;
    private final Switch latePaymentSwitch;
    private final TextView latePaymentText;
    private final Switch applyGstSwitch;
    private final TextView applyGstText;
    private final View deleteButton;
    /**
     * Holds one inflated row per metered condition plus a trailing add row, all rebuilt from
     * scratch on each rebuildConditions call.
     */
    private final LinearLayout itemsLayout;
    /**
     * Visible together with itemsLayout only while the item is metered.
     */
    private final View priceLabel;

    /**
     * Looks up every child view from containerView, so the container must come from a layout that
     * has all these ids. The item is stored before bindData runs, and bindData attaches all
     * listeners, so the row is live when the constructor returns.
     */
    PaymentItemEditor(Activity activity, View containerView,
                      SocietyPaymentImportConfigItem configItem,
                      SocietyDataSource2 dataSource,
                      ItemActionListener callback) {
        this.activity = activity;
        this.rootView = containerView;
        this.dataSource = dataSource;
        this.callback = callback;

        headerView = containerView.findViewById(R.id.collapsedView);
        expandButton = (ImageView) containerView.findViewById(R.id.expandButton);
        collapsedText = (TextView) containerView.findViewById(R.id.collapsedText);
        expandedView = containerView.findViewById(R.id.expandedView);
        fixedTypeButton = containerView.findViewById(R.id.fixedType);
        meteredTypeButton = containerView.findViewById(R.id.meteredType);
        amountInput = (EditText) containerView.findViewById(R.id.amount);
        nameInput = (EditText) containerView.findViewById(R.id.name);
        ledgerSpinner = (Spinner) containerView.findViewById(R.id.ledger);
        useHighestRangeSwitch = (Switch) containerView.findViewById(R.id.useHighestRange);
        latePaymentSwitch = (Switch) containerView.findViewById(R.id.latePayment);
        latePaymentText = (TextView) containerView.findViewById(R.id.latePaymentText);
        applyGstSwitch = (Switch) containerView.findViewById(R.id.applyGST);
        applyGstText = (TextView) containerView.findViewById(R.id.applyGSTText);
        deleteButton = containerView.findViewById(R.id.delete);
        itemsLayout = (LinearLayout) containerView.findViewById(R.id.items);
        priceLabel = containerView.findViewById(R.id.priceLabel);

        this.item = configItem;
        bindData();
    }

    // ==================== Accessors ====================

    SocietyPaymentImportConfigItem getItem() {
        return item;
    }

    View getRootView() {
        return rootView;
    }

    /**
     * Returns the text last rendered by updateSummary rather than recomputing it from the item.
     */
    String getSummaryText() {
        return collapsedText.getText().toString();
    }

    // ==================== Internal Logic ====================

    private void updateSummary() {
        // Starts from the title and pricing text of buildItemDescription, then appends GST and
        // late payment lines separated by <br>.
        String text = buildItemDescription(item, dataSource.getLedgers(), dataSource.getSocietySettings());
        if (item.applyGST) {
            // GST is shown as one combined rate: with SGST 9 and CGST 9 this line reads GST: 18%.
            text += "<br>GST: " + item.sgstCharges.add(item.cgstCharges).toPlainString() + "%";
        }
        // Fixed rules prefix the society currency abbreviation; percent rules describe a share of
        // the pending amount. Rule None adds no line.
        if (item.latePaymentRule != LatePaymentRule.None) {
            SocietySettings ss = dataSource.getSocietySettings();
            switch (item.latePaymentRule) {
                case OnceFixed:
                    text += "<br>Late Payment Charges: " + ss.currAbbrev + " " + item.latePaymentCharges.toPlainString() + " Once";
                    break;
                case OncePercent:
                    text += "<br>Late Payment Charges: " + item.latePaymentCharges.toPlainString() + "% of pending amount Once";
                    break;
                case DailyFixed:
                    text += "<br>Late Payment Charges: " + ss.currAbbrev + " " + item.latePaymentCharges.toPlainString() + " Daily";
                    break;
                case DailyPercent:
                    text += "<br>Late Payment Charges: " + item.latePaymentCharges.toPlainString() + "% of pending amount Daily";
                    break;
                case MonthlyPercent:
                    text += "<br>Late Payment Charges: " + item.latePaymentCharges.toPlainString() + "% of pending amount Monthly";
                    break;
                case MonthlyFixed:
                    text += "<br>Late Payment Charges: " + ss.currAbbrev + " " + item.latePaymentCharges.toPlainString() + " Monthly";
                    break;
            }
        }
        // The summary is built as one string before this single setText, so each refresh replaces
        // the previous text entirely.
        collapsedText.setText(DialogUtils.fromHtml(text));
    }

    /**
     * Clears and redraws the metered range list from item.conditions, adding a final add row even
     * when the list is null or empty. It refreshes the summary first, and every condition add,
     * edit or delete passes through it.
     */
    private void rebuildConditions() {
        itemsLayout.removeAllViews();
        updateSummary();

        if (item.conditions != null) {
            // Sorts the item's own list in place, so the stored order changes too; the row tags
            // set below are indexes into this sorted order.
            Collections.sort(item.conditions, new Comparator<MeteredItemCondition>() {
                @Override
                public int compare(MeteredItemCondition lhs, MeteredItemCondition rhs) {
                    // Ascending by minUnits; ties keep their earlier relative order because
                    // Collections.sort is stable.
                    return Integer.valueOf(lhs.minUnits).compareTo(rhs.minUnits);
                }
            });

            int index = 0;
            for (MeteredItemCondition condition : item.conditions) {
                View row = View.inflate(activity, R.layout.metered_item_condition, null);
                TextView text = (TextView) row.findViewById(R.id.amount);

                // A bound of zero or less is treated as open: min 0 with max 100 and price 2 reads
                // "2 per unit for 100 or lower units", and with both open it reads "2 per unit".
                if (condition.minUnits <= 0) {
                    if (condition.maxUnits <= 0) {
                        text.setText(condition.price.toPlainString() + " per unit");
                    } else {
                        text.setText(condition.price.toPlainString() + " per unit for " + condition.maxUnits + " or lower units");
                    }
                } else {
                    if (condition.maxUnits <= 0) {
                        text.setText(condition.price.toPlainString() + " per unit for " + condition.minUnits + " or higher units");
                    } else {
                        text.setText(condition.price.toPlainString() + " per unit for " + condition.minUnits + " to " + condition.maxUnits + " units");
                    }
                }

                // The index tag is read back on click to find the condition; it stays in step with
                // the list because every change re-sorts and rebuilds all rows and tags.
                row.setTag(Integer.valueOf(index));
                itemsLayout.addView(row);

                row.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // The condition is looked up by position at click time, and the dialog
                        // then edits that object directly.
                        final int conditionIndex = ((Integer) clickedView.getTag()).intValue();
                        final MeteredItemCondition current = item.conditions.get(conditionIndex);

                        View editView = View.inflate(activity, R.layout.fragment_metered_item_condition, null);
                        final EditText minInput = (EditText) editView.findViewById(R.id.minValue);
                        final EditText maxInput = (EditText) editView.findViewById(R.id.maxValue);
                        final EditText priceInput = (EditText) editView.findViewById(R.id.amount);
                        final ErrorHandler errorHandler = new ErrorHandler(priceInput);

                        minInput.setText(String.valueOf(current.minUnits));
                        maxInput.setText(String.valueOf(current.maxUnits));
                        // The price is shown in the default locale's number format, the same
                        // NumberFormat family used to parse the bounds on save.
                        priceInput.setText(NumberFormat.getInstance().format(current.price.doubleValue()));

                        AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                        dlg.setView(editView);
                        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The price is checked before anything is written, so an empty or
                                // non-positive price leaves the condition unchanged.
                                String priceStr = priceInput.getText().toString();
                                if (priceStr.isEmpty()) {
                                    errorHandler.showError("Unit price is required");
                                    return;
                                }
                                BigDecimal price = DialogUtils.parseAmount(priceStr);
                                if (price.compareTo(BigDecimal.ZERO) <= 0) {
                                    errorHandler.showError("Please enter valid unit price");
                                    return;
                                }
                                // The price is stored before the bounds are parsed; the bounds
                                // never reject input and fall back to zero instead.
                                current.price = price;
                                String minStr = minInput.getText().toString();
                                String maxStr = maxInput.getText().toString();
                                // An empty or unparsable bound becomes 0, meaning open.
                                // NumberFormat.parse reads the leading number and intValue
                                // truncates, so with '.' as the decimal separator "10.7" stores 10
                                // and "12abc" stores 12.
                                if (minStr.isEmpty()) {
                                    current.minUnits = 0;
                                } else {
                                    try {
                                        current.minUnits = NumberFormat.getInstance().parse(minStr).intValue();
                                    } catch (ParseException e) {
                                        current.minUnits = 0;
                                    }
                                }
                                if (maxStr.isEmpty()) {
                                    current.maxUnits = 0;
                                } else {
                                    try {
                                        current.maxUnits = NumberFormat.getInstance().parse(maxStr).intValue();
                                    } catch (ParseException e) {
                                        current.maxUnits = 0;
                                    }
                                }
                                // The redraw re-sorts the list, so a changed minUnits can move
                                // this row to a new position.
                                rebuildConditions();
                                dialog.dismiss();
                            }
                        });
                        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Delete is offered only while another condition remains, so this dialog
                        // never empties the range list.
                        if (item.conditions.size() > 1) {
                            dlg.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes by the captured index, which matches the list
                                    // because the rows were built from its current sorted order.
                                    item.conditions.remove(conditionIndex);
                                    rebuildConditions();
                                    dialog.dismiss();
                                }
                            });
                        }
                        dlg.show();
                    }
                });
                index++;
            }
        }

        // Add "Click to add unit range" entry
        View addRow = View.inflate(activity, R.layout.add_new_list_entry, null);
        TextView addText = (TextView) addRow.findViewById(android.R.id.text1);
        addText.setText("Click to add unit range");
        // The add row is appended after the condition rows on every rebuild, so it always sits
        // last.
        addRow.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddConditionDialog();
            }
        });
        itemsLayout.addView(addRow);
    }

    /**
     * Lists only the rates above zero, comma-joined: CGST 9 and SGST 0 gives "CGST: 9%", both 9
     * gives "CGST: 9%, SGST: 9%". It also shows the label again, since unchecking the switch hides
     * it.
     */
    private void updateGstText() {
        applyGstText.setVisibility(View.VISIBLE);
        String gstText = "";
        if (item.cgstCharges.compareTo(BigDecimal.ZERO) > 0) {
            gstText = "CGST: " + item.cgstCharges.toPlainString() + "%";
        }
        if (item.sgstCharges.compareTo(BigDecimal.ZERO) > 0) {
            if (!gstText.isEmpty()) gstText += ", ";
            gstText += "SGST: " + item.sgstCharges.toPlainString() + "%";
        }
        applyGstText.setText(gstText);
    }

    /**
     * Opens a dialog prefilled with the item's current rates. The switch and applyGST are kept in
     * step through the switch listener: paths that end with no GST uncheck the switch, and its
     * listener clears applyGST.
     */
    private void showGstDialog() {
        final BillSettings billSettings = dataSource.getBillSettings();
        View editView = View.inflate(activity, R.layout.fragment_item_gst, null);
        final EditText cgstInput = (EditText) editView.findViewById(R.id.cgstCharges);
        final EditText sgstInput = (EditText) editView.findViewById(R.id.sgstCharges);
        final View disabledView = editView.findViewById(R.id.gstDisabled);

        cgstInput.setText(NumberFormat.getInstance().format(item.cgstCharges.doubleValue()));
        sgstInput.setText(NumberFormat.getInstance().format(item.sgstCharges.doubleValue()));

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dlg.setTitle("Configure GST Charges");
        dlg.setMessage(R.string.item_gst_guideline);
        dlg.setView(editView);
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cgstStr = cgstInput.getText().toString();
                String sgstStr = sgstInput.getText().toString();
                // Empty fields count as zero rather than as errors.
                BigDecimal cgst = BigDecimal.ZERO;
                BigDecimal sgst = BigDecimal.ZERO;
                if (!cgstStr.isEmpty()) cgst = DialogUtils.parseAmount(cgstStr);
                if (!sgstStr.isEmpty()) sgst = DialogUtils.parseAmount(sgstStr);
                // Both rates at zero or below means no GST: unchecking the switch lets its
                // listener clear applyGST, and the item's stored rates are left as they were.
                if (cgst.compareTo(BigDecimal.ZERO) <= 0 && sgst.compareTo(BigDecimal.ZERO) <= 0) {
                    applyGstSwitch.setChecked(false);
                } else {
                    // At least one rate is positive, so both are stored as entered, including a
                    // zero partner rate.
                    item.applyGST = true;
                    item.cgstCharges = cgst;
                    item.sgstCharges = sgst;
                }
                updateGstText();
                updateSummary();
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling after a fresh switch-on, while applyGST is still false, turns the
                // switch back off; for an item that already had GST the existing rates stay.
                if (!item.applyGST) applyGstSwitch.setChecked(false);
                dialog.dismiss();
            }
        });
        // Dismissing by back or outside tap is handled the same way as the Cancel button.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!item.applyGST) applyGstSwitch.setChecked(false);
                dialog.dismiss();
            }
        });
        // The dialog is shown first so its handle exists for the overlay's click handler to
        // dismiss it.
        final AlertDialog gstDialog = dlg.show();
        // With GST disabled in bill settings, the gstDisabled view is made visible; tapping it
        // reverts an unconfirmed switch, opens the accounts settings screen and closes this
        // dialog.
        if (!billSettings.enableGst) {
            disabledView.setVisibility(View.VISIBLE);
            disabledView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.applyGST) applyGstSwitch.setChecked(false);
                    Intent intent = new Intent(activity, AccountsSettingsActivity.class);
                    // The society id is sent as the "societyId" extra, taken from the data
                    // source's payment import config.
                    intent.putExtra("societyId", dataSource.getPaymentImportConfig().societyId);
                    activity.startActivity(intent);
                    gstDialog.dismiss();
                }
            });
        }
    }

    /**
     * Lets the user pick a rule and a value; the item is written only on Ok with a positive value.
     */
    private void showLatePaymentDialog() {
        View editView = View.inflate(activity, R.layout.fragment_late_payment_input, null);
        final Spinner spinner = (Spinner) editView.findViewById(R.id.latePaymentOption);
        final EditText valueInput = (EditText) editView.findViewById(R.id.latePayment);

        valueInput.setText(NumberFormat.getInstance().format(item.latePaymentCharges.doubleValue()));

        // Spinner positions 0 to 5 are OnceFixed, OncePercent, DailyFixed, DailyPercent,
        // MonthlyFixed, MonthlyPercent, matching the Ok handler. MonthlyPercent keeps the initial
        // 5, while MonthlyFixed and None both take the default 4.
        int selection = 5;
        switch (item.latePaymentRule) {
            case OnceFixed:
                selection = 0;
                break;
            case OncePercent:
                selection = 1;
                break;
            case DailyFixed:
                selection = 2;
                break;
            case DailyPercent:
                selection = 3;
                break;
            case MonthlyPercent:
                break;
            default:
                selection = 4;
                break;
        }
        spinner.setSelection(selection);

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dlg.setTitle("Configure late payment");
        dlg.setMessage("Specify how you want to calculate late payment charges.");
        dlg.setView(editView);
        // Not cancelable, so the dialog closes only through Ok or Cancel and one of them always
        // settles the switch state.
        dlg.setCancelable(false);
        dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String valueStr = valueInput.getText().toString();
                // An empty, zero or negative value is taken as turning late payment off:
                // unchecking the switch makes its listener set the rule to None.
                if (valueStr.isEmpty() || DialogUtils.parseAmount(valueStr).compareTo(BigDecimal.ZERO) <= 0) {
                    latePaymentSwitch.setChecked(false);
                    return;
                }
                switch (spinner.getSelectedItemPosition()) {
                    case 0: item.latePaymentRule = LatePaymentRule.OnceFixed; break;
                    case 1: item.latePaymentRule = LatePaymentRule.OncePercent; break;
                    case 2: item.latePaymentRule = LatePaymentRule.DailyFixed; break;
                    case 3: item.latePaymentRule = LatePaymentRule.DailyPercent; break;
                    case 4: item.latePaymentRule = LatePaymentRule.MonthlyFixed; break;
                    case 5: item.latePaymentRule = LatePaymentRule.MonthlyPercent; break;
                }
                // The same text is parsed again to store the charge, so the rule and the amount
                // are saved together.
                item.latePaymentCharges = DialogUtils.parseAmount(valueStr);
                updateLatePaymentText();
                updateSummary();
            }
        });
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel reverts the switch only for an item with no rule yet; cancelling an edit
                // of an existing rule keeps that rule.
                if (item.latePaymentRule == LatePaymentRule.None) {
                    latePaymentSwitch.setChecked(false);
                }
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Uses the same wording as the summary's late payment line, wrapped in "Collect ... after due
     * date"; DailyPercent with 2 reads "Collect 2% of pending amount Daily after due date". For
     * None the label is empty.
     */
    private void updateLatePaymentText() {
        latePaymentText.setVisibility(View.VISIBLE);
        String label = "";
        SocietySettings ss = dataSource.getSocietySettings();
        switch (item.latePaymentRule) {
            case OnceFixed:
                label = ss.currAbbrev + " " + item.latePaymentCharges.toPlainString() + " Once";
                break;
            case OncePercent:
                label = item.latePaymentCharges.toPlainString() + "% of pending amount Once";
                break;
            case DailyFixed:
                label = ss.currAbbrev + " " + item.latePaymentCharges.toPlainString() + " Daily";
                break;
            case DailyPercent:
                label = item.latePaymentCharges.toPlainString() + "% of pending amount Daily";
                break;
            case MonthlyFixed:
                label = ss.currAbbrev + " " + item.latePaymentCharges.toPlainString() + " Monthly";
                break;
            case MonthlyPercent:
                label = item.latePaymentCharges.toPlainString() + "% of pending amount Monthly";
                break;
        }
        latePaymentText.setText(DialogUtils.fromHtml("Collect <font color='blue'><b>" + label + "</b></font> after due date"));
    }

    /**
     * Opens a range dialog, prefilling the bounds with the first gap between existing ranges or
     * with the value just past the last range.
     */
    private void showAddConditionDialog() {
        View editView = View.inflate(activity, R.layout.fragment_metered_item_condition, null);
        final EditText minInput = (EditText) editView.findViewById(R.id.minValue);
        final EditText maxInput = (EditText) editView.findViewById(R.id.maxValue);
        final EditText priceInput = (EditText) editView.findViewById(R.id.amount);
        final ErrorHandler errorHandler = new ErrorHandler(priceInput);

        if (item.conditions != null && !item.conditions.isEmpty()) {
            // Walks the list in its stored order, which rebuildConditions keeps sorted by
            // minUnits. Example: ranges 0-100 and 201-300 set prevMax to 100, then 201 is not 101,
            // so the dialog suggests 101 to 200.
            int prevMax = 0;
            // Stays true unless a gap between ranges was found and prefilled
            boolean noGap = true;
            Iterator<MeteredItemCondition> it = item.conditions.iterator();
            while (it.hasNext()) {
                MeteredItemCondition c = it.next();
                // A range with no upper bound ends the scan, since no later range can follow it.
                if (c.maxUnits == 0) {
                    break;
                } else if (c.minUnits == 0) {
                    prevMax = c.maxUnits;
                } else if (c.minUnits > prevMax && c.minUnits != prevMax + 1) {
                    // A first range that starts above zero leaves prevMax at 0, so min is
                    // prefilled as 0: a first range 50-80 suggests 0 to 49.
                    minInput.setText(String.valueOf(prevMax != 0 ? prevMax + 1 : prevMax));
                    maxInput.setText(String.valueOf(c.minUnits - 1));
                    noGap = false;
                    break;
                } else {
                    prevMax = c.maxUnits;
                }
            }
            // Without a gap the next range starts one above the last max: 0-100 and 101-200
            // suggest a min of 201. If the last range is open-ended nothing is prefilled.
            if (noGap) {
                MeteredItemCondition last = item.conditions.get(item.conditions.size() - 1);
                if (last.maxUnits != 0) {
                    minInput.setText(String.valueOf(last.maxUnits + 1));
                }
            }
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dlg.setView(editView);
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String priceStr = priceInput.getText().toString();
                if (priceStr.isEmpty()) {
                    errorHandler.showError("Unit price is required");
                    return;
                }
                BigDecimal price = DialogUtils.parseAmount(priceStr);
                if (price.compareTo(BigDecimal.ZERO) <= 0) {
                    errorHandler.showError("Please enter valid unit price");
                    return;
                }
                MeteredItemCondition condition = new MeteredItemCondition();
                condition.price = price;
                String minStr = minInput.getText().toString();
                String maxStr = maxInput.getText().toString();
                // Bounds follow the edit dialog's rules: empty or unparsable becomes 0, meaning
                // open.
                if (minStr.isEmpty()) {
                    condition.minUnits = 0;
                } else {
                    try {
                        condition.minUnits = NumberFormat.getInstance().parse(minStr).intValue();
                    } catch (ParseException e) {
                        condition.minUnits = 0;
                    }
                }
                if (maxStr.isEmpty()) {
                    condition.maxUnits = 0;
                } else {
                    try {
                        condition.maxUnits = NumberFormat.getInstance().parse(maxStr).intValue();
                    } catch (ParseException e) {
                        condition.maxUnits = 0;
                    }
                }
                // The list is created here for an item that has never had a range.
                if (item.conditions == null) {
                    item.conditions = new ArrayList<>();
                }
                item.conditions.add(condition);
                // The first range also switches the item to metered: the metered button's handler
                // now sees a non-empty list, so it sets type 1, styles the buttons and calls
                // rebuildConditions. Later additions only update the switch visibility and redraw.
                if (item.conditions.size() == 1) {
                    meteredTypeButton.callOnClick();
                } else {
                    useHighestRangeSwitch.setVisibility(item.conditions.size() > 1 ? View.VISIBLE : View.GONE);
                    rebuildConditions();
                }
                dialog.dismiss();
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * Fills the views from the item before attaching each listener; a switch or text set after its
     * listener is attached would fire it, writing back or opening a dialog.
     */
    private void bindData() {
        // Amount
        if (item.amount != null) {
            // Shown in the default locale's number format; the amount watcher is attached later,
            // so this does not write back.
            amountInput.setText(NumberFormat.getInstance().format(item.amount.doubleValue()));
        } else {
            amountInput.setText("");
        }

        // Type: 0 = fixed, otherwise metered
        if (item.type == 0) {
            // Type 0 is fixed; any other value is treated as metered here, and the metered button
            // stores 1.
            amountInput.setHint("Default Amount");
            useHighestRangeSwitch.setVisibility(View.GONE);
            priceLabel.setVisibility(View.GONE);
            itemsLayout.setVisibility(View.GONE);
        } else {
            amountInput.setHint("Minimum Fixed Charges");
            useHighestRangeSwitch.setVisibility(item.conditions != null && item.conditions.size() > 1 ? View.VISIBLE : View.GONE);
            priceLabel.setVisibility(View.VISIBLE);
            itemsLayout.setVisibility(View.VISIBLE);
            rebuildConditions();
        }

        // Called again for metered items, where rebuildConditions already refreshed it, so that
        // fixed items also get a summary.
        updateSummary();

        // Ledger spinner
        ArrayAdapter spinnerAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, dataSource.getSocietyTagNames());
        ledgerSpinner.setAdapter(spinnerAdapter);
        // The listener is attached before setSelection, so the initial selection can fire it and
        // write item.ledgerId from getLedger(position).
        ledgerSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner position to a ledger through the data source, so the tag names
                // in the adapter must follow the same order as getLedger positions.
                item.ledgerId = dataSource.getLedger(position).id;
                updateSummary();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        // The starting position is the value getLedgerCount returns for the item's ledger id.
        ledgerSpinner.setSelection(dataSource.getLedgerCount(item.ledgerId));

        // Header tap to expand/collapse
        headerView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanded state lives only in the view's visibility; nothing is stored in the
                // item.
                if (expandedView.getVisibility() == View.VISIBLE) {
                    expandedView.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.arrow_down);
                } else {
                    expandedView.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.arrow_up);
                }
            }
        });

        // Late payment switch. It is checked for a stored rule before its listener is attached, so
        // binding such an item does not open the late payment dialog.
        if (item.latePaymentRule != LatePaymentRule.None) {
            updateLatePaymentText();
            latePaymentSwitch.setChecked(true);
        }
        latePaymentSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Checking always opens the dialog; unchecking sets the rule to None and hides the
                // label but leaves latePaymentCharges as it was.
                if (isChecked) {
                    showLatePaymentDialog();
                } else {
                    latePaymentText.setVisibility(View.GONE);
                    item.latePaymentRule = LatePaymentRule.None;
                    updateSummary();
                }
            }
        });
        // Tapping the label reopens the dialog to edit the current rule while the switch stays on.
        latePaymentText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLatePaymentDialog();
            }
        });

        // GST
        if (item.applyGST) {
            // Same order as late payment: the switch is checked before its listener exists, so
            // binding an item with GST does not open the GST dialog.
            updateGstText();
            applyGstSwitch.setChecked(true);
        }

        applyGstSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Unchecking clears only applyGST and keeps the stored rates, so the dialog
                // prefills them if GST is turned on again.
                if (isChecked) {
                    showGstDialog();
                } else {
                    applyGstText.setVisibility(View.GONE);
                    item.applyGST = false;
                    updateSummary();
                }
            }
        });
        applyGstText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGstDialog();
            }
        });

        // Fixed type button
        fixedTypeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to fixed keeps the metered conditions in the item, so switching back
                // shows them again without re-entry.
                fixedTypeButton.setBackgroundResource(R.drawable.horizontal_selected_item_background);
                meteredTypeButton.setBackgroundResource(R.drawable.notify_background);
                item.type = 0;
                amountInput.setHint("Default Amount");
                priceLabel.setVisibility(View.GONE);
                itemsLayout.setVisibility(View.GONE);
                updateSummary();
            }
        });

        // Metered type button
        meteredTypeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ranges the type is not changed here; the add dialog's Ok handler clicks
                // this button again after adding the first range, and cancelling leaves the item
                // as it was.
                if (item.conditions == null || item.conditions.isEmpty()) {
                    showAddConditionDialog();
                } else {
                    fixedTypeButton.setBackgroundResource(R.drawable.notify_background);
                    meteredTypeButton.setBackgroundResource(R.drawable.horizontal_selected_item_background);
                    item.type = 1;
                    amountInput.setHint("Minimum Fixed Charges");
                    useHighestRangeSwitch.setVisibility(item.conditions != null && item.conditions.size() > 1 ? View.VISIBLE : View.GONE);
                    priceLabel.setVisibility(View.VISIBLE);
                    itemsLayout.setVisibility(View.VISIBLE);
                    rebuildConditions();
                    updateSummary();
                }
            }
        });

        // Apply type styling
        if (item.type == 0) {
            fixedTypeButton.setBackgroundResource(R.drawable.horizontal_selected_item_background);
            meteredTypeButton.setBackgroundResource(R.drawable.notify_background);
        } else {
            fixedTypeButton.setBackgroundResource(R.drawable.notify_background);
            meteredTypeButton.setBackgroundResource(R.drawable.horizontal_selected_item_background);
        }

        // Name input
        nameInput.setText(item.name);
        // Each change stores the whole text as the name and refreshes the summary, which falls
        // back to the ledger name when the name is empty.
        nameInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                item.name = s.toString();
                updateSummary();
            }
        });

        // Amount input
        amountInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Empty text sets the amount to null. Text NumberFormat cannot parse is ignored
                // and the previous amount is kept, while a partly numeric entry such as "12abc"
                // stores 12.
                String amountStr = s.toString();
                if (amountStr.isEmpty()) {
                    item.amount = null;
                } else {
                    try {
                        // The value passes through double, and BigDecimal.valueOf uses its
                        // shortest decimal form: "1,250.5" with comma grouping stores 1250.5.
                        item.amount = BigDecimal.valueOf(NumberFormat.getInstance().parse(amountStr).doubleValue());
                    } catch (Exception e) {
                    }
                }
                updateSummary();
            }
        });

        // Use highest range switch
        useHighestRangeSwitch.setChecked(item.useHighestRange);
        useHighestRangeSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Stored whether or not the switch is visible; buildItemDescription mentions it
                // only in the multi-line metered summary.
                item.useHighestRange = isChecked;
                updateSummary();
            }
        });

        // Delete
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this editor so the listener can reach both the item and the root view.
                callback.onDeleteRequested(PaymentItemEditor.this);
            }
        });
    }

    /**
     * Builds text with <br> separators: the name, or the ledger's name when the name is null or
     * empty, followed by pricing. Metered items with conditions list their ranges, fixed items
     * show a positive default amount, and anything else gets the title alone.
     */
    static String buildItemDescription(SocietyPaymentImportConfigItem configItem, LongSparseArray<Ledger> societyLedgers, SocietySettings societySettings) {
        String title;
        if (configItem.name == null || configItem.name.isEmpty()) {
            title = societyLedgers.get(configItem.ledgerId).name;
        } else {
            title = configItem.name;
        }
        if (configItem.type == 1) {
            List<MeteredItemCondition> conditions = configItem.conditions;
            if (conditions != null && !conditions.isEmpty()) {
                title += ", Metered: ";
                // A single range with both bounds 0 is a flat rate: price 2.5 gives "Name,
                // Metered: <currAbbrev> 2.5 per unit".
                if (configItem.conditions.size() == 1 && configItem.conditions.get(0).minUnits == 0 && configItem.conditions.get(0).maxUnits == 0) {
                    title += societySettings.currAbbrev + " " + configItem.conditions.get(0).price.toPlainString() + " per unit";
                } else {
                    for (MeteredItemCondition condition : configItem.conditions) {
                        title += "<br>";
                        // Here only maxUnits 0 counts as open and minUnits is printed as is, so
                        // ranges 0-100 and 101-0 read "for 0 to 100" and "for 101 or higher".
                        if (condition.maxUnits == 0) {
                            title += societySettings.currAbbrev + " " + condition.price.toPlainString() + " for " + condition.minUnits + " or higher";
                        } else {
                            title += societySettings.currAbbrev + " " + condition.price.toPlainString() + " for " + condition.minUnits + " to " + condition.maxUnits;
                        }
                    }
                    // The highest-range note is added only in this multi-line branch, so a single
                    // flat rate never mentions it.
                    if (configItem.useHighestRange) {
                        title += "<br>Calculate with highest matched range only";
                    }
                }
            }
        } else if (configItem.amount != null && configItem.amount.compareTo(BigDecimal.ZERO) > 0) {
            // A null, zero or negative amount adds nothing, and metered items never show the
            // amount even though their input hint calls it minimum fixed charges.
            title += ", Default: " + societySettings.currAbbrev + " " + configItem.amount.toPlainString();
        }
        return title;
    }
}
