/*
 * Binds one bill schedule item to an expandable card and keeps the item and its views in step as
 * the user edits. The constructor looks up every view and calls bind, which copies the item's
 * stored values into inputs and switches before attaching listeners. Each switch turned on opens a
 * dialog or picker, and each switch turned off clears the matching field on the item. Every edit
 * writes straight into the shared SocietyBillScheduleItem and then calls refreshSummary, which
 * rebuilds the collapsed summary from describeItem plus GST and late-payment text. Ledgers,
 * buildings, tags, services and settings all come from the repository, and deletion is handed to
 * the DeleteListener.
 */
package com.branenex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.collection.LongSparseArray;

import com.branenex.model.ApartmentAllocationStatus;
import com.branenex.model.BillSettings;
import com.branenex.model.LatePaymentRule;
import com.branenex.model.Ledger;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.ServiceConnection;
import com.branenex.model.SocietyBillScheduleItem;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyTag;

import app.callback.TaskCallback;

import app.api.DateUtils2;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the one click listener for every tappable view in the card and dispatches on view id in
 * onClick; switch changes go through separate lambdas instead.
 */
class BillItemViewHolder implements View.OnClickListener {
    /**
     * Supplies the cached ledgers, buildings, tags, services and settings used for labels; lookups
     * by id here assume the id is present in these collections.
     */
    private final SocietyDataSource3 repository;
    /**
     * The item being edited; every listener writes into this same object, so the caller sees each
     * change without any save step.
     */
    private final SocietyBillScheduleItem scheduleItem;
    private final BaseActivity activity;
    /**
     * Passed on to the building, tag and service pickers and to the settings screen, so they load
     * data for the same society.
     */
    private final long societyId;
    private View rootView;
    private View collapsedView;
    private View deleteView;
    private View meteredTypeView;
    private View areaTypeView;
    private View fixedTypeView;
    private TextView serviceText;
    private TextView ledgerText;
    private TextView collapsedText;
    private ImageView expandButton;
    private View expandedView;
    private EditText amountInput;
    private EditText nameInput;
    private View iconView;
    private TextView flatFilterText;
    private TextView buildingFilterText;
    private TextView areaFilterText;
    private TextView latePaymentText;
    private TextView tagFilterText;
    private TextView applyGstText;
    private SwitchCompat applyGstSwitch;
    private SwitchCompat tagFilterSwitch;
    private SwitchCompat areaFilterSwitch;
    private SwitchCompat buildingFilterSwitch;
    private SwitchCompat latePaymentSwitch;
    private SwitchCompat flatFilterSwitch;
    /**
     * Receives this holder when the delete view is tapped.
     */
    private final DeleteListener deleteListener;

    /**
     * Finds all child views of rootView up front and then binds, so rootView must come from a
     * layout that holds every id used here; a missing view would fail in bind.
     */
    BillItemViewHolder(BaseActivity activity,
                       View rootView,
                       SocietyBillScheduleItem scheduleItem,
                       long societyId,
                       SocietyDataSource3 repository,
                       DeleteListener deleteListener) {
        this.activity = activity;
        this.rootView = rootView;
        this.scheduleItem = scheduleItem;
        this.societyId = societyId;
        this.repository = repository;
        this.deleteListener = deleteListener;
        this.collapsedView = rootView.findViewById(R.id.collapsedView);
        this.expandButton = rootView.findViewById(R.id.expandButton);
        this.collapsedText = rootView.findViewById(R.id.collapsedText);
        this.expandedView = rootView.findViewById(R.id.expandedView);
        this.fixedTypeView = rootView.findViewById(R.id.fixedType);
        this.areaTypeView = rootView.findViewById(R.id.areaType);
        this.meteredTypeView = rootView.findViewById(R.id.meteredType);
        this.serviceText = rootView.findViewById(R.id.serviceText);
        this.amountInput = rootView.findViewById(R.id.amount);
        this.nameInput = rootView.findViewById(R.id.name);
        this.iconView = rootView.findViewById(android.R.id.icon1);
        this.ledgerText = rootView.findViewById(R.id.ledger);
        this.latePaymentSwitch = rootView.findViewById(R.id.latePayment);
        this.latePaymentText = rootView.findViewById(R.id.latePaymentText);
        this.flatFilterSwitch = rootView.findViewById(R.id.flatFilter);
        this.flatFilterText = rootView.findViewById(R.id.flatFilterText);
        this.buildingFilterSwitch = rootView.findViewById(R.id.buildingFilter);
        this.buildingFilterText = rootView.findViewById(R.id.buildingFilterText);
        this.areaFilterSwitch = rootView.findViewById(R.id.areaFilter);
        this.areaFilterText = rootView.findViewById(R.id.areaFilterText);
        this.tagFilterSwitch = rootView.findViewById(R.id.tagFilter);
        this.tagFilterText = rootView.findViewById(R.id.tagFilterText);
        this.applyGstSwitch = rootView.findViewById(R.id.applyGST);
        this.applyGstText = rootView.findViewById(R.id.applyGSTText);
        deleteView = rootView.findViewById(R.id.delete);

        // Customize name input for multi-line support
        nameInput.setHorizontallyScrolling(false);
        nameInput.setMaxLines(3);

        // Must come after all view lookups, since bind reads and wires every field assigned above.
        bind();
    }

    /**
     * Builds the HTML summary used by refreshSummary, and it can be called without a holder.
     * Example: amount 1500, calculationType 2, areaUnit sq ft, an empty name with ledger
     * Maintenance, no allocation filter, areaMin 500 and areaMax 1000 give the currency
     * abbreviation, then <b>1500 per sq ft</b>, then: for 'Maintenance' from all flats having area
     * 500 to 1000 sq ft.
     */
    static String describeItem(Context context,
                               SocietyBillScheduleItem item,
                               LongSparseArray<SocietyBuilding> buildingsCollection,
                               LongSparseArray<Ledger> ledgerCollection,
                               LongSparseArray<SocietyTag> tagCollection,
                               SocietySettings settings) {
        // The bold tag opened here is closed only after the optional per-unit suffix, so the
        // amount and its unit render bold together.
        StringBuilder summary = new StringBuilder(settings.currAbbrev + " <b>");
        // toPlainString avoids scientific notation, so an amount held as 1E+3 prints as 1000. A
        // non-null amount is required; refreshSummary calls this only when an amount is set.
        summary.append(item.amount.toPlainString());
        // calculation type: 1 = fixed amount, 2 = per area unit, 3 = metered
        if (item.calculationType == 2) {
            summary.append(" per " + settings.areaUnit);
        } else if (item.calculationType == 3) {
            summary.append(" per unit");
        }
        summary.append("</b> for '");
        // A null or empty custom name falls back to the ledger name, which needs item.ledgerId to
        // exist in ledgerCollection.
        if (item.name != null && !item.name.isEmpty()) {
            summary.append(item.name);
        } else {
            summary.append(ledgerCollection.get(item.ledgerId).name);
        }
        summary.append("' from ");

        if (item.enableAllocationBased) {
            summary.append(DialogUtils.allocationStatusLabel(context, item.allocationStatus));
            summary.append(" flats");
        } else {
            summary.append(" all flats");
        }
        // The tag is named only when it is also found in tagCollection, so a tag id missing from
        // the cache is left out of the text rather than failing.
        if (item.includeTagId > 0 && tagCollection.get(item.includeTagId) != null) {
            summary.append(" with tag '");
            summary.append(tagCollection.get(item.includeTagId).tag);
            summary.append("'");
        }
        // Unlike the tag, the building is looked up without a presence check;
        // DialogUtils.buildingLabel receives whatever the collection returns for the id.
        if (item.buildingId > 0) {
            summary.append(" in ");
            summary.append(DialogUtils.buildingLabel(buildingsCollection.get(item.buildingId)));
            summary.append(" block");
        }
        // Three range forms result: min and max give "having area 500 to 1000" plus the unit, max
        // only gives "having area 1000" plus the unit and "or lower", and min only gives "having
        // area 500 or higher" with no unit appended.
        if (item.areaMin > 0) {
            summary.append(" having area ");
            summary.append(item.areaMin);
        }
        if (item.areaMax > 0) {
            if (item.areaMin > 0) {
                summary.append(" to ");
                summary.append(item.areaMax);
                summary.append(" ");
                summary.append(settings.areaUnit);
            } else {
                summary.append(" having area ");
                summary.append(item.areaMax);
                summary.append(" ");
                summary.append(settings.areaUnit);
                summary.append(" or lower");
            }
        } else {
            if (item.areaMin > 0) {
                summary.append(" or higher");
            }
        }

        return summary.toString();
    }

    /**
     * Copies the stored values into the views before attaching listeners, so setting the switches
     * here neither opens a dialog nor clears a field.
     */
    private void bind() {
        // A new item with no amount opens expanded so the amount field is visible; an item that
        // already has an amount starts collapsed and shows only its summary.
        if (scheduleItem.amount == null) {
            this.expandedView.setVisibility(View.VISIBLE);
            this.expandButton.setImageResource(R.drawable.arrow_up);
        } else {
            this.amountInput.setText(scheduleItem.amount.toPlainString());
            this.expandedView.setVisibility(View.GONE);
            this.expandButton.setImageResource(R.drawable.arrow_down);
        }

        refreshSummary();

        // Needs scheduleItem.ledgerId to be present in the cached ledgers; a missing id would fail
        // on .name.
        this.ledgerText.setText(repository.getLedgers().get(scheduleItem.ledgerId).name);
        this.ledgerText.setOnClickListener(this);

        collapsedView.setOnClickListener(this);
        // setChecked runs before the listener is attached on the next line, so restoring a saved
        // filter does not reopen the allocation dialog.
        flatFilterSwitch.setChecked(scheduleItem.enableAllocationBased);
        flatFilterSwitch.setOnCheckedChangeListener((view, checked) -> onFlatFilterChanged(view, checked));
        if (scheduleItem.enableAllocationBased) {
            updateFlatFilterText();
        }
        flatFilterText.setOnClickListener(this);

        // Each optional filter follows the same pattern: a positive stored value shows its summary
        // text and turns the switch on, and only then is the change listener attached.
        if (scheduleItem.buildingId > 0) {
            showBuildingSummary();
            buildingFilterSwitch.setChecked(true);
        }
        buildingFilterSwitch.setOnCheckedChangeListener((view, checked) -> onBuildingFilterChanged(view, checked));
        buildingFilterText.setOnClickListener(this);

        if (scheduleItem.areaMin > 0 || scheduleItem.areaMax > 0) {
            showAreaSummary();
            areaFilterSwitch.setChecked(true);
        }
        areaFilterSwitch.setOnCheckedChangeListener((view, checked) -> onAreaFilterChanged(view, checked));
        areaFilterText.setOnClickListener(this);

        if (scheduleItem.includeTagId > 0) {
            showTagSummary();
            tagFilterSwitch.setChecked(true);
        }
        tagFilterText.setOnClickListener(this);
        tagFilterSwitch.setOnCheckedChangeListener((view, checked) -> onTagFilterChanged(view, checked));

        // Any rule other than None counts as an active late-payment setting.
        if (scheduleItem.latePaymentRule != LatePaymentRule.None) {
            showLatePaymentSummary();
            latePaymentSwitch.setChecked(true);
        }
        latePaymentSwitch.setOnCheckedChangeListener((view, checked) -> onLatePaymentChanged(view, checked));
        latePaymentText.setOnClickListener(this);

        if (scheduleItem.applyGST) {
            showGstSummary();
            applyGstSwitch.setChecked(true);
        }
        applyGstSwitch.setOnCheckedChangeListener((view, checked) -> onGstChanged(view, checked));
        applyGstText.setOnClickListener(this);

        fixedTypeView.setOnClickListener(this);
        areaTypeView.setOnClickListener(this);
        meteredTypeView.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        iconView.setOnClickListener(this);
        // calculation type: 1 = fixed amount, 2 = per area unit, 3 = metered
        if (scheduleItem.calculationType == 1) {
            fixedTypeView.setBackgroundResource(R.drawable.rounded_corner_blue);
            areaTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            meteredTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            amountInput.setHint("Amount*");
        } else if (scheduleItem.calculationType == 3) {
            fixedTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            areaTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            meteredTypeView.setBackgroundResource(R.drawable.rounded_corner_blue);
            amountInput.setHint("Unit Price*");
            serviceText.setVisibility(View.VISIBLE);
            // A metered item with no service yet shows a prompt; a stored serviceId must be
            // present in repository.getServiceConnections().
            if (scheduleItem.serviceId > 0) {
                serviceText.setText("Service Provider: " + repository.getServiceConnections().get(scheduleItem.serviceId).name);
            } else {
                serviceText.setText("Select Service Provider...");
            }
        } else {
            fixedTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            areaTypeView.setBackgroundResource(R.drawable.rounded_corner_blue);
            meteredTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            amountInput.setHint("Amount per " + repository.getSettings().areaUnit + "*");
        }

        // Parses on every change so the summary updates while the user types.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable stringEditable) {
                String input = stringEditable.toString();
                // Clearing the field sets amount to null, which makes refreshSummary show the
                // enter-amount prompt instead of a summary.
                if (input.isEmpty()) {
                    scheduleItem.amount = null;
                } else {
                    try {
                        // NumberFormat uses the default locale, so grouping separators are
                        // accepted; in an English locale, 1,250.50 becomes 1250.5. Passing through
                        // a double means the BigDecimal holds that double's decimal form. Input
                        // that fails to parse leaves the previous amount in place.
                        scheduleItem.amount = BigDecimal.valueOf(NumberFormat.getInstance().parse(input).doubleValue());
                    } catch (Exception e) {
                        // do nothing here - probably not a number yet
                    }
                }
                refreshSummary();
            }
        });

        // Filled before the watcher is added, so loading the stored name does not fire
        // afterTextChanged.
        nameInput.setText(scheduleItem.name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable stringEditable) {
                // The raw text is stored, so an emptied field becomes an empty string and
                // describeItem falls back to the ledger name.
                scheduleItem.name = stringEditable.toString();
                refreshSummary();
            }
        });

        deleteView.setOnClickListener(this);
    }

    /**
     * Turning the switch on only opens the dialog; the item changes only when an option is chosen
     * there. Turning it off clears the flag and hides the filter text. The building, area, tag,
     * late-payment and GST handlers below follow the same on/off shape.
     */
    private void onFlatFilterChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showAllocationTypeDialog();
        } else {
            flatFilterText.setVisibility(View.GONE);
            scheduleItem.enableAllocationBased = false;
            refreshSummary();
        }
    }
    private void onBuildingFilterChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showBuildingPicker();
        } else {
            buildingFilterText.setVisibility(View.GONE);
            // Zero means no building filter, as tested by the greater-than-zero checks in bind and
            // describeItem.
            scheduleItem.buildingId = 0;
            refreshSummary();
        }
    }

    private void onAreaFilterChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showAreaRangeDialog();
        } else {
            areaFilterText.setVisibility(View.GONE);
            // Both bounds go back to 0, which bind and describeItem treat as no area filter.
            scheduleItem.areaMin = scheduleItem.areaMax = 0;
            refreshSummary();
        }
    }

    private void onTagFilterChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showTagPicker();
        } else {
            tagFilterText.setVisibility(View.GONE);
            scheduleItem.includeTagId = 0;
            refreshSummary();
        }
    }

    private void onLatePaymentChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showLatePaymentDialog();
        } else {
            latePaymentText.setVisibility(View.GONE);
            // None is the off value tested by bind and refreshSummary.
            scheduleItem.latePaymentRule = LatePaymentRule.None;
            refreshSummary();
        }
    }

    private void onGstChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showGstDialog();
        } else {
            applyGstText.setVisibility(View.GONE);
            // Only the flag is cleared; the stored CGST and SGST rates stay on the item and
            // prefill the dialog if it is opened again.
            scheduleItem.applyGST = false;
            refreshSummary();
        }
    }

    /**
     * Turns the switch off only if no allocation filter was set before, so cancelling after
     * tapping the filter text keeps an existing choice. Unchecking fires onFlatFilterChanged,
     * which clears the flag and hides the text.
     */
    private void onAllocationDialogCancel(DialogInterface dialog, int which) {
        if (!scheduleItem.enableAllocationBased) {
            flatFilterSwitch.setChecked(false);
        }
        dialog.dismiss();
    }

    private void onAllocationSelected(DialogInterface dialog, int which) {
        scheduleItem.enableAllocationBased = true;
        // Positions follow the order in which showAllocationTypeDialog adds its options: 0 Self
        // Occupied, 1 Rented, 2 Vacant.
        switch (which) {
            case 0:
                scheduleItem.allocationStatus = ApartmentAllocationStatus.SelfOccupied;
                break;
            case 1:
                scheduleItem.allocationStatus = ApartmentAllocationStatus.Rented;
                break;
            case 2:
                scheduleItem.allocationStatus = ApartmentAllocationStatus.Vacant;
                break;
        }
        updateFlatFilterText();
        refreshSummary();
    }

    /**
     * Rebuilds the collapsed summary from the whole item each time, so every editor calls it after
     * writing a field instead of patching the text.
     */
    private void refreshSummary() {
        if (scheduleItem.amount == null) {
            this.collapsedText.setText(DialogUtils.fromHtml("Please enter <font color='red'><b>Amount</b></font>"));
        } else {
            SocietySettings settings = repository.getSettings();
            String summary = describeItem(activity, scheduleItem, repository.getBuildings(),
                    repository.getLedgers(), repository.getTags(), settings);
            // Shows the combined rate; CGST 9 and SGST 9 give ", GST: 18%". Both charges must be
            // non-null when applyGST is true.
            if (scheduleItem.applyGST) {
                summary = summary + ", GST: " + scheduleItem.sgstCharges
                        .add(scheduleItem.cgstCharges)
                        .toPlainString() + "%";
            }
            // Each rule appends its own line after a <br>; fixed rules put the currency
            // abbreviation before the amount, and percent rules state a share of the pending
            // amount.
            if (scheduleItem.latePaymentRule != LatePaymentRule.None) {
                switch (scheduleItem.latePaymentRule) {
                    case OnceFixed:
                        summary += "<br>Late Payment Charges: " + settings.currAbbrev + " "
                                + scheduleItem.latePaymentCharges.toPlainString() + " Once";
                        break;
                    case OncePercent:
                        summary += "<br>Late Payment Charges: " + scheduleItem.latePaymentCharges.toPlainString()
                                + "% of pending amount Once";
                        break;
                    case DailyFixed:
                        summary +=  "<br>Late Payment Charges: " + settings.currAbbrev + " "
                                + scheduleItem.latePaymentCharges.toPlainString() + " Daily";

                        break;
                    case DailyPercent:
                        summary += "<br>Late Payment Charges: " + scheduleItem.latePaymentCharges.toPlainString()
                                + "% of pending amount Daily";
                        break;
                    case MonthlyPercent:
                        summary += "<br>Late Payment Charges: " + scheduleItem.latePaymentCharges.toPlainString()
                                + "% of pending amount Monthly";
                        break;
                    case MonthlyFixed:
                        summary += "<br>Late Payment Charges: " + settings.currAbbrev + " "
                                + scheduleItem.latePaymentCharges.toPlainString() + " Monthly";
                        break;
                }
            }
            this.collapsedText.setText(DialogUtils.fromHtml(summary));
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the collapsed header toggles the detail section and flips the arrow to match.
        if (view.getId() == R.id.collapsedView) {
            if (expandedView.getVisibility() == View.VISIBLE) {
                expandedView.setVisibility(View.GONE);
                expandButton.setImageResource(R.drawable.arrow_down);
            } else {
                expandedView.setVisibility(View.VISIBLE);
                expandButton.setImageResource(R.drawable.arrow_up);
            }
        } else if (view.getId() == R.id.fixedType) {
            // Each calculation-type button highlights itself, greys the other two, stores its type
            // and sets the amount hint to the matching unit.
            fixedTypeView.setBackgroundResource(R.drawable.rounded_corner_blue);
            areaTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            meteredTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            scheduleItem.calculationType = 1;
            amountInput.setHint("Amount*");
            serviceText.setVisibility(View.GONE);
            refreshSummary();
        } else if (view.getId() == R.id.areaType) {
            fixedTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            areaTypeView.setBackgroundResource(R.drawable.rounded_corner_blue);
            meteredTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            scheduleItem.calculationType = 2;
            amountInput.setHint("Amount per " + repository.getSettings().areaUnit + "*");
            serviceText.setVisibility(View.GONE);
            refreshSummary();
        } else if (view.getId() == R.id.meteredType) {
            fixedTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            areaTypeView.setBackgroundResource(R.drawable.rounded_corner_gray);
            meteredTypeView.setBackgroundResource(R.drawable.rounded_corner_blue);
            // Choosing metered opens the service picker straight away and shows the prompt text
            // until a connection is chosen.
            scheduleItem.calculationType = 3;
            amountInput.setHint("Unit Price*");
            serviceText.setVisibility(View.VISIBLE);
            serviceText.setText("Select Service Provider...");
            showServicePicker();
            refreshSummary();
        } else if (view.getId() == R.id.flatFilterText) {
            showAllocationTypeDialog();
        } else if (view.getId() == R.id.buildingFilterText) {
            showBuildingPicker();
        } else if (view.getId() == R.id.areaFilterText) {
            showAreaRangeDialog();
        } else if (view.getId() == R.id.latePaymentText) {
            showLatePaymentDialog();
        } else if (view.getId() == R.id.tagFilterText) {
            showTagPicker();
        } else if (view.getId() == R.id.applyGSTText) {
            showGstDialog();
        } else if (view.getId() == R.id.delete) {
            deleteListener.onDeleteRequested(this);
        } else if (view.getId() == R.id.serviceText) {
            showServicePicker();
        } else if (view.getId() == R.id.ledger) {
            LedgerPickerDialog dialog = LedgerPickerDialog.newInstance();
            // The picker is given the cached ledger list through both update and success, so it
            // has its data without a separate load.
            dialog.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
                @Override
                public void loadLedgers(TaskCallback<List<Ledger>> callback) {
                    callback.update(repository.getLedgerList());
                    callback.success(repository.getLedgerList());
                }

                @Override
                public void onLedgerSelected(Ledger updatedLedger) {
                    // Changes only the ledger id; the custom name is kept, and the summary shows
                    // the ledger name only while the name is empty.
                    scheduleItem.ledgerId = updatedLedger.id;
                    ledgerText.setText(updatedLedger.name);
                    refreshSummary();
                }
            });
            dialog.show(activity.getSupportFragmentManager(), "ledgerPicker");
        } else if (view.getId() == android.R.id.icon1) {
            PaymentFrequency paymentFrequency = repository.getBillSchedule().scheduleFrequency;
            // For quarterly schedules, the month placeholders are described as quarters in the
            // example text.
            final boolean isQuarterly = (paymentFrequency == PaymentFrequency.Quarterly);
            final Date today = new Date();
            // The examples use the current date formatted with Locale.US, so month abbreviations
            // stay in English whatever the device language.
            String yearVariable = new SimpleDateFormat("yyyy", Locale.US).format(today);
            // The previous-month year and month are both formatted from the same shifted date, so
            // the year shown belongs to that earlier month rather than to today.
            String prevYearVariable = new SimpleDateFormat("yyyy", Locale.US).format(DateUtils2.subtractMonths(today, 1));
            String monthVariable = new SimpleDateFormat("MMM", Locale.US).format(today);
            String prevMonthVariable = new SimpleDateFormat("MMM", Locale.US).format(DateUtils2.subtractMonths(today, 1));
            String fullMonthName = new SimpleDateFormat("MMMM", Locale.US).format(today);
            String monthVariableNum = new SimpleDateFormat("MM", Locale.US).format(today);

            // Each entry maps "name" to the placeholder text that gets inserted and "info" to its
            // explanation; the SimpleAdapter binds them to text1 and text2.
            final List<Map<String, String>> items = new ArrayList<>();
            Map<String, String> map = new HashMap<>(2);
            map.put("name", "{monthName} {year}");
            if (isQuarterly) {
                map.put("info", "Replaced with the Invoice quarter and year.\nExample: Jan-Mar " + yearVariable);
            } else {
                map.put("info", "Replaced with the Invoice month and year.\nExample: " + monthVariable + " " + yearVariable);
            }
            items.add(map);
            map = new HashMap<>(2);
            map.put("name", "{monthNameFull} {year}");
            if (isQuarterly) {
                map.put("info", "Replaced with the Invoice full name of quarter and year.\nExample: January-March " + yearVariable);
            } else {
                map.put("info", "Replaced with the Invoice full name of month and year.\nExample: " + fullMonthName + " " + yearVariable);
            }
            items.add(map);
            map = new HashMap<>(2);
            map.put("name", "{prevMonthName} {prevMonthYear}");
            map.put("info", "Replaced with the previous month and year of Invoice date.\nExample: " + prevMonthVariable + " " + prevYearVariable);
            items.add(map);
            map = new HashMap<>(2);
            map.put("name", "{month}/{year}");
            map.put("info", "Replaced with the Invoice month and year in numeric.\nExample: " + monthVariableNum + "/" + yearVariable);
            items.add(map);
            map = new HashMap<>(2);
            map.put("name", "{flatArea}");
            map.put("info", "Replaced with the area of apartment against which invoice is raised.\nExample: 1132");
            items.add(map);

            SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.simple_list_item_black_2, new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2});
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder.setTitle("Dynamic Variables");
            builder.setAdapter(adapter, (dialog, which) -> {
                Map<String, String> item = items.get(which);
                // Inserts at the cursor position and keeps the text already there, so the user can
                // combine placeholders with their own words.
                nameInput.getText().insert(nameInput.getSelectionStart(), item.get("name"));
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * A chosen connection sets serviceId and the label; a request for a new connection reloads the
     * repository.
     */
    private void showServicePicker() {
        ServiceConnectionPicker picker = ServiceConnectionPicker.newInstance(societyId, true);
        picker.setListener(new ServiceConnectionPicker.ConnectionSelectListener() {
            @Override
            public void onConnectionSelected(ServiceConnection connection) {
                // Unlike the other editors, this does not call refreshSummary, because the summary
                // does not include the service.
                scheduleItem.serviceId = connection.id;
                serviceText.setText("Service Provider: " + connection.name);
            }

            @Override
            public void onNewConnectionRequested() {
                repository.reload();
            }
        });
        picker.show(activity.getSupportFragmentManager(), "connectionPicker");
    }

    /**
     * Shows which occupancy status the item is limited to, using the same label helper as
     * describeItem.
     */
    private void updateFlatFilterText() {
        flatFilterText.setVisibility(View.VISIBLE);
        flatFilterText.setText(DialogUtils.fromHtml("Applied to <font color='blue'><b>"
                + DialogUtils.allocationStatusLabel(activity, scheduleItem.allocationStatus)
                + "</b></font> apartments"));
    }

    /**
     * The order in which options are added here fixes the positions read by onAllocationSelected.
     */
    private void showAllocationTypeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle("Select Type");
        // Back or an outside tap counts as cancel; like the Cancel button, it unchecks the switch
        // only when no allocation filter was stored.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!scheduleItem.enableAllocationBased) {
                    flatFilterSwitch.setChecked(false);
                }
                dialog.dismiss();
            }
        });

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.select_dialog_item_normal);
        arrayAdapter.add("Self Occupied");
        arrayAdapter.add("Rented");
        arrayAdapter.add("Vacant");
        builder.setNegativeButton("Cancel", (dialog, which) -> onAllocationDialogCancel(dialog, which));

        builder.setAdapter(arrayAdapter, (dialog, which) -> onAllocationSelected(dialog, which));
        builder.show();
    }

    /**
     * Lists only rates above zero, so CGST 9 with SGST 0 gives "CGST: 9%", and with both at zero
     * the text is empty.
     */
    private void showGstSummary() {
        applyGstText.setVisibility(View.VISIBLE);
        String summary = "";
        if (scheduleItem.cgstCharges.compareTo(BigDecimal.ZERO) > 0) {
            summary = "CGST: " + scheduleItem.cgstCharges.toPlainString() + "%";
        }
        if (scheduleItem.sgstCharges.compareTo(BigDecimal.ZERO) > 0) {
            if (!summary.isEmpty()) {
                summary += ", ";
            }
            summary += "SGST: " + scheduleItem.sgstCharges.toPlainString() + "%";
        }
        applyGstText.setText(summary);
    }

    private void showAreaRangeDialog() {
        final View areaRangeInput = View.inflate(activity, R.layout.fragment_area_range_input, null);
        final EditText minAreaInput = areaRangeInput.findViewById(R.id.minArea);
        final EditText maxAreaInput = areaRangeInput.findViewById(R.id.maxArea);
        // Prefills both bounds from the item, so an unset bound shows as 0.
        int min = scheduleItem.areaMin, max = scheduleItem.areaMax;
        minAreaInput.setText(String.valueOf(min));
        maxAreaInput.setText(String.valueOf(max));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        AlertDialog.Builder dialogBuilder = builder.setTitle("Enter area range");
        AlertDialog.Builder setMessage = dialogBuilder
                .setMessage("Please provide the area in " + repository.getSettings().areaUnit + ". " +
                "Set maximum area to 0 if you want to check only for minimum area");
        AlertDialog.Builder setView = setMessage.setView(areaRangeInput);
        AlertDialog.Builder setPositiveButton = setView.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String minInput = minAreaInput.getText().toString();
                String maxInput = maxAreaInput.getText().toString();

                // Empty or unparseable input becomes 0. parse stops at the first invalid character
                // and intValue drops fractions, so 750.9 gives 750 and 12ab gives 12.
                if (!minInput.isEmpty()) {
                    try {
                        scheduleItem.areaMin = NumberFormat.getInstance().parse(minInput).intValue();
                    } catch (ParseException e) {
                        scheduleItem.areaMin = 0;
                    }
                } else {
                    scheduleItem.areaMin = 0;
                }

                if (!maxInput.isEmpty()) {
                    try {
                        scheduleItem.areaMax = NumberFormat.getInstance().parse(maxInput).intValue();
                    } catch (ParseException e) {
                        scheduleItem.areaMax = 0;
                    }
                } else {
                    scheduleItem.areaMax = 0;
                }

                // A range with both bounds 0 means no filter, so the switch is turned off; its
                // listener then clears the bounds, hides the text and refreshes the summary.
                if (scheduleItem.areaMin == 0 && scheduleItem.areaMax == 0) {
                    areaFilterSwitch.setChecked(false);
                } else {
                    showAreaSummary();
                    refreshSummary();
                }
            }
        });
        setPositiveButton.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel keeps a range stored earlier and turns the switch off only when no bound
                // was set.
                if (scheduleItem.areaMin <= 0 && scheduleItem.areaMax <= 0) {
                    areaFilterSwitch.setChecked(false);
                }
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (scheduleItem.areaMin <= 0 && scheduleItem.areaMax <= 0) {
                    areaFilterSwitch.setChecked(false);
                }
            }
        }).show();
    }

    /**
     * Uses the same range wording as describeItem, but without the area unit.
     */
    private void showAreaSummary() {
        areaFilterText.setVisibility(View.VISIBLE);
        StringBuilder areaString = new StringBuilder();
        if (scheduleItem.areaMin > 0) {
            areaString.append(" having area ").append(scheduleItem.areaMin);
        }
        if (scheduleItem.areaMax > 0) {
            if (scheduleItem.areaMin > 0) {
                areaString.append(" to ").append(scheduleItem.areaMax);
            } else {
                areaString.append(" having area ").append(scheduleItem.areaMax);
                areaString.append(" or lower");
            }
        } else {
            if (scheduleItem.areaMin > 0) {
                areaString.append(" or higher");
            }
        }
        areaFilterText.setText(DialogUtils.fromHtml("Apartments <font color='blue'><b>"
                + areaString.toString()
                + "</b></font>"));
    }

    private void showBuildingPicker() {
        // A chosen block sets buildingId; a null selection, or a cancel with no stored building,
        // turns the switch off.
        BlockPickerDialog pickerDialog = BlockPickerDialog.newInstance(societyId, false, false);
        pickerDialog.setListener(new BlockPickerDialog.BlockPickerListener() {
            @Override
            public void onCancelled() {
                if (scheduleItem.buildingId <= 0) {
                    buildingFilterSwitch.setChecked(false);
                }
            }

            @Override
            public void onBlockSelected(SocietyBuilding building, String path) {
                // A null block clears the filter; unchecking also fires onBuildingFilterChanged,
                // which hides the text and refreshes the summary.
                if (building == null) {
                    buildingFilterSwitch.setChecked(false);
                    scheduleItem.buildingId = 0;
                } else {
                    scheduleItem.buildingId = building.id;
                    showBuildingSummary();
                    refreshSummary();
                }
            }

            // Errors from the picker leave both the switch and the item as they are.
            @Override
            public void onError(String errorMessage) {

            }
        });
        pickerDialog.show(activity.getSupportFragmentManager(), "buildingPicker");
    }

    /**
     * Assumes buildingId is present in the cached buildings.
     */
    private void showBuildingSummary() {
        buildingFilterText.setVisibility(View.VISIBLE);
        buildingFilterText.setText(DialogUtils.fromHtml("Applied to <font color='blue'><b>"
                + DialogUtils.buildingLabel(repository.getBuildings().get(scheduleItem.buildingId))
                + "</b></font> block"));
    }

    private void showGstDialog() {
        BillSettings billSettings = repository.getBillSettings();
        final View view = View.inflate(activity, R.layout.fragment_item_gst, null);
        final EditText cgstCharges = view.findViewById(R.id.cgstCharges);
        final EditText sgstCharges = view.findViewById(R.id.sgstCharges);
        final View gstNotEnabledView = view.findViewById(R.id.gstDisabled);

        // Prefills from the item's stored rates, which must be non-null here.
        cgstCharges.setText(scheduleItem.cgstCharges.toPlainString());
        sgstCharges.setText(scheduleItem.sgstCharges.toPlainString());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle("Configure GST Charges")
                .setMessage(R.string.item_gst_guideline)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String cgstInput = cgstCharges.getText().toString();
                        String sgstInput = sgstCharges.getText().toString();

                        // Empty fields count as zero; a field with text goes through
                        // DialogUtils.parseAmount.
                        BigDecimal cgst = BigDecimal.ZERO;
                        BigDecimal sgst = BigDecimal.ZERO;
                        if (!cgstInput.isEmpty()) {
                            cgst = DialogUtils.parseAmount(cgstInput);
                        }
                        if (!sgstInput.isEmpty()) {
                            sgst = DialogUtils.parseAmount(sgstInput);
                        }

                        // When both rates are at or below zero, GST is turned off through the
                        // switch listener; otherwise both rates are stored, even if one of them is
                        // zero.
                        if (cgst.compareTo(BigDecimal.ZERO) <= 0
                                && sgst.compareTo(BigDecimal.ZERO) <= 0) {
                            applyGstSwitch.setChecked(false);
                        } else {
                            scheduleItem.applyGST = true;
                            scheduleItem.cgstCharges = cgst;
                            scheduleItem.sgstCharges = sgst;
                        }

                        showGstSummary();
                        refreshSummary();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!scheduleItem.applyGST) {
                            applyGstSwitch.setChecked(false);
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!scheduleItem.applyGST) {
                            applyGstSwitch.setChecked(false);
                        }
                        dialog.dismiss();
                    }
                });
        // The dialog returned by show() is kept so the not-enabled notice can dismiss it after
        // starting the settings screen.
        final AlertDialog dialog = builder.show();
        // When GST is off in the bill settings, a notice inside the dialog leads to
        // AccountsSettingsActivity for this society.
        if (!billSettings.enableGst) {
            gstNotEnabledView.setVisibility(View.VISIBLE);
            gstNotEnabledView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving for settings counts as a cancel: the switch goes off unless GST was
                    // already applied.
                    if (!scheduleItem.applyGST) {
                        applyGstSwitch.setChecked(false);
                    }
                    Intent intent = new Intent(activity, AccountsSettingsActivity.class);
                    intent.putExtra("societyId", societyId);
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
        }
    }

    private void showLatePaymentDialog() {
        final View view = View.inflate(activity, R.layout.fragment_late_payment_input, null);
        final Spinner optionSpinner = view.findViewById(R.id.latePaymentOption);
        final EditText paymentCharges = view.findViewById(R.id.latePayment);
        paymentCharges.setText(scheduleItem.latePaymentCharges.toPlainString());
        // Spinner positions are 0 once fixed, 1 once percent, 2 daily fixed, 3 daily percent, 4
        // monthly fixed and 5 monthly percent; the OK handler maps them back with the same table.
        // None and any other rule fall to default and select position 4.
        switch (scheduleItem.latePaymentRule) {
            case OnceFixed:
                optionSpinner.setSelection(0);
                break;
            case OncePercent:
                optionSpinner.setSelection(1);
                break;
            default:
            case MonthlyFixed:
                optionSpinner.setSelection(4);
                break;
            case DailyFixed:
                optionSpinner.setSelection(2);
                break;
            case DailyPercent:
                optionSpinner.setSelection(3);
                break;
            case MonthlyPercent:
                optionSpinner.setSelection(5);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setTitle("Configure late payment");
        builder.setMessage("Specify how you want to calculate late payment charges.")
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String paymentInput = paymentCharges.getText().toString();
                        // An empty or non-positive charge turns late payment off through the
                        // switch listener, which resets the rule to None.
                        if (paymentInput.isEmpty() || DialogUtils.parseAmount(paymentInput).compareTo(BigDecimal.ZERO) <= 0) {
                            latePaymentSwitch.setChecked(false);
                        } else {
                            switch (optionSpinner.getSelectedItemPosition()) {
                                case 0:
                                    scheduleItem.latePaymentRule = LatePaymentRule.OnceFixed;
                                    break;
                                case 1:
                                    scheduleItem.latePaymentRule = LatePaymentRule.OncePercent;
                                    break;
                                case 2:
                                    scheduleItem.latePaymentRule = LatePaymentRule.DailyFixed;
                                    break;
                                case 3:
                                    scheduleItem.latePaymentRule = LatePaymentRule.DailyPercent;
                                    break;
                                case 4:
                                    scheduleItem.latePaymentRule = LatePaymentRule.MonthlyFixed;
                                    break;
                                case 5:
                                    scheduleItem.latePaymentRule = LatePaymentRule.MonthlyPercent;
                                    break;
                            }
                            // Parsed again from the same text, so the stored charge is the value
                            // checked above.
                            scheduleItem.latePaymentCharges = DialogUtils.parseAmount(paymentInput);

                            showLatePaymentSummary();
                            refreshSummary();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel keeps an existing rule and unchecks the switch only when no rule
                        // was set.
                        if (scheduleItem.latePaymentRule == LatePaymentRule.None) {
                            latePaymentSwitch.setChecked(false);
                        }
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (scheduleItem.latePaymentRule == LatePaymentRule.None) {
                    latePaymentSwitch.setChecked(false);
                }
            }
        }).show();
    }

    /**
     * Uses the same wording as the late-payment line in refreshSummary, wrapped as the text shown
     * under the switch.
     */
    private void showLatePaymentSummary() {
        latePaymentText.setVisibility(View.VISIBLE);
        String summary = "";
        SocietySettings settings = repository.getSettings();
        switch (scheduleItem.latePaymentRule) {
            case OnceFixed:
                summary = settings.currAbbrev + " " + scheduleItem.latePaymentCharges.toPlainString()
                        + " Once";
                break;
            case OncePercent:
                summary = scheduleItem.latePaymentCharges.toPlainString() + "% of pending amount Once";
                break;
            case DailyFixed:
                summary = settings.currAbbrev + " " + scheduleItem.latePaymentCharges.toPlainString()
                        + " Daily";
                break;
            case DailyPercent:
                summary = scheduleItem.latePaymentCharges.toPlainString() + "% of pending amount Daily";
                break;
            case MonthlyPercent:
                summary = scheduleItem.latePaymentCharges.toPlainString() + "% of pending amount Monthly";
                break;
            case MonthlyFixed:
                summary = settings.currAbbrev + " " + scheduleItem.latePaymentCharges.toPlainString()
                        + " Monthly";
                break;
        }
        latePaymentText.setText(DialogUtils.fromHtml("Collect <font color='blue'><b>"
                + summary + "</b></font> after due date"));
    }

    private void showTagPicker() {
        TagPickerFragment pickerDialog = TagPickerFragment.newInstance(societyId);
        pickerDialog.setTagPickerListener(new TagPickerFragment.TagPickerListener() {
            @Override
            public void onTagPicked(SocietyTag tag) {
                // The picked tag is stored on the item and added to the repository's tag cache, so
                // showTagSummary and describeItem can find a tag that was not cached yet.
                scheduleItem.includeTagId = tag.id;
                repository.getTags().put(tag.id, tag);
                showTagSummary();
                refreshSummary();
            }

            @Override
            public void onPickerCancelled() {
                // Cancelling keeps an existing tag filter and unchecks the switch only when none
                // is set.
                if (scheduleItem.includeTagId <= 0) {
                    tagFilterSwitch.setChecked(false);
                }
            }
        });
        pickerDialog.show(activity.getSupportFragmentManager(), "tagPicker");
    }

    /**
     * Assumes includeTagId is in the cached tags; showTagPicker adds each picked tag before this
     * runs.
     */
    private void showTagSummary() {
        tagFilterText.setVisibility(View.VISIBLE);
        tagFilterText.setText(DialogUtils.fromHtml("Applied to <font color='blue'><b>"
                + repository.getTags().get(scheduleItem.includeTagId).tag
                + "</b></font> tag"));
    }

    SocietyBillScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    View getRootView() {
        return rootView;
    }

    /**
     * Returns the summary text currently displayed, as set by the last refreshSummary.
     */
    String getSummaryText() {
        return collapsedText.getText().toString();
    }

    /**
     * Fills in a service only for a metered item that has none yet, so an existing choice is never
     * replaced; the summary is not refreshed because it does not show the service.
     */
    void onServiceSelected(ServiceConnection serviceConnection) {
        if (scheduleItem.calculationType == 3 && scheduleItem.serviceId <= 0) {
            scheduleItem.serviceId = serviceConnection.id;
            serviceText.setText("Service Provider: " + serviceConnection.name);
        }
    }

    /**
     * The holder passes itself, so the listener knows which card the delete was requested for.
     */
    interface DeleteListener {
        void onDeleteRequested(BillItemViewHolder scheduleItemViewHolder);
    }
}
