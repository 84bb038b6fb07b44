/*
 * Shows a society's help-desk tickets in a list that reloads from the server whenever a filter
 * changes, and lets managers export a ticket report or job sheets. onCreate wires the views,
 * restores the saved state filter, reads the society and an optional user from the intent, and
 * uses permissions to choose between the full filter panel and an own-tickets-only view before the
 * first loadTickets. Each picker writes one of the shared filter fields and calls loadTickets,
 * which builds a query from those fields and passes the result to TicketAdapter. Downloads first
 * ask for storage permission, and pendingJobSheet tells the permission callback which download to
 * resume.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.HelpDeskTicket;
import com.branenex.model.SocietyMemberDetail;

import app.api.ApiCallback;
import app.api.TicketService;
import preference.PreferenceStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the handler-picker listener so that a handler chosen in TicketHandlerPickerFragment
 * arrives in onHandlerSelected.
 */
public class HelpDeskActivity extends BaseActivity implements View.OnClickListener, TicketHandlerPickerFragment.OnHandlerPickedListener {
    private ErrorHandler messages;

    private Date fromDate;
    /**
     * Defaults to now, but buildQuery sends it only when fromDate is set, so a range always needs
     * both ends.
     */
    private Date toDate = new Date();
    private TextView dateText;
    private TextView stateText;
    private TextView flatText;
    private TextView memberText;
    private View memberClear;
    private TextView handlerText;
    private View handlerClear;
    private TicketAdapter adapter;
    private List<HelpDeskTicket> tickets;
    private String searchText = "";

    /**
     * Set once from the intent and used in every request path and in each launched ticket screen.
     */
    private long societyId;
    private String stateFilter;
    /**
     * A flat, member or handler id of 0 shows as "any" in the UI and is sent to the server as 0.
     */
    private long flatId;
    private long memberId;
    private long handlerId;
    /**
     * Starts at -1, which downloadJobSheet treats as "no handler chosen"; a picked handler or an
     * intent user replaces it.
     */
    private int handlerType = -1;

    /**
     * Guards loadTickets against overlapping requests and is cleared in both API callbacks, so a
     * later filter change can reload.
     */
    private boolean loading;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set for users who cannot manage the help desk, and switches loadTickets to the own-tickets
     * endpoint, which does not use buildQuery.
     */
    private boolean ownTicketsOnly;
    private boolean canManage;
    /**
     * Set when a job-sheet download has to wait for a permission result, so
     * onRequestPermissionsResult knows which download to run.
     */
    private boolean pendingJobSheet;

    /**
     * Builds the filter query string from the current fields, e.g. state "open", flatId 12, no
     * dates and search "a b" gives
     * "state=open&flatId=12&createdBy=0&assignedTo=0&assignedToType=-1&filter=a%20b".
     */
    private String buildQuery() {
        StringBuilder query = new StringBuilder();
        query.append("state=");
        // A null state leaves the parameter present but without a value.
        if(stateFilter != null) {
            query.append(stateFilter);
        }
        query.append("&flatId=");
        query.append(flatId);
        query.append("&createdBy=");
        query.append(memberId);
        query.append("&assignedTo=");
        query.append(handlerId);
        query.append("&assignedToType=");
        query.append(handlerType);
        // Dates go as epoch milliseconds and only as a pair, so clearing the range drops both
        // parameters.
        if(fromDate != null) {
            query.append("&startDate=");
            query.append(fromDate.getTime());
            query.append("&endDate=");
            query.append(toDate.getTime());
        }
        // URLEncoder encodes a space as "+", so it is replaced with %20; a literal "+" in the
        // search was already encoded as %2B and is unaffected. UTF-8 is always supported, so the
        // catch is not reached.
        try {
            query.append("&filter=");
            query.append(URLEncoder.encode(searchText, "UTF-8")
                .replace("+", "%20"));
        } catch(UnsupportedEncodingException ignored) {
        }
        return query.toString();
    }

    /**
     * Caches one row's child views so recycled rows skip the findViewById lookups; the holder is
     * stored in the row's tag.
     */
    private static class TicketViewHolder {
        public final TextView subjectView;
        final TextView timeView;
        public final TextView messageView;
        public final TextView statusView;
        final View communityView;
        final TextView assignedToView;
        final TextView memberNameView;
        final TextView flatView;

        TicketViewHolder(View view) {
            statusView = view.findViewById(R.id.status);
            subjectView = view.findViewById(R.id.subject);
            communityView = view.findViewById(R.id.community);
            timeView = view.findViewById(R.id.ticketTime);
            messageView = view.findViewById(R.id.message);
            assignedToView = view.findViewById(R.id.assignedTo);
            memberNameView = view.findViewById(R.id.memberName);
            flatView = view.findViewById(android.R.id.text2);
        }
    }

    /**
     * Display values worked out once per ticket in setTickets, so that getView only copies them
     * into the views.
     */
    private static class TicketItem {
        String subject;
        String details;
        public HelpDeskTicket ticket;
        String assignedToName;
        String statusLabel;
        int statusColor;
    }

    /**
     * List adapter for the ticket rows; its items list is replaced as a whole on each successful
     * load.
     */
    private class TicketAdapter extends BaseItemAdapter<TicketItem> {
        private final int pendingColor;
        private final int completedColor;

        TicketAdapter(Activity context) {
            super(context);
            pendingColor = ContextCompat.getColor(context, R.color.pendingItem);
            completedColor = ContextCompat.getColor(context, R.color.completedItem);
        }

        /**
         * Rebuilds all items from the server list; the caller must call notifyDataSetChanged
         * afterwards. States 0 and 1 get the pending colour, 2 and 3 get the completed colour, and
         * any other state leaves the label and colour unset.
         */
        public void setTickets(List<HelpDeskTicket> tickets) {
            this.items = new ArrayList<>();
            for(HelpDeskTicket ticket : tickets) {
                TicketItem item = new TicketItem();
                item.ticket = ticket;
                item.subject = ticket.subject;
                item.details = ticket.details;
                item.assignedToName = ticket.assignedToName;
                switch(ticket.state) {
                    case 3:
                        item.statusColor = completedColor;
                        item.statusLabel = getString(R.string.ticket_closed);
                        break;
                    case 2:
                        item.statusColor = completedColor;
                        item.statusLabel = getString(R.string.ticket_resolved);
                        break;
                    case 1:
                        item.statusColor = pendingColor;
                        item.statusLabel = getString(R.string.ticket_pending);
                        break;
                    case 0:
                        item.statusColor = pendingColor;
                        item.statusLabel = getString(R.string.ticket_new);
                        break;
                }
                this.items.add(item);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TicketItem ticketItem = (TicketItem) getItem(position);
            TicketViewHolder holder;
            if(convertView == null) {
                convertView = activity.getLayoutInflater()
                    .inflate(R.layout.help_desk_ticket_list_item, parent, false);
                holder = new TicketViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TicketViewHolder) convertView.getTag();
            }
            holder.subjectView.setText(ticketItem.subject);
            holder.messageView.setText(ticketItem.details);
            // The relative time, such as "5 minutes ago", is measured against the current clock at
            // minute resolution, so modifiedDate must not be null.
            long now = new Date().getTime();
            CharSequence time = DateUtils.getRelativeTimeSpanString(ticketItem.ticket.modifiedDate
                .getTime(), now, DateUtils.MINUTE_IN_MILLIS);
            holder.timeView.setText(time);
            holder.statusView.setBackgroundColor(ticketItem.statusColor);
            holder.statusView.setText(ticketItem.statusLabel);
            // Visibility is set in both branches because a recycled row may still show the badge
            // from a community ticket.
            if(ticketItem.ticket.community) {
                holder.communityView.setVisibility(View.VISIBLE);
            } else {
                holder.communityView.setVisibility(View.GONE);
            }
            holder.assignedToView.setText(ticketItem.assignedToName);

            String memberName = ticketItem.ticket.memberName;
            // With no member name only the flat is shown, and memberNameView is emptied in this
            // branch.
            if(memberName == null || memberName.isEmpty()) {
                holder.memberNameView.setText("");
                holder.flatView.setText(ticketItem.ticket.flatShortName);
            } else {
                // The ", " separator is added only when a flat exists next to the member name;
                // member-only tickets empty the flat view instead.
                if(ticketItem.ticket.flatId > 0) {
                    holder.memberNameView.setText(ticketItem.ticket.memberName);
                    holder.flatView.setText(ticketItem.ticket.flatShortName + ", ");
                } else {
                    holder.memberNameView.setText(ticketItem.ticket.memberName);
                    holder.flatView.setText("");
                }
            }
            return convertView;
        }
    }

    /**
     * The index which follows the order of R.array.ticketStateFilter: 1 sets open, 2 sets resolved
     * (sent as "closed"), and 0 or anything else sets any.
     */
    private void onStateChosen(DialogInterface dialog, int which) {
        SharedPreferences settings = PreferenceStore.getPreferences(HelpDeskActivity.this);
        SharedPreferences.Editor editor = settings.edit();
        switch(which) {
            case 1:
                editor.putString("helpState", "open");
                stateFilter = "open";
                stateText.setText("Open");
                break;
            case 2:
                stateFilter = "closed";
                stateText.setText("Resolved");
                break;
            case 0:
            default:
                editor.putString("helpState", "all");
                stateFilter = "all";
                stateText.setText(R.string.any);
                break;
        }
        // apply writes asynchronously, and the reload below does not wait for it because it reads
        // stateFilter from the field.
        editor.apply();
        loadTickets();
    }

    /**
     * Shows or hides the filter panel and the search field together with the arrow, then flips the
     * flag; because the flag starts true, the first tap hides them.
     */
    private void toggleFilters(View view) {
        if(filtersCollapsed) {
            filterPanel.setVisibility(View.GONE);
            searchField.setVisibility(View.GONE);
            expandButton.setImageResource(R.drawable.arrow_down);
        } else {
            filterPanel.setVisibility(View.VISIBLE);
            searchField.setVisibility(View.VISIBLE);
            expandButton.setImageResource(R.drawable.arrow_up);
        }
        filtersCollapsed = !filtersCollapsed;
    }

    /**
     * No ticketId extra is sent, unlike openTicket, so the ticket screen opens for a new ticket in
     * this society.
     */
    private void openNewTicket(View v) {
        Intent intent = new Intent(HelpDeskActivity.this, HelpDeskTicketActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * The list has no header, so the click position indexes the adapter directly; the footer was
     * added as not selectable.
     */
    private void openTicket(AdapterView<?> adapterView, View view, int i, long l) {
        Object item = adapter.getItem(i);
        HelpDeskTicket ticket = ((TicketItem) item).ticket;
        Intent intent = new Intent(HelpDeskActivity.this, HelpDeskTicketActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("ticketId", ticket.id);
        startActivity(intent);
    }

    /**
     * Returns early while a request is running, so rapid filter changes during a load do not start
     * a second request.
     */
    private void loadTickets() {
        if(loading) {
            return;
        }
        refreshLayout.setRefreshing(true);
        loading = true;
        // initState is called again for the callback below and supplies the Retrofit instance.
        TicketService service = initState().retrofit.create(TicketService.class);
        retrofit2.Call<List<HelpDeskTicket>> tickets = ownTicketsOnly ?
            service.getMyTickets(societyId, 0, 0) :
            service.getTicketsByUrl("rest/societies/" + societyId + "/helpdesk/tickets?" + buildQuery());
        new ApiCallback<List<HelpDeskTicket>>(tickets, initState(), this) {
            @Override
            public void onError(int code, String message) {
                messages.showError(message);
                loading = false;
            }

            @Override
            public void onSuccess(List<HelpDeskTicket> result) {
                // The field keeps the last list received, and the adapter rebuilds its rows from
                // it.
                HelpDeskActivity.this.tickets = result;
                adapter.setTickets(HelpDeskActivity.this.tickets);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                loading = false;
            }
        };
    }

    /**
     * Handler parameters are sent only for a real selection, e.g. handlerId 7 with type 0 adds
     * "?handlerId=7&handlerType=0"; otherwise the server gets the request for all staff.
     */
    private void downloadJobSheet() {
        String fileName = "JobSheets_" + societyId + ".pdf";
        String query = "/rest/societies/" + societyId + "/helpdesk/job-sheet";
        if(handlerId > 0 && handlerType != -1) {
            query += "?handlerId=" + handlerId + "&handlerType=" + handlerType;
        }
        DialogUtils.downloadFile(this, initState(), messages, query, fileName, "All Staff Job Sheets");
    }

    private void downloadTicketReport() {
        // Reuses buildQuery, so the exported report applies the same filters as the list on
        // screen.
        String query = "/rest/societies/" + societyId + "/helpdesk/tickets/report?" + buildQuery();
        DialogUtils.downloadFile(getActivity(), initState(), messages, query, "Tickets_" + societyId + ".xlsx", "Society Tickets");
    }

    /**
     * Both downloads use request code 8, so the flag is the only thing that tells the callback a
     * job sheet was asked for.
     */
    private void requestJobSheetDownload() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat
                .requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            pendingJobSheet = true;
        } else {
            downloadJobSheet();
        }
    }

    /**
     * Leaves pendingJobSheet as it is, so a granted result runs the report only when no job sheet
     * request is pending.
     */
    private void requestReportDownload() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat
                .requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            downloadTicketReport();
        }
    }

    private boolean filtersCollapsed = true;
    private EditText searchField;
    private ImageView expandButton;
    private View filterPanel;
    /**
     * Handler and refreshTask form the search debounce: each keystroke reschedules one delayed
     * reload.
     */
    private Handler handler;
    private Runnable refreshTask;

    @Override
    protected void onBroadcastReceived(Intent data, int result) {
        // Only broadcast result 59 triggers a reload, posted to the UI thread because loadTickets
        // touches views.
        if(result == 59) {
            final HelpDeskActivity activity = HelpDeskActivity.this;
            getActivity().runOnUiThread(() -> activity.loadTickets());
        }
    }

    @Override
    public void onHandlerSelected(String name, long userId, int type) {
        handlerText.setText(name);
        handlerId = userId;
        handlerType = type;
        handlerClear.setVisibility(View.VISIBLE);
        loadTickets();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id to match the wiring in onCreate: name is the state filter,
        // typeText the member, exitText the handler, and image1 and image2 clear the member and
        // the handler.
        switch(v.getId()) {
            case R.id.date:
                DialogUtils.showClearableDateRangeDialog(this, fromDate, toDate, true, new DialogUtils.DateRangeListener() {
                    @Override
                    public void onRangeChosen(Date fromDt, Date toDt) {
                        fromDate = fromDt;
                        toDate = toDt;
                        // A null start date means the range was cleared, which shows "any" and
                        // removes the date parameters from the query.
                        if(fromDate != null) {
                            java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance();
                            String dateRange = "From " + dateFormat.format(fromDate) + " To " + dateFormat.format(toDate);
                            dateText.setText(dateRange);
                        } else {
                            dateText.setText(R.string.any);
                        }
                        loadTickets();
                    }

                    @Override
                    public void onRangeCleared() {

                    }
                });
                break;
            case R.id.name:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle("Select State");
                final HelpDeskActivity activity = HelpDeskActivity.this;
                // The chosen index goes to onStateChosen, which stores the filter and reloads.
                builder.setItems(R.array.ticketStateFilter, (dialog, which) -> activity.onStateChosen(dialog, which));
                builder.show();
                break;
            case R.id.flat:
                ApartmentPickerFragment flatPickerDialog = ApartmentPickerFragment
                    .newInstance(societyId, 0, true, true);
                flatPickerDialog.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
                    @Override
                    public void onApartmentSelected(Apartment flat) {
                        // A selection with id 0 or below shows "any", but its id is still stored
                        // and sent as flatId.
                        if(flat.id > 0) {
                            flatText.setText(flat.shortName);
                        } else {
                            flatText.setText(R.string.any);
                        }
                        flatId = flat.id;
                        loadTickets();
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });

                flatPickerDialog.show(getSupportFragmentManager(), "apartmentPicker");
                break;
            case R.id.typeText:
                SocietyMemberPicker memberPickerDialog = SocietyMemberPicker.newInstance(societyId,false, 0,false);
                memberPickerDialog.setListener(new SocietyMemberPicker.MemberSelectionListener() {
                    @Override
                    public void onMemberSelected(SocietyMemberDetail member, String address, String mobile) {
                        // The filter uses the member's user id, while the label shows the address
                        // passed to the callback.
                        memberId = member.userInfo.id;
                        memberText.setText(address);
                        memberClear.setVisibility(View.VISIBLE);
                        loadTickets();
                    }
                });
                memberPickerDialog.show(getSupportFragmentManager(), "societyMemberPicker");
                break;
            case R.id.exitText:
                // Opens with the current handler selection; the result comes back through
                // onHandlerSelected.
                TicketHandlerPickerFragment handlerPickerDialog = TicketHandlerPickerFragment
                    .newInstance(societyId, handlerId, handlerType, 0);
                handlerPickerDialog.show(getSupportFragmentManager(), "societyHandlerPicker");
                break;
            case R.id.image1:
                // Resetting to 0 and hiding the clear button brings the member filter back to
                // "any".
                memberId = 0;
                memberText.setText(R.string.any);
                memberClear.setVisibility(View.GONE);
                loadTickets();
                break;
            case R.id.image2:
                // Clears the handler filter; after this, handlerType is 0 and no longer -1.
                handlerText.setText(R.string.any);
                handlerId = 0;
                handlerType = 0;
                handlerClear.setVisibility(View.GONE);
                loadTickets();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_desk);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // setup toolbar as action bar.
        ListView lv = findViewById(R.id.tickets);
        View emptyFooter = this.getLayoutInflater()
            .inflate(R.layout.empty_footer, lv, false);
        // The footer is added as not selectable, so taps on it give no item click.
        lv.addFooterView(emptyFooter, null, false);
        lv.setEmptyView(findViewById(android.R.id.empty));

        final HelpDeskActivity activity = HelpDeskActivity.this;
        refreshLayout = findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(() -> activity.loadTickets());
        messages = new ErrorHandler(this);

        searchText = "";
        expandButton = findViewById(R.id.expandButton);
        filterPanel = findViewById(R.id.filterConditions);
        dateText = findViewById(R.id.date);
        stateText = findViewById(R.id.name);
        flatText = findViewById(R.id.flat);
        memberText = findViewById(R.id.typeText);
        memberClear = findViewById(R.id.image1);
        handlerText = findViewById(R.id.exitText);
        handlerClear = findViewById(R.id.image2);
        searchField = findViewById(R.id.search);

        // Debounces the search: each change cancels the pending reload and schedules a new one 800
        // ms later, so typing "abc" quickly causes a single reload.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText = s.toString();
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 800);
            }
        });

        SharedPreferences settings = PreferenceStore.getPreferences(this);
        // The stored state defaults to "open"; the label shown follows whichever value was saved
        // by onStateChosen.
        stateFilter = settings.getString("helpState", "open");
        if(stateFilter == null) {
            stateFilter = "open";
        }
        switch(stateFilter) {
            case "open":
                stateText.setText("Open");
                break;
            case "closed":
                stateText.setText("Resolved");
                break;
            default:
                stateText.setText(R.string.any);
                break;
        }
        // Attached only for managers, since non-managers have the expand controls hidden below.
        View.OnClickListener expandClickListener = view -> activity.toggleFilters(view);
        dateText.setOnClickListener(activity);
        stateText.setOnClickListener(activity);
        flatText.setOnClickListener(activity);
        memberText.setOnClickListener(activity);
        handlerText.setOnClickListener(activity);
        memberClear.setOnClickListener(activity);
        handlerClear.setOnClickListener(activity);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);

        // A user id passed in the intent presets both the member and the handler filters to that
        // user, with handler type 0, before the first load.
        long userId = intent.getLongExtra("userId", 0);
        if(userId > 0) {
            memberId = userId;
            handlerId = userId;
            handlerType = 0;
            String userName = intent.getStringExtra("userName");
            if(userName != null && !userName.isEmpty()) {
                memberText.setText(userName);
                handlerText.setText(userName);
                memberClear.setVisibility(View.VISIBLE);
                handlerClear.setVisibility(View.VISIBLE);
            }
        }


        adapter = new TicketAdapter(this);
        lv.setAdapter(adapter);
        // The manage permission decides between the full filter view and the own-tickets view, and
        // it is also checked later to show the menu actions.
        canManage = SessionHelper.getPermissions(HelpDeskActivity.this, societyId)
            .permissions.canManageHelpDesk();
        if(canManage) {
            View collapseButton = findViewById(R.id.applyFilter);
            collapseButton.setOnClickListener(expandClickListener);
            expandButton.setOnClickListener(expandClickListener);
        } else {
            ownTicketsOnly = true;
            View collapseButton = findViewById(R.id.applyFilter);
            collapseButton.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
            filterPanel.setVisibility(View.GONE);
            searchField.setVisibility(View.VISIBLE);
        }

        // The first load runs after the intent extras and the stored state filter have been
        // applied, so it already uses them.
        loadTickets();

        FloatingActionButton addButton = findViewById(R.id.fabAdd);
        addButton.setOnClickListener(view -> activity.openNewTicket(view));

        // The "addTicket" action opens the new-ticket screen on top of this list as soon as the
        // screen is created.
        String action = intent.getStringExtra("action");
        if(action != null && action.equals("addTicket")) {
            Intent addTicket = new Intent(HelpDeskActivity.this, HelpDeskTicketActivity.class);
            addTicket.putExtra("societyId", societyId);
            startActivity(addTicket);
        }

        lv.setOnItemClickListener((adapterView, view, i, l) -> activity.openTicket(adapterView, view, i, l));
        // Created in onCreate, so delayed reloads run on the main thread, where loadTickets can
        // touch views.
        handler = new Handler();
        refreshTask = () -> activity.loadTickets();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help_desk, menu);
        if(canManage) {
            menu.findItem(R.id.action_report).setVisible(true);
            menu.findItem(R.id.action_download).setVisible(true);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_report) {
            requestReportDownload();
            return true;
        }
        if(id == R.id.action_download) {
            requestJobSheetDownload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 8) {
            // If request is cancelled, the result arrays are empty.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(pendingJobSheet) {
                    pendingJobSheet = false;
                    downloadJobSheet();
                } else {
                    downloadTicketReport();
                }
            }
        }
    }
}
