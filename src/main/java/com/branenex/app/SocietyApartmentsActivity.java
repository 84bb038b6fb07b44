/*
 * Lists a society's flats and lets the user search them, open one, contact its members, delete a
 * selection and download reports. loadFlats fetches the flats into the full list held in flats.
 * filterFlats narrows that list by the current searchQuery and hands the result to the adapter;
 * both typing in search and a successful load go through it. Permissions read in onCreate decide
 * which menu items appear, whether the add button shows and whether the modal selection mode is
 * on. Each download first checks storage permission; if it is missing, a flag records which
 * download was asked for and onRequestPermissionsResult runs it after a grant. Deletes run in
 * parallel, and the list reloads once pendingDeletes drops to zero.
 */
package com.branenex.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentDocumentType;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ChatGroup;
import com.branenex.model.FlatDirectoryItem;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyTag;

import app.api.ApiCallback;
import app.api.ApartmentService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves both as the adapter's per-row action listener and as the reports dialog's listener, so
 * the dialog's buttons arrive in the on...Requested methods below.
 */
public class SocietyApartmentsActivity extends BaseActivity implements
        FlatListAdapter.FlatActionListener, SocietyApartmentReportsDialog.ReportsDialogListener  {
    private Menu optionsMenu;
    private ListView apartmentList;
    private FloatingActionButton addButton;
    private FlatListAdapter adapter = null;
    /**
     * The empty string means no filter, and filterFlats then passes the whole list through
     * unchanged.
     */
    private String searchQuery = "";
    /**
     * Holds the full unfiltered result of the last load. It is set to null while a load is
     * running, which makes filterFlats fall back to the adapter's own item list.
     */
    private List<FlatListItem> flats;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True from the start of loadFlats until its callback runs. Calls made while it is true are
     * dropped, so reloads from swipe, broadcast and delete never overlap.
     */
    private boolean loading;
    private long societyId;
    private ErrorHandler feedbackHelper;
    /**
     * Counts the delete requests still awaiting a reply, and each reply, success or error,
     * decrements it. While it is nonzero, confirmDeleteSelected refuses to start another batch.
     */
    private final AtomicInteger pendingDeletes = new AtomicInteger();
    private boolean canManage;
    private boolean canManageFlats;
    private boolean isAdmin;
    /**
     * These four flags record which download was asked for while storage permission was missing.
     * All four share permission request code 8, and onRequestPermissionsResult runs every flag
     * that is set.
     */
    private boolean pendingPaymentsRequest;
    private boolean pendingRentAgreementRequest;
    private boolean pendingPoliceVerificationRequest;
    private boolean pendingDownloadRequest;

    private void refreshFlats() {
        loadFlats(true);
    }

    /**
     * Can run before the options menu exists: the add button is handled either way, and menu items
     * only once optionsMenu is set. Select-all is only ever made visible here and never hidden,
     * while reports and download follow canManage both ways.
     */
    private void updateMenuVisibility() {
        if (canManageFlats) {
            addButton.show();
            if (optionsMenu != null) {
                MenuItem menuItem = optionsMenu.findItem(R.id.action_select_all);
                menuItem.setVisible(true);
            }
        }
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_reports);
            menuItem.setVisible(canManage);
            menuItem = optionsMenu.findItem(R.id.action_download);
            menuItem.setVisible(canManage);
        }
    }

    /**
     * The chat screen's title is built from the flat's short name, so a short name of "A-101"
     * gives the title "A-101 members".
     */
    private void openChatGroup(ChatGroup data, FlatListItem flat) {
        Intent chat = new Intent(this, ViewChatGroupActivity.class);
        chat.putExtra("chatGroupId", data.id);
        chat.putExtra("chatGroupTitle", flat.apartment.shortName + " members");
        chat.putExtra("societyId", societyId);
        startActivity(chat);
    }

    /**
     * When refresh is true, the call goes to getApartmentDirectoryNoCache; swipe, broadcasts and
     * deletes use that path. The first load in onCreate passes false and uses
     * getApartmentDirectory. Clearing flats here means a search typed during the load filters the
     * adapter's current items instead.
     */
    private void loadFlats(boolean refresh) {
        if (loading) {
            return;
        }
        swipeRefresh.setRefreshing(true);
        loading = true;
        flats = null;
        retrofit2.Call<List<FlatDirectoryItem>> call;
        ApartmentService service = initState().retrofit.create(ApartmentService.class);
        if (refresh) {
            call = service.getApartmentDirectoryNoCache(societyId);
        } else {
            call = service.getApartmentDirectory(societyId);
        }
        new ApiCallback<List<FlatDirectoryItem>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String error) {
                loading = false;
                feedbackHelper.showError(error);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(List<FlatDirectoryItem> user) {
                // If the activity is going away, the result is dropped and loading is left true,
                // so no further load starts on this instance.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The full list is rebuilt first and then filtered, so an active search query
                // stays applied after a reload.
                flats = adapter.buildItems(user);
                filterFlats();
                apartmentList.setEmptyView(findViewById(android.R.id.empty));
                loading = false;
                swipeRefresh.setRefreshing(false);
            }
        };
    }

    private void selectAllFlats() {
        // The loop stops one short of getCount because the footer added in onCreate counts as the
        // last row. With 5 flats the count is 6 and last is 5, so positions 0 to 4 are checked.
        // With no flats, last is 0 and nothing is checked.
        for (int i = 0, last = apartmentList.getCount() - 1; i < last; i++) {
            apartmentList.setItemChecked(i, true);
        }
    }

    /**
     * Each flat is tested in a fixed order: short name or status text, then each member's name,
     * then that member's e-mail or mobile, then tags. The first hit wins, and noteText records
     * which field matched.
     */
    private void filterFlats() {
        List<FlatListItem> filteredFlats = new ArrayList<>();
        if (flats == null) {
            flats = adapter.getItemList();
        }
        if (flats == null) {
            return;
        }
        // append is true only when no query is active, and in that case the unfiltered list itself
        // is passed on.
        boolean append = searchQuery.isEmpty();
        if (append) {
            filteredFlats = flats;
        } else {
            // Name, status, e-mail and tag comparisons ignore case, while the formatted mobile is
            // compared as it is.
            String query = searchQuery.toLowerCase();
            for (FlatListItem flat: flats) {
                if (flat.apartment.shortName.toLowerCase().contains(query) ||
                        (flat.statusText != null &&
                                flat.statusText.toLowerCase().contains(query))) {
                    // A direct hit on the flat itself needs no note, so any note left from an
                    // earlier query is cleared.
                    flat.noteText = null;
                    filteredFlats.add(flat);
                    continue;
                }
                boolean match = false;
                for (ApartmentMemberDetail member: flat.members) {
                    if (member.userInfo.name.toLowerCase().contains(query)) {
                        // For example, query "ann" and member name "Anna" give a note of the form
                        // "Name: Anna (label)", where the label comes from the member type and
                        // subtype.
                        flat.noteText = "Name: " + member.userInfo.name + " (" +
                                DialogUtils.memberTypeLabel(this,
                                member.memberInfo.memberType,
                                member.memberInfo.subType) + ")";
                        match = true;
                        break;
                    } else {
                        // Members with hideContact set are never matched by e-mail or mobile, so a
                        // search cannot surface their contact details.
                        String email = !member.userInfo.hideContact ?  member.userInfo.email:null;
                        String mobile = !member.userInfo.hideContact ? PhoneNumbers.formatMobile(member.userInfo):null;
                        if (email != null && email.toLowerCase().contains(query)) {
                            flat.noteText = "E-Mail: " + email;
                            match = true;
                            break;
                        } else if (mobile != null && mobile.contains(query)) {
                            flat.noteText = "Mobile: " + mobile;
                            match = true;
                            break;
                        }
                    }
                }
                if (match) {
                    filteredFlats.add(flat);
                    continue;
                }
                // Tags are checked only when neither the flat nor any member matched, and a flat
                // with no matching tag is left out.
                for (SocietyTag tag: flat.tags) {
                    if (tag.tag.toLowerCase().contains(query)) {
                        flat.noteText = "Tag: " + tag.tag;
                        filteredFlats.add(flat);
                        break;
                    }
                }
            }
        }
        adapter.updateItems(filteredFlats, append);
    }

    private void showReportsDialog() {
        SocietyApartmentReportsDialog reports =
                SocietyApartmentReportsDialog.newInstance();
        reports.setActions(this);
        reports.show(getSupportFragmentManager(), "reportsDialog");
    }

    /**
     * The current time in milliseconds makes each saved file name distinct. Any type other than
     * RentAgreement goes to the police-verification endpoint.
     */
    private void downloadPendingDocuments(ApartmentDocumentType type) {
        feedbackHelper.dismissSnackbar();
        String filePath = "Report_pending_" + type.toString() + "_" +
                societyId + "_" + (new Date()).getTime() + ".pdf";
        String path = type == ApartmentDocumentType.RentAgreement ?
                "/rest/societies/" + societyId + "/documents/report/pending/rent-agreement" :
                "/rest/societies/" + societyId + "/documents/report/pending/police-verification";
        DialogUtils.downloadFile(this, initState(), feedbackHelper,
                path, filePath, getString(R.string.pending_flat_document));
    }

    private void downloadAllFlatDocuments() {
        feedbackHelper.dismissSnackbar();
        // Unlike the pending reports, this name has no timestamp, so repeated downloads for one
        // society reuse the same file name.
        String filePath = "AllFlatDocuments" + societyId + ".zip";
        String path = "/rest/societies/" + societyId + "/documents/flat/download";
        DialogUtils.downloadFile(this, initState(), feedbackHelper,
                path, filePath, "All Flat Documents");
    }

    private void downloadPendingPayments() {
        feedbackHelper.dismissSnackbar();
        String filePath = "pending_apartment_payments_" + societyId + ".pdf";
        String path = "/rest/societies/" + societyId + "/apartments/payments/report/pending";
        DialogUtils.downloadFile(this, initState(), feedbackHelper,
                path, filePath, getString(R.string.pending_payments_all));
    }

    /**
     * The order of steps matters. The adapter exists before setAdapter, the footer is added before
     * setAdapter, and feedbackHelper is created before loadFlats, whose callbacks use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apartments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing extra gives 0, which is then used as the society id for permissions and
        // requests.
        societyId = intent.getLongExtra("societyId", 0);
        boolean disableEmail = intent.getBooleanExtra("hideEmail", false);
        boolean disableChat = intent.getBooleanExtra("hideChat", false);
        boolean maskPhone = intent.getBooleanExtra("maskMobile", false);
        boolean disableMultiSelect = intent.getBooleanExtra("disableSelection", false);
        // isAdmin is only passed on to the call and e-mail choosers.
        isAdmin = SessionHelper.getPermissions(this, societyId).
                permissions.memberType == SocietyMemberType.Admin;

        adapter = new FlatListAdapter(this, this, !disableEmail,
                !disableChat, maskPhone);

        addButton = findViewById(R.id.fabAdd);
        addButton.setOnClickListener(this::onAddFlatClick);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        apartmentList = findViewById(R.id.apartments);
        View footer = getLayoutInflater().inflate(R.layout.empty_footer, apartmentList,false);
        apartmentList.addFooterView(footer, null, false);

        // Selection starts off. Modal multi-select and tapping a row to open it are both turned on
        // only in enableSelectionMode, so users without canManageFlats can neither select nor open
        // flats from this list.
        apartmentList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        if (!disableMultiSelect) {
            // This listener takes effect only once the choice mode becomes modal, which
            // enableSelectionMode does.
            MultiChoiceCounterListener multiSelectListener = new MultiChoiceCounterListener() {
                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    int id = menuItem.getItemId();
                    if (id == R.id.action_delete) {
                        confirmDeleteSelected();
                        actionMode.finish();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    actionMode.getMenuInflater().inflate(R.menu.menu_apartment_list_multiselect, menu);
                    return true;
                }
            };
            apartmentList.setMultiChoiceModeListener(multiSelectListener);
        }

        feedbackHelper = new ErrorHandler(this);

        apartmentList.setAdapter(adapter);
        PermissionDetails details = SessionHelper.getPermissions(this, societyId);
        canManageFlats = details.permissions.canManageFlats() && !details.permissions.isParent;
        canManage = details.permissions.canManage() && !details.permissions.isParent;
        updateMenuVisibility();

        if (canManageFlats) {
            enableSelectionMode();
        }
        loadFlats(false);
    }

    /**
     * The menu exists only from this point, so visibility is applied again now that optionsMenu is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_apartments, menu);
        optionsMenu = menu;
        updateMenuVisibility();
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-filters the current list straight away.
                searchQuery = newText;
                filterFlats();
                return false;
            }
        });
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Clearing the query fires onQueryTextChange with an empty string, which
                        // restores the full list before the menu is rebuilt.
                        searchView.setQuery("", false);
                        invalidateOptionsMenu();
                        return true;
                    }
                });
        return true;
    }

    private void confirmDeleteSelected() {
        // Ignored until a list has loaded, and while an earlier batch of deletes is still pending.
        if (flats == null || pendingDeletes.get() != 0) {
             return;
        }
        // Cloned because the action mode is finished right after this call, and finishing it
        // clears the list's checked positions before the dialog's callback runs.
        final SparseBooleanArray deletes = apartmentList.getCheckedItemPositions().clone();
        DialogUtils.showMessageDialog(SocietyApartmentsActivity.this,
                getString(R.string.delete_flat),
                getString(R.string.are_you_sure), true, () -> deleteSelectedFlats(deletes));
    }

    private void deleteSelectedFlats(SparseBooleanArray deletes) {
        deleteFlats(deletes);
    }

    private void enableSelectionMode() {
        apartmentList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        apartmentList.setOnItemClickListener(this::onFlatItemClick);
    }

    private void onDownloadClicked() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            pendingDownloadRequest = true;
            // Request code 8 is shared with the three report downloads, and the flag set just
            // above tells onRequestPermissionsResult which one to run.
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    8);
            return;
        }
        downloadAllFlatDocuments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_select_all) {
            selectAllFlats();
        } else if (id == R.id.action_reports) {
            showReportsDialog();
        } else if (id == R.id.action_download) {
            onDownloadClicked();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves every flag set, so a later grant under request code 8 also runs those
        // earlier downloads.
        if (requestCode != 8 ||
                grantResults.length <= 0 || grantResults[0] != PERMISSION_GRANTED) {
            return;
        }
        // Each flag is cleared before its download runs, so a later grant does not repeat it.
        if (pendingPaymentsRequest) {
            pendingPaymentsRequest = false;
            downloadPendingPayments();
        }
        if (pendingRentAgreementRequest) {
            pendingRentAgreementRequest = false;
            downloadPendingDocuments(ApartmentDocumentType.RentAgreement);
        }
        if (pendingPoliceVerificationRequest) {
            pendingPoliceVerificationRequest = false;
            downloadPendingDocuments(ApartmentDocumentType.PoliceVerification);
        }
        if (pendingDownloadRequest) {
            pendingDownloadRequest = false;
            downloadAllFlatDocuments();
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Both broadcast codes trigger a no-cache reload, which is posted to the UI thread because
        // it touches views.
        if (code == 71 || code == 72) {
            runOnUiThread(this::refreshFlats);
        }
    }

    @Override
    public void onCallContact(FlatListItem item, boolean isTap) {
        ContactActions.showCallChooser(this, societyId, isAdmin,
                item.apartment.flatNo, item.members, isTap);
    }

    @Override
    public void onSendMessage(final FlatListItem item) {
        // The flat's chat group is fetched first, and the chat screen opens only on success.
        retrofit2.Call<ChatGroup> call =
                initState().retrofit.create(ApartmentService.class).getApartmentChat(societyId, item.apartment.id);
        new ApiCallback<ChatGroup>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String error) {
                feedbackHelper.showError(error);
            }

            @Override
            public void onSuccess(ChatGroup chat) {
                openChatGroup(chat, item);
            }
        };
    }

    @Override
    public void onSendMail(FlatListItem item) {
        ContactActions.showEmailChooser(this, isAdmin,
                item.apartment.flatNo, item.members);
    }

    protected void deleteFlats(final SparseBooleanArray deletes) {
        // Positions run over the adapter, so they are indexes of the currently filtered rows as
        // they were checked in the list. The footer sits past getCount and is never reached.
        int count = adapter.getCount();
        // Only positions still checked are deleted, so only those are awaited
        int selected = 0;
        for (int j = 0; j < deletes.size(); j++) {
            if (deletes.valueAt(j)) {
                selected++;
            }
        }
        // Set before any request is issued, so an early reply cannot bring it to zero while others
        // are still being started. For example, checks {1: true, 3: true, 4: false} give 2, and
        // the second reply to arrive reloads the list. With nothing checked it is 0, so no request
        // runs and no reload follows.
        pendingDeletes.set(selected);
        for (int i = 0; i < count; i++) {
            // Unchecked or absent positions read as false.
            if (!deletes.get(i)) {
                continue;
            }
            FlatListItem flat = (FlatListItem) adapter.getItem(i);
            String path = "rest/apartments/" + flat.apartment.id;
            new ApiTask(path, initState(), this) {
                @Override
                protected void onError(int errorCode, String error) {
                    feedbackHelper.showError(error);
                    if (pendingDeletes.decrementAndGet() == 0) {
                        loadFlats(true);
                    }
                }

                @Override
                protected void onSuccess() {
                    // Only the last request to finish reloads the list. Errors also decrement, so
                    // a failed delete does not leave new deletes blocked.
                    if (pendingDeletes.decrementAndGet() == 0) {
                        loadFlats(true);
                    }
                }
            };
        }
    }

    protected void openFlatDetails(int position) {
        // The society id here comes from the apartment itself, not from societyId.
        Intent viewApartment = new Intent(this, ViewFlatActivity.class);
        Apartment apartment = ((FlatListItem) adapter.getItem(position)).apartment;
        viewApartment.putExtra("apartmentId", apartment.id);
        viewApartment.putExtra("societyId", apartment.societyId);
        startActivity(viewApartment);
    }

    private void onAddFlatClick(View view) {
        Intent addApartment = new Intent(this, AddFlatActivity.class);
        addApartment.putExtra("societyId", societyId);
        startActivity(addApartment);
    }

    private void onFlatItemClick(AdapterView<?> parent, View view, int position, long id) {
        openFlatDetails(position);
    }

    private void onSwipeRefresh() {
        loadFlats(true);
    }

    /**
     * Uses the same pattern as onDownloadClicked. Without storage permission, the request is
     * recorded and permission is asked for; with it, the report downloads at once.
     */
    @Override
    public void onPendingPaymentsRequested() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            pendingPaymentsRequest = true;
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    8);
            return;
        }
        downloadPendingPayments();
    }

    /**
     * Its own flag lets it wait on a grant alongside the other pending downloads.
     */
    @Override
    public void onRentAgreementRequested() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            pendingRentAgreementRequest = true;
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    8);
            return;
        }
        downloadPendingDocuments(ApartmentDocumentType.RentAgreement);
    }

    /**
     * Follows the same permission pattern, and any ApartmentDocumentType other than RentAgreement
     * reaches the police-verification endpoint.
     */
    @Override
    public void onPoliceVerificationRequested() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            pendingPoliceVerificationRequest = true;
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    8);
            return;
        }
        downloadPendingDocuments(ApartmentDocumentType.PoliceVerification);
    }
}
