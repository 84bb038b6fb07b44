/*
 * Lets the user create or edit one accounting ledger of a society, with its name, description,
 * group and linked receivable, gateway-receivable and payable ledgers. onCreate reads societyId
 * and ledgerId from the intent: a positive ledgerId means editing the Ledger passed as a
 * serialized extra, otherwise a new deletable ledger in the IncomeRevenue group is built. Loading
 * is chained: ledger groups load first, and only their success triggers loading the society's
 * ledgers, which fills the three linked-ledger spinners and then reapplies the stored selections.
 * The chosen group decides which linked-ledger spinners are visible, and saveLedger reads only the
 * visible ones. A successful save or delete sends a local "action" broadcast and finishes with a
 * result.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.RequestCodes;

import com.branenex.model.Ledger;
import com.branenex.model.LedgerGroup;
import com.branenex.model.LedgerType;
import com.branenex.model.WellKnownLedgerGroupIds;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocietyLedgerActivity extends BaseActivity {

    /**
     * Spinner entry wrapping a ledger group; the spinner shows its name because ArrayAdapter
     * displays each item's toString.
     */
    private static class LedgerGroupSpinnerItem {
        LedgerGroup group;

        @Override
        public String toString() {
            return group.name;
        }
    }

    /**
     * Spinner entry wrapping a ledger, including the "<<None>>" (id 0) and "<<Create New>>" (id
     * -1) placeholders built in loadLedgers.
     */
    private static class LedgerSpinnerItem {
        final Ledger ledger;

        LedgerSpinnerItem(Ledger ledger) {
            this.ledger = ledger;
        }

        @Override
        public String toString() {
            return ledger.name;
        }
    }


    /**
     * Id from the intent; saveLedger creates when it is not positive and updates otherwise.
     */
    private long ledgerId;
    private long societyId;
    private EditText nameInput;
    private EditText descriptionInput;
    private Spinner receivableSpinner;
    private Spinner gatewaySpinner;
    private Spinner payableSpinner;
    private Spinner groupSpinner;
    private TextView receivableInfo;
    private View receivableLabel, gatewayLabel, payableLabel;

    /**
     * defaultReceivableId is the last ledger of type Receivable found among the receivable groups;
     * selectedReceivableId follows the receivable spinner and drives updateReceivableNote.
     */
    private long defaultReceivableId, selectedReceivableId;

    private List<LedgerGroupSpinnerItem> groupItems;
    private List<LedgerSpinnerItem> receivableItems;
    private List<LedgerSpinnerItem> payableItems;
    /**
     * Every ledger of the society as returned by the server, scanned to see whether another ledger
     * already uses the selected receivable.
     */
    private List<Ledger> ledgers;



    private ArrayAdapter<LedgerGroupSpinnerItem> groupAdapter;
    /**
     * Shared by the receivable and gateway spinners, so both always list the same entries in the
     * same order.
     */
    private ArrayAdapter<LedgerSpinnerItem> receivableAdapter;

    private ArrayAdapter<LedgerSpinnerItem> payableAdapter;

    private ErrorHandler errorNotifier;
    /**
     * Ledger being edited or created; saveLedger writes the form values into it and sends it to
     * the server.
     */
    private Ledger ledger;
    /**
     * Null until onCreateOptionsMenu runs, which may happen before or after the ledger is set.
     */
    private Menu optionsMenu;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_ledger);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        ledgerId = intent.getLongExtra("ledgerId", 0);
        nameInput = findViewById(R.id.ledgerName);
        descriptionInput = findViewById(R.id.ledgerDescription);
        groupSpinner = findViewById(R.id.ledgerGroups);
        receivableSpinner = findViewById(R.id.ledgerReceivable);
        receivableLabel = findViewById(R.id.receivableLabel);
        receivableInfo = findViewById(R.id.receivableInfo);
        gatewaySpinner = findViewById(R.id.gatewayLedger);
        gatewayLabel = findViewById(R.id.gatewayLabel);
        payableSpinner = findViewById(R.id.ledgerPayable);
        payableLabel = findViewById(R.id.payableLabel);
        errorNotifier = new ErrorHandler(this);
        groupItems = new ArrayList<>();
        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupItems);
        groupSpinner.setAdapter(groupAdapter);
        receivableItems = new ArrayList<>();
        payableItems = new ArrayList<>();
        ledgers = new ArrayList<>();
        receivableAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, receivableItems);
        receivableSpinner.setAdapter(receivableAdapter);
        // The gateway spinner reuses the receivable adapter, so the gateway choice is made from
        // the same receivable list.
        gatewaySpinner.setAdapter(receivableAdapter);

        payableAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, payableItems);
        payableSpinner.setAdapter(payableAdapter);
        // Editing takes the ledger from the intent extra rather than fetching it, so the form is
        // filled before any network call.
        if(ledgerId > 0) {
            setTitle("Edit Ledger");
            Ledger ledger = (Ledger) intent.getSerializableExtra("ledger");
            if(ledger == null) {
                handleMissingLedger();
            } else {
                populateForm(ledger);
            }
        } else {
            // A new ledger can always be deleted, which also keeps its group editable, since
            // saveLedger only writes the group when canDelete is true.
            ledger = new Ledger();
            ledger.canDelete = true;
            ledger.groupId = WellKnownLedgerGroupIds.IncomeRevenue;
        }

        // Installed after populateForm, and fires when a selection is applied to the spinner, so
        // visibility follows both the initial group and user changes.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                long groupId = groupItems.get(i).group.id;
                // Income, reserves and loan groups take receivables: receivable and gateway
                // spinners are shown and payable is hidden.
                if (groupId == WellKnownLedgerGroupIds.IncomeRevenue ||
                    groupId == WellKnownLedgerGroupIds.ReservesAndSurplus ||
                    groupId == WellKnownLedgerGroupIds.LoansLiability) {
                    // show default receivable & pg receivable
                    receivableLabel.setVisibility(View.VISIBLE);
                    receivableSpinner.setVisibility(View.VISIBLE);
                    gatewayLabel.setVisibility(View.VISIBLE);
                    gatewaySpinner.setVisibility(View.VISIBLE);
                    payableLabel.setVisibility(View.GONE);
                    payableSpinner.setVisibility(View.GONE);
                    // Refreshes the note now that the receivable label has become visible.
                    updateReceivableNote();
                } else {
                    receivableLabel.setVisibility(View.GONE);
                    receivableSpinner.setVisibility(View.GONE);
                    gatewayLabel.setVisibility(View.GONE);
                    gatewaySpinner.setVisibility(View.GONE);
                    receivableInfo.setVisibility(View.GONE);
                    // Only the two expense groups show the payable spinner; any other group hides
                    // all three linked-ledger spinners.
                    if(groupId == WellKnownLedgerGroupIds.DirectExpenses || groupId == WellKnownLedgerGroupIds.IndirectExpenses) {
                        payableLabel.setVisibility(View.VISIBLE);
                        payableSpinner.setVisibility(View.VISIBLE);
                    } else {
                        payableLabel.setVisibility(View.GONE);
                        payableSpinner.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        receivableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the id behind the picked entry, for example -1 for "<<Create New>>" or 0
                // for "<<None>>", then re-evaluates the note.
                selectedReceivableId = receivableItems.get(i).ledger.id;
                updateReceivableNote();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts the chained load; the ledger list is requested only after the groups arrive.
        loadLedgerGroups();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_society_ledger, menu);
        optionsMenu = menu;
        // Called here and from populateForm because either may happen first.
        updateDeleteMenuItem();
        return true;
    }

    private void handleMissingLedger() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and delete are handled here and return true; any other item goes to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveLedger();
        } else if(id == R.id.action_delete) {
            confirmDelete();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the resource path from the intent's ledgerId; the ApiTask subclass receives the
     * success and error callbacks.
     */
    private void deleteLedger() {
        final String resource = "rest/accounting/ledgers/" + this.ledgerId;
        new ApiTask(resource, initState(), this) {
            @Override
            protected void onSuccess() {
                // Same broadcast action and code 13 as a successful save, carrying the society id
                // and the deleted ledger's id.
                Intent event = new Intent("action");
                event.putExtra("code", 13);
                event.putExtra("societyId", societyId);
                event.putExtra("ledgerId", ledger.id);
                LocalBroadcastManager.getInstance(SocietyLedgerActivity.this).sendBroadcast(event);

                Intent result = new Intent();
                result.putExtra("ledgerId", ledger.id);
                // Hands the ledger id back to the caller, then closes the screen.
                setResult(RequestCodes.requestContact, result);
                finish();
            }

            @Override
            protected void onError(int error, String message) {
                errorNotifier.showError(message);
            }
        };
    }

    /**
     * Only applies to saved ledgers (id > 0). If a stored id is not among the items, the loop
     * leaves the index equal to the list size, which is not applied.
     */
    private void applyLedgerSelections() {
        // A new ledger has no stored links to restore.
        if(ledger == null || ledger.id <= 0) {
            return;
        }
        if(ledger.receivableId > 0) {
            int receivableIndex = 0;
            for (LedgerSpinnerItem receivableItem : receivableItems) {
                if (receivableItem.ledger != null && receivableItem.ledger.id == ledger.receivableId) {
                    break;
                }
                receivableIndex++;
            }
            if(receivableIndex < receivableItems.size()) {
                receivableSpinner.setSelection(receivableIndex);
            }
            // Forced visible whenever a stored receivable exists, whatever the current group's
            // listener decided.
            receivableLabel.setVisibility(View.VISIBLE);
            receivableSpinner.setVisibility(View.VISIBLE);
        }
        if(ledger.pgReceivableId > 0) {
            int gatewayIndex = 0;
            for (LedgerSpinnerItem receivableItem : receivableItems) {
                if (receivableItem.ledger != null && receivableItem.ledger.id == ledger.pgReceivableId) {
                    break;
                }
                gatewayIndex++;
            }
            if(gatewayIndex < receivableItems.size()) {
                gatewaySpinner.setSelection(gatewayIndex);
            }
            gatewayLabel.setVisibility(View.VISIBLE);
            gatewaySpinner.setVisibility(View.VISIBLE);
        }
        if(ledger.payableId > 0) {
            int payableIndex = 0;
            for (LedgerSpinnerItem payableItem : payableItems) {
                if (payableItem.ledger != null && payableItem.ledger.id == ledger.payableId) {
                    break;
                }
                payableIndex++;
            }
            if(payableIndex < payableItems.size()) {
                payableSpinner.setSelection(payableIndex);
            }
            payableLabel.setVisibility(View.VISIBLE);
            payableSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ever shows the delete item, never hides it; with no menu yet or a ledger that cannot be
     * deleted, nothing changes.
     */
    private void updateDeleteMenuItem() {
        if(optionsMenu != null) {
            if (ledger != null && ledger.canDelete) {
                MenuItem delete = optionsMenu.findItem(R.id.action_delete);
                delete.setVisible(true);
            }
        }
    }
    private void saveLedger() {
        // payableItems stays empty until loadLedgers succeeds, since that always adds "<<None>>",
        // so saving is silently ignored until the ledger list has loaded.
        if(groupSpinner.getSelectedItemPosition() < 0 || payableItems.isEmpty()) {
            return;
        }
        nameInput.setError(null);
        String name = nameInput.getText().toString();
        if(name.trim().isEmpty()) {
            nameInput.setError("Ledger name is required");
            return;
        }
        String description = descriptionInput.getText().toString();
        // Hidden spinners store 0, so switching to a group without linked ledgers clears any
        // earlier links.
        if(receivableSpinner.getVisibility() == View.VISIBLE) {
            // Stores the id of the selected entry, which may be a placeholder id such as -1 for
            // "<<Create New>>".
            ledger.receivableId = receivableItems.get(receivableSpinner.getSelectedItemPosition()).ledger.id;
        } else {
            ledger.receivableId = 0;
        }
        if(payableSpinner.getVisibility() == View.VISIBLE) {
            ledger.payableId = payableItems.get(payableSpinner.getSelectedItemPosition()).ledger.id;
        } else {
            ledger.payableId = 0;
        }
        if(gatewaySpinner.getVisibility() == View.VISIBLE) {
            ledger.pgReceivableId = receivableItems.get(gatewaySpinner.getSelectedItemPosition()).ledger.id;
        } else {
            ledger.pgReceivableId = 0;
        }

        ledger.name = name;
        ledger.description = description;
        // A ledger that cannot be deleted keeps its group, matching the group spinner being
        // disabled in populateForm.
        if(ledger.canDelete) {
            ledger.groupId = groupItems.get(groupSpinner.getSelectedItemPosition()).group.id;
        }
        AccountingApi service = initState().retrofit.create(AccountingApi.class);
        Call<Ledger> call;
        // Create versus update is chosen by the intent's ledgerId, not by ledger.id; only a create
        // sets the society id on the ledger.
        if(ledgerId <= 0) {
            ledger.societyId = societyId;
            call = service.createLedger(societyId, ledger);
        } else {
            call = service.updateLedger(ledger.id, ledger);
        }
        new ApiCallback<Ledger>(call, initState(), this) {
            @Override
            public void onSuccess(Ledger result) {
                // Broadcasts the server's returned ledger with its society and ledger ids so other
                // local receivers can refresh, then returns the id to the caller.
                Intent event = new Intent("action");
                event.putExtra("code", 13);
                event.putExtra("societyId", result.societyId);
                event.putExtra("ledgerId", result.id);
                event.putExtra("ledger", result);
                LocalBroadcastManager.getInstance(SocietyLedgerActivity.this).sendBroadcast(event);

                Intent data = new Intent();
                data.putExtra("ledgerId", result.id);
                setResult(RequestCodes.requestContact, data);
                finish();
            }

            @Override
            public void onError(int error, String message) {
                errorNotifier.showError(message);
            }
        };
    }

    /**
     * Shows the receivable recommendation note only while the receivable spinner is visible;
     * nothing is shown when "<<Create New>>" (id -1) is selected.
     */
    private void updateReceivableNote() {
        if(receivableLabel.getVisibility() != View.VISIBLE) {
            receivableInfo.setVisibility(View.GONE);
            return;
        }
        if(selectedReceivableId != -1) {
            // The "<<None>>" entry (id 0), or any non-positive id, gets the recommendation without
            // a usage check.
            if(selectedReceivableId <= 0) {
                receivableInfo.setText("Note: We recommend using unique receivable ledger. This will give you better insight in income reports.");
                receivableInfo.setVisibility(View.VISIBLE);
            } else if(selectedReceivableId == defaultReceivableId) {
                receivableInfo.setText("Note: We recommend using unique receivable ledger. This will give you better insight in income reports.");
                receivableInfo.setVisibility(View.VISIBLE);
            } else {
                boolean isUsed = false;
                Ledger assignedLedger = null;
                // Finds the first other ledger linked to the same receivable; the current ledger
                // is skipped by id so its own link does not count. Example: selecting ledger 42
                // while "Parking" has receivableId 42 names "Parking" in the note.
                for (Ledger ledger : ledgers) {
                    if(this.ledger.id != ledger.id) {
                        if(selectedReceivableId == ledger.receivableId) {
                            isUsed = true;
                            assignedLedger = ledger;
                            break;
                        }
                    }
                }
                if(isUsed) {
                    String text = "Note: We recommend using unique receivable ledger. This will give you better insight in income reports.\n\n" +
                            "Selected receivable ledger is already used by " + "'" + assignedLedger.name + "'";
                    receivableInfo.setText(text);
                    receivableInfo.setVisibility(View.VISIBLE);
                } else {
                    receivableInfo.setVisibility(View.GONE);
                }
            }
        } else {
            receivableInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Deletion runs only through the dialog's confirm callback.
     */
    private void confirmDelete() {
        DialogUtils.showMessageDialog(this,
                "Delete Ledger",
                getString(R.string.are_you_sure),
                true, () -> {
                    deleteLedger();
                });
    }
    private void populateForm(Ledger ledger) {
        // Becomes the ledger that saveLedger later updates.
        this.ledger = ledger;
        nameInput.setText(this.ledger.name);
        descriptionInput.setText(this.ledger.description);
        if(!this.ledger.canDelete) {
            groupSpinner.setEnabled(false);
        }
        // Seeds the note logic with the stored receivable before the spinner itself has been
        // populated.
        this.selectedReceivableId = this.ledger.receivableId;
        // At this point the groups are usually not loaded yet, so this first call selects position
        // 0 of an empty list; loadLedgerGroups calls selectGroup again once items exist.
        selectGroup();
        updateDeleteMenuItem();
    }

    /**
     * Linear search for the ledger's groupId; if no group matches, foundIndex stays 0 and the
     * first group is selected. Example: groups [Assets, Income] with groupId of Income gives index
     * 1.
     */
    private void selectGroup() {
        if(ledger == null || groupItems == null) {
            return;
        }
        int foundIndex = 0;
        int currentIndex = 0;
        for(LedgerGroupSpinnerItem ledg : groupItems) {
            if(ledg.group.id == ledger.groupId) {
                foundIndex = currentIndex;
                break;
            }
            currentIndex++;
        }
        groupSpinner.setSelection(foundIndex);
    }

    private void loadLedgerGroups() {
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<List<LedgerGroup>> call = api.listLedgerGroups();
        new ApiCallback<List<LedgerGroup>>(call, initState(), this) {
            @Override
            public void onSuccess(List<LedgerGroup> result) {
                // Sorted by name ignoring case, so for example "bank" comes before "Cash" and the
                // spinner order is alphabetical.
                Collections.sort(result, (ledgerGroup, other) -> ledgerGroup.name.compareToIgnoreCase(other.name));
                for(LedgerGroup group : result) {
                    LedgerGroupSpinnerItem item = new LedgerGroupSpinnerItem();
                    item.group = group;
                    groupItems.add(item);
                }
                groupAdapter.notifyDataSetChanged();
                // Selects the first group, then selectGroup moves to the ledger's own group when
                // it is found.
                groupSpinner.setSelection(0);
                selectGroup();
                // Ledgers load only after groups so that group visibility is settled before
                // applyLedgerSelections runs.
                loadLedgers();
            }

            @Override
            public void onError(int error, String message) {
                errorNotifier.showError(message);
            }
        };
    }

    private void loadLedgers() {
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<List<Ledger>> call = api.listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, initState(), this) {
            @Override
            public void onSuccess(List<Ledger> result) {
                // Keeps the full list for updateReceivableNote's duplicate check.
                ledgers = result;
                Ledger createNew = new Ledger();
                createNew.id = -1;
                createNew.name = "<<Create New>>";
                Ledger none = new Ledger();
                none.id = 0;
                none.name = "<<None>>";

                // Payable always starts with "<<None>>"; a new ledger then gets "<<Create New>>"
                // in both lists, while an existing ledger gets "<<None>>" in the receivable list
                // instead. Example for a new ledger: payable list is [None, Create New, ...] and
                // receivable list is [Create New, ...].
                payableItems.add(new LedgerSpinnerItem(none));
                if(ledger.id <= 0) {
                    receivableItems.add(new LedgerSpinnerItem(createNew));
                    payableItems.add(new LedgerSpinnerItem(createNew));
                } else {
                    receivableItems.add(new LedgerSpinnerItem(none));
                }
                for(Ledger ledg : result) {
                    // Accounts receivable and late payment ledgers are offered as receivables;
                    // each one of type Receivable overwrites defaultReceivableId, so the last one
                    // wins.
                    if (ledg.groupId == WellKnownLedgerGroupIds.AccountsReceivables ||
                            ledg.groupId == WellKnownLedgerGroupIds.LatePayment) {
                        receivableItems.add(new LedgerSpinnerItem(ledg));
                        if (ledg.type == LedgerType.Receivable) {
                            defaultReceivableId = ledg.id;
                        }
                    }
                    // Accounts payable, current liabilities and sundry creditors ledgers are
                    // offered as payables.
                    if (ledg.groupId == WellKnownLedgerGroupIds.AccountsPayable ||
                            ledg.groupId == WellKnownLedgerGroupIds.CurrentLiabilities ||
                            ledg.groupId == WellKnownLedgerGroupIds.SundryCreditors) {
                        payableItems.add(new LedgerSpinnerItem(ledg));
                    }
                }
                // The shared adapter is refreshed once, covering both the receivable and gateway
                // spinners.
                receivableAdapter.notifyDataSetChanged();
                receivableSpinner.setSelection(0);
                // Position 0 is "<<None>>" when editing and "<<Create New>>" for a new ledger.
                // applyLedgerSelections then overrides this when pgReceivableId is set.
                gatewaySpinner.setSelection(0);
                payableAdapter.notifyDataSetChanged();
                payableSpinner.setSelection(0);
                // Runs last so stored links replace the position-0 defaults set just above.
                applyLedgerSelections();
            }

            @Override
            public void onError(int error, String message) {
                errorNotifier.showError(message);
            }
        };
    }
}
