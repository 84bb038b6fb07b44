/*
 * Shows one flat's summary screen and hosts the panels that open its details, members, staff,
 * documents and vehicles. onCreate binds the views and starts two independent loads, the attribute
 * list and the flat summary. refresh replaces the shared flat field; the nested panels read that
 * field back through getApartment, change it in place and call saveFlat. Each panel is placed in
 * the fragmentHost container and remembered in currentFragment, so back presses and close buttons
 * both go through hideLoading. Local broadcasts carrying an integer code keep the summary and any
 * open panel in step with changes made elsewhere, and permission and picker results are matched by
 * request code.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentAllocationStatus;
import com.branenex.model.ApartmentDocument;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ApartmentMemberType;
import com.branenex.model.ApartmentStaff;
import com.branenex.model.ApartmentStaffDetails;
import com.branenex.model.ItemAttribute;
import com.branenex.model.ParkingSlot;
import com.branenex.model.PermissionDetails;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyDataChangeType;
import com.branenex.model.SocietyDataChanged;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietyStaff;
import com.branenex.model.SocietyTag;
import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.User;
import com.branenex.model.UserFlatSummary;
import com.nex3z.flowlayout.FlowLayout;

import app.callback.TaskCallback;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.ContactReader;
import app.api.DateUtils2;
import app.api.SocietyApi;
import app.api.StaffApi;
import app.api.VehicleService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import preference.PreferenceStore;

import retrofit2.Call;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The nested panels cast their activity to ApartmentMembersView and use it to read and save the
 * flat, show progress and errors, and close themselves; this activity provides all of those calls.
 */
public class ViewFlatActivity extends BaseActivity implements ApartmentMembersView, UserCallback, View.OnClickListener, AttributePicker.AttributeSelectListener {
    /**
     * Package-visible so AttributeCallback can build attribute URLs and API calls; it is replaced
     * when the user switches flats and is written to saved state.
     */
    long apartmentId;
    /**
     * Starts from the Intent extra and is then overwritten with the flat's society on every
     * summary load, so later permission checks use the society of the flat that was loaded.
     */
    private long societyId;
    /**
     * Set from each summary. It decides whether the visitors row opens the user's own visitor
     * list, and it is passed to the parking panel as its residentView argument.
     */
    private boolean isResident;
    /**
     * Read from permissions on each summary load. It controls the add-attribute entry and whether
     * the invite dialog offers picking an existing society member.
     */
    private boolean canManage;
    private boolean isAdmin;
    /**
     * Makes the resident-only requests (the flat count for the switch control and the member
     * token) run once per activity instance instead of on every refresh.
     */
    private boolean residentDataLoaded;
    /**
     * True only while the pending-payments download waits for the storage permission, so a later
     * grant starts the download once and then clears the flag.
     */
    private boolean storagePermissionPending;
    /**
     * Null until the first summary arrives, unless restored from saved state. The nested panels
     * read and change this same object, and saveFlat replaces it with the server's copy.
     */
    Apartment flat;
    ErrorHandler errorHandler;
    private TextView flatNoView;
    private TextView allocationStatusView;
    private View switchView;
    private TextView ownerCountView;
    private TextView staffCountView;
    private TextView visitorCountView;
    private TextView duesView;
    private TextView documentsView;
    private TextView vehicleView;
    private TextView parkingView;
    private TextView tokenView;
    private SocietyTagsControl tagsControl;
    private View addItemView;
    private AttributeListAdapter attributeAdapter;
    /**
     * Kept so menu items can be shown or hidden by permission; it stays null until
     * onCreateOptionsMenu runs.
     */
    private Menu optionsMenu;
    /**
     * The panel now in fragmentHost, or null when none is open. Back presses use it to choose
     * between closing the panel and leaving the screen.
     */
    private BaseFragment currentFragment;
    /**
     * Optional Intent extra naming a panel to open after the first summary load. It is set to an
     * empty string once used, so later loads do not reopen the panel.
     */
    private String initialAction;
    private FrameLayout fragmentHostView;
    /**
     * Set when a panel was opened from initialAction. Closing that panel then finishes the
     * activity through showRetry instead of returning to the summary.
     */
    private boolean pendingFragmentRefresh;
    /**
     * The latest member list given to showMembers. The invite paths copy it into each member form
     * Intent as currentMembers.
     */
    private List<ApartmentMemberDetail> members = new ArrayList<>();

    private void downloadPendingPayments() {
        // Without a loaded flat there is no short name to build the file name, so nothing is
        // downloaded.
        if (flat == null)
            return;
        // Hyphens in the short name become underscores and the current time in milliseconds makes
        // each name unique. For example, short name A-101 gives
        // PendingPayments_A_101_<millis>.pdf.
        String fileName = "PendingPayments_" + flat.shortName.replace("-", "_") + "_" + (new java.util.Date()).getTime() + ".pdf";
        String url = "/rest/apartments/" + apartmentId + "/payments/report/pending";
        DialogUtils.downloadFile(this, initState(), errorHandler, url, fileName,
                "Flat Pending Payments");
    }

    private void requestContactsPermission() {
        // Without READ_CONTACTS the picker is not opened. The request uses code 6, and
        // onRequestPermissionsResult calls this method again on a grant, so the picker then opens.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    6);
            return;
        }
        // Request code 2 is matched in onDeferredActivityResult, which reads the chosen contact
        // and opens the member form.
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(pickContact, 2);
    }

    private void confirmDeleteFlat() {
        // The flat is deleted only from the confirm action of this dialog.
        DialogUtils.showMessageDialog(this, "Delete flat",
                getString(R.string.are_you_sure), true, this::deleteFlat);
    }

    /**
     * Reloads the attribute list in full. It is called at start-up, on a flat switch, on broadcast
     * 87, and after each attribute add, update or delete.
     */
    final void loadAttributes() {
        Call<List<ItemAttribute>> getFlatAttributes =
                initState().retrofit.create(ApartmentService.class).getFlatAttributes(apartmentId);
        // The response replaces the adapter's source items as a whole. On failure only the error
        // is shown, so the adapter keeps the list it already had.
        new ApiCallback<List<ItemAttribute>>(getFlatAttributes, initState(), this) {
            @Override
            public void onSuccess(@NonNull List<ItemAttribute> items) {
                attributeAdapter.setSourceItems(items);
                attributeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    private void inviteFromContacts(AlertDialog dialog, View v) {
        // The invite dialog closes at once, whether or not the permission is granted; the chosen
        // contact arrives later through onDeferredActivityResult.
        requestContactsPermission();
        dialog.dismiss();
    }

    private void inviteManually(AlertDialog dialog, View v) {
        // Opens the member form with no person filled in.
        Intent intent = new Intent(getActivity(), ApartmentMemberActivity.class);
        intent.putExtra("apartmentId", flat.id);
        // The copy is an ArrayList, which putExtra accepts as a Serializable extra whatever List
        // type members holds.
        intent.putExtra("currentMembers", new ArrayList<>(members));
        intent.putExtra("societyId", flat.societyId);
        startActivity(intent);
        dialog.dismiss();
    }

    private void inviteSocietyMember(AlertDialog dialog, View v) {
        // The invite dialog stays open until a member is picked. The chosen member's name, email
        // and formatted mobile then fill the member form.
        SocietyMemberPicker societyMemberPicker = SocietyMemberPicker.newInstance(flat.societyId, false, 0L, false);
        societyMemberPicker.setListener(new SocietyMemberPicker.MemberSelectionListener() {
            @Override
            public void onMemberSelected(SocietyMemberDetail societyMemberDetail, String mobile, String email) {
                Intent intent = new Intent(getActivity(), ApartmentMemberActivity.class);
                intent.putExtra("apartmentId", flat.id);
                intent.putExtra("currentMembers", new ArrayList<>(members));
                intent.putExtra("societyId", flat.societyId);
                intent.putExtra("name", societyMemberDetail.userInfo.name);
                intent.putExtra("email", societyMemberDetail.userInfo.email);
                intent.putExtra("mobile", PhoneNumbers.formatMobile(societyMemberDetail.userInfo));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        societyMemberPicker.show(getSupportFragmentManager(), "societyMemberPicker");
    }

    private void hideProgress() {
        // Hides the whole panel container. Panels are shown by making it visible again before each
        // transaction.
        fragmentHostView.setVisibility(View.GONE);
    }

    private void hideProgressOnUi() {
        getActivity().runOnUiThread(this::hideProgress);
    }

    /**
     * hideLoading registers this with runOnCommit. The container stays visible for 300 ms after
     * the panel's removal commits and is then hidden on the UI thread.
     */
    private void scheduleHideProgress() {
        (new Handler()).postDelayed(this::hideProgressOnUi, 300);
    }

    private void deleteFlat() {
        // The URL is relative, unlike the leading slash used for the payments report.
        String url = "rest/apartments/" + apartmentId;
        new ApiTask(url,
                initState(), this) {
            @Override
            protected void onSuccess() {
                // The society's cached apartments are evicted first. Then code 71 is broadcast
                // with the flat id and this screen closes, because the flat it shows no longer
                // exists.
                getSocietyDataLoader().getApartmentTable().evictApartments(societyId);
                Intent intent = new Intent("action");
                intent.putExtra("code", 71);
                intent.putExtra("flatId", apartmentId);
                LocalBroadcastManager.getInstance(ViewFlatActivity.this).sendBroadcast(intent);
                ViewFlatActivity.this.finish();
            }

            @Override
            protected void onError(int errorCode, @NonNull String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    @Override
    public void onAttributeSelected(ItemAttribute attribute) {
        // A picked attribute is cleared in place and opened in add mode, so a later save reports
        // Attribute Added.
        attribute.value = "";
        showAttributeDialog(attribute, false);
    }

    private static void dismissDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    private void refreshToken(DialogInterface d, int w) {
        // Asks the server for a new member token for the society. The response's tokens map is
        // read under the key token and the value replaces the text of the token view.
        Call<ResourceState> getResourceState =
                initState().retrofit.create(StaffApi.class).renewMemberToken(societyId);
        new ApiCallback<ResourceState>(getResourceState, initState(), this) {
            @Override
            public void onSuccess(@NonNull ResourceState resourceState) {
                tokenView.setText(getString(R.string.unique_token, resourceState.tokens.get("token")));
                Toast.makeText(ViewFlatActivity.this, "Token refreshed successfully", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    private void onAttributeItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping an existing attribute opens it in edit mode, so a save reports Attribute
        // Updated.
        showAttributeDialog(attributeAdapter.getItem(position), true);
    }

    private void saveOpeningBalance(EditText advEdit, EditText fyEdit, DialogInterface d, int w) {
        // Blank fields fall back to 0.00 and 0. Parsing uses the default locale's NumberFormat, so
        // in a locale with comma grouping 1,500.50 becomes 1500.5.
        String advAmount = advEdit.getText().toString().trim();
        if (advAmount.isEmpty())
            advAmount = "0.00";
        String fyStr = fyEdit.getText().toString().trim();
        if (fyStr.isEmpty())
            fyStr = "0";
        try {
            // If the text can't be parsed, openingAdvance keeps its previous value, yet the flat
            // is still saved below. The parsed value passes through a double, so 1500.50 is stored
            // as 1500.5.
            flat.openingAdvance = BigDecimal.valueOf(NumberFormat.getInstance().parse(advAmount)
                    .doubleValue());
        } catch (ParseException e) {
            /*Ignore*/
        }
        try {
            // intValue drops any fraction, so 12.9 is stored as 12. Text that can't be parsed
            // leaves the previous value.
            flat.openingAdvanceFy = NumberFormat.getInstance().parse(fyStr).intValue();
        } catch (ParseException e) {
            /*Ignore*/
        }
        // The dialog closes right after the save request starts; its result arrives later as a
        // toast or an error.
        saveFlat();
        d.dismiss();
    }

    private static void dismissDialog2(DialogInterface d, int w) {
        d.dismiss();
    }

    private void updateMenuVisibility() {
        // Menu creation can come before the first summary. This method runs only from
        // onCreateOptionsMenu, so it uses whatever societyId holds at that time: the Intent value
        // or one set by a finished summary load.
        if (optionsMenu == null)
            return;
        PermissionDetails pd = SessionHelper.getPermissions(this, societyId);
        // Pending payments and opening balance need bill management, and delete needs flat
        // management.
        optionsMenu.findItem(R.id.action_pending_payments).setVisible(pd.permissions.canManageBills());
        optionsMenu.findItem(R.id.action_opening_balance).setVisible(pd.permissions.canManageBills());
        optionsMenu.findItem(R.id.action_delete).setVisible(pd.permissions.canManageFlats());
    }

    private void showMembersFragment() {
        // The container is made visible before the transaction, which hideLoading later reverses.
        fragmentHostView.setVisibility(View.VISIBLE);
        PermissionDetails pd = SessionHelper.getPermissions(this, societyId);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The admin flag is fixed in the panel's arguments when it is created.
        ft.replace(R.id.fragmentHost, currentFragment = MembersFragment.newInstance(pd.permissions.memberType == SocietyMemberType.Admin));
        // commitAllowingStateLoss lets this commit even after state has been saved, as can happen
        // when refresh's response opens the panel from initialAction.
        ft.commitAllowingStateLoss();
    }

    private void showParkingFragment() {
        fragmentHostView.setVisibility(View.VISIBLE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The parking panel receives isResident as its residentView argument, which sends its
        // add-vehicle button straight to the user's own vehicle screen.
        ft.replace(R.id.fragmentHost, currentFragment = VehicleParkingFragment.newInstance(isResident));
        ft.commitAllowingStateLoss();
    }

    private void showAttributeDialog(ItemAttribute attribute, boolean isEdit) {
        // Each dialog gets a new AttributeCallback carrying the add-or-edit flag, along with the
        // canManageFlats permission for the current society.
        AttributeValueDialog attributeDialog = AttributeValueDialog.newInstance(attribute,
                SessionHelper.getPermissions(this, societyId).permissions.canManageFlats(), isEdit,
                new AttributeCallback(this, isEdit));
        attributeDialog.show(getSupportFragmentManager(), "setAttribute");
    }

    @Override
    public void onCallUserRequested(User userInfo) {
        // Uses the isAdmin field from the last summary load.
        ContactActions.callUser(this, isAdmin, societyId, userInfo, 0L,
                "Member");
    }

    @Override
    protected void onBroadcastReceived(@NonNull Intent intent, int action) {
        // Broadcasts arrive with an integer action code. Codes without a case here are ignored.
        switch (action) {
            // These five codes each trigger a full summary reload, posted to the UI thread.
            case 72:
            case 28:
            case 73:
            case 58:
            case 40:
                getActivity().runOnUiThread(this::refresh);
                break;
            // Code 27 carries a society staff member to attach to this flat. On success code 28 is
            // broadcast, and this activity and the staff panel both handle 28 as a reload.
            case 27: {
                SocietyStaff staff = (SocietyStaff) intent.getSerializableExtra("staff");
                if (staff == null)
                    break;
                // Only the flat and staff ids are set on the new entry before it is posted.
                ApartmentStaff entry = new ApartmentStaff();
                entry.apartmentId = apartmentId;
                entry.staffId = staff.id;
                Call<ApartmentStaff> assignCall =
                        initState().retrofit.create(StaffApi.class).createApartmentStaff(apartmentId, entry);
                new ApiCallback<ApartmentStaff>(assignCall, initState(), this) {
                    @Override
                    public void onSuccess(@NonNull ApartmentStaff apartmentStaff) {
                        Intent intent = new Intent("action");
                        intent.putExtra("code", 28);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }

                    @Override
                    public void onError(int errorCode, @NonNull String errorMessage) {
                        errorHandler.showError(errorMessage);
                    }
                };
                break;
            }
            case 87: {
                // Reloads the attribute list, with no summary reload.
                loadAttributes();
                break;
            }
        }
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK)
            return;
        // Only the contact picker result (code 2) is handled here.
        if (requestCode == 2) {
            Uri contact = data.getData();
            if (contact != null) {
                ContactReader.ContactInfo info = ContactReader.readContact(this, contact);
                // A contact without a display name opens nothing.
                if (info.displayName != null) {
                    // Mobile and email extras are added only when the contact has them, so the
                    // member form may get a name alone.
                    String phone = ContactReader.primaryPhone(info);
                    Intent intent = new Intent(getActivity(), ApartmentMemberActivity.class);
                    intent.putExtra("apartmentId", flat.id);
                    intent.putExtra("currentMembers", new ArrayList<>(members));
                    intent.putExtra("societyId", flat.societyId);
                    intent.putExtra("name", info.displayName);
                    if (phone != null)
                        intent.putExtra("mobile", phone);
                    if (info.email != null)
                        intent.putExtra("email", info.email);
                    startActivity(intent);
                }
            }
        }
    }

    public void requestStoragePermission() {
        // Request code 8 pairs with onRequestPermissionsResult. The pending flag lets a grant
        // resume the download.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storagePermissionPending = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    8);
            return;
        }
        // With the permission already held, the download starts at once.
        downloadPendingPayments();
    }

    @Override
    public void saveFlat() {
        // Sends the whole flat object, including fields a panel has just changed in place, instead
        // of only the edited field.
        Call<Apartment> updateCall =
                initState().retrofit.create(ApartmentService.class).updateApartment(flat);
        new ApiCallback<Apartment>(updateCall, initState(), this) {
            @Override
            public void onSuccess(@NonNull Apartment apartment) {
                // The server's copy replaces the shared flat. Panels still holding the old object
                // pick up the new one when they handle the code 71 broadcast sent below, as
                // DetailsFragment does.
                flat = apartment;
                Intent intent = new Intent("action");
                intent.putExtra("code", 71);
                intent.putExtra("flatId", apartment.id);
                LocalBroadcastManager.getInstance(ViewFlatActivity.this).sendBroadcast(intent);

                // Only the number and allocation status on the summary are updated here; the rest
                // waits for the next refresh.
                flatNoView.setText(flat.shortName);
                allocationStatusView.setText(DialogUtils.allocationStatusLabel(ViewFlatActivity.this, flat.allocationStatus));
                Toast.makeText(ViewFlatActivity.this, "Details Saved Successfully", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    @Override
    public void showError(String errorMessage) {
        errorHandler.showError(errorMessage);
    }

    @Override
    public void showMembers(List<ApartmentMemberDetail> members) {
        // Stores the list so the invite paths can pass it on as currentMembers.
        this.members = members;
        View customView = View.inflate(getActivity(), R.layout.flat_member_type_selection, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle("Invite");
        builder.setView(customView);
        AlertDialog dialog = builder.show();
        // Each option closes the dialog itself, because the handlers receive the dialog that
        // builder.show returned.
        customView.findViewById(R.id.contacts).setOnClickListener(v -> inviteFromContacts(dialog, v));
        customView.findViewById(R.id.manual).setOnClickListener(v -> inviteManually(dialog, v));
        View member = customView.findViewById(R.id.member);
        // The option to pick an existing society member appears only when canManage was true on
        // the last summary load; otherwise it is hidden.
        if (canManage) {
            member.setOnClickListener(v -> inviteSocietyMember(dialog, v));
        } else {
            member.setVisibility(View.GONE);
        }
    }

    @Override
    public Apartment getApartment() {
        return flat;
    }

    @Override
    public void hideLoading() {
        // Does nothing when no panel is open.
        if (currentFragment != null) {
            // A panel opened from initialAction finishes the whole screen instead, and the flag is
            // reset after that call.
            if (pendingFragmentRefresh) {
                showRetry();
                pendingFragmentRefresh = false;
            } else {
                // Removes the panel, clears currentFragment and hides the container once the
                // removal has committed, through scheduleHideProgress.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.runOnCommit(this::scheduleHideProgress);
                ft.remove(currentFragment).commit();
                currentFragment = null;
            }
        }
    }

    /**
     * Dials the given number. The staff list reaches this through host.onCallRequested(phone).
     */
    @Override
    public void onCallRequested(String phone) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.no_call_app), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showRetry() {
        // Ends the screen. MembersFragment calls this after the logged-in user removes themself
        // from the flat.
        finish();
    }

    @Override
    public void onEmailRequested(String email) {
        // A mailto URI with ACTION_SENDTO limits the chooser to email apps. When none can handle
        // it, a toast is shown instead.
        Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        try {
            startActivity(Intent.createChooser(sendEmail, "Send Mail"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void refresh() {
        // Fetches the flat summary and redraws the whole summary from it. It runs at start-up,
        // after a flat switch and on several broadcast codes.
        Call<UserFlatSummary> getFlatSummary =
                initState().retrofit.create(ApartmentService.class).getFlatSummary(apartmentId);
        new ApiCallback<UserFlatSummary>(getFlatSummary, initState(), this) {
            @Override
            public void onSuccess(@NonNull UserFlatSummary summary) {
                // Every summary overwrites isResident, flat and societyId, so a flat switch takes
                // effect here and not when apartmentId changes.
                isResident = summary.isResident;
                flat = summary.apartment;
                societyId = flat.societyId;

                NumberFormat.getInstance();
                flatNoView.setText(flat.shortName);
                allocationStatusView.setText(DialogUtils.allocationStatusLabel(ViewFlatActivity.this, flat.allocationStatus));

                // Non-zero member counts are joined with newlines. For example, 2 owners, 0
                // tenants and 1 manager give two lines, and when all three are zero the no-member
                // text is shown.
                String membersStr = summary.ownerCount > 0 ?
                        getString(R.string.owner_count, summary.ownerCount) : "";
                if (summary.tenantCount > 0) {
                    if (!membersStr.isEmpty())
                        membersStr += "\n";
                    membersStr += getString(R.string.tenant_count, summary.tenantCount);
                }
                if (summary.managerCount > 0) {
                    if (!membersStr.isEmpty())
                        membersStr += "\n";
                    membersStr += getString(R.string.manager_count, summary.managerCount);
                }
                if (membersStr.isEmpty())
                    membersStr = getString(R.string.no_flat_member);
                ownerCountView.setText(membersStr);

                if (summary.staffCount > 0)
                    staffCountView.setText(getString(R.string.staff_count, summary.staffCount));
                else
                    staffCountView.setText(R.string.no_staff);

                if (summary.visitorCount > 0)
                    visitorCountView.setText(getString(R.string.visitor_today, summary.visitorCount));
                else
                    visitorCountView.setText(R.string.no_visitor);

                // A null dues value leaves the view's previous text. Zero or negative dues show
                // the no-dues text, and positive dues are formatted for the default locale.
                if (summary.dues != null) {
                    if (summary.dues.compareTo(BigDecimal.ZERO) > 0)
                        duesView.setText(getString(R.string.flat_dues,
                                NumberFormat.getInstance().format(summary.dues.doubleValue())));
                    else
                        duesView.setText(R.string.no_dues);
                }

                if (summary.documents > 0)
                    documentsView.setText(getString(R.string.doc_count, summary.documents));
                else
                    documentsView.setText(R.string.no_document);

                if (summary.vehicles > 0)
                    vehicleView.setText(getString(R.string.vehicle_count, summary.vehicles));
                else
                    vehicleView.setText(R.string.no_vehicle);

                // An empty parking value shows the no-parking text; otherwise the value is
                // formatted into the flat_parking string.
                if (summary.parking.isEmpty())
                    parkingView.setText(R.string.no_flat_parking);
                else
                    parkingView.setText(getString(R.string.flat_parking, summary.parking));

                // Permissions are read for the flat's society only after societyId has been
                // updated above.
                PermissionDetails pd = SessionHelper.getPermissions(ViewFlatActivity.this, societyId);
                canManage = pd.permissions.canManage();
                isAdmin = pd.permissions.memberType == SocietyMemberType.Admin;
                if (canManage)
                    addItemView.setVisibility(View.VISIBLE);

                // The listener is set again on each load. Every tag add or remove copies the
                // control's full tag list into the flat and saves the flat at once.
                tagsControl.setChangeListener(new SocietyTagsControl.TagsControlListener() {
                    @Override
                    public void onTagRemoved(long tagId) {
                        flat.tags = tagsControl.getTags();
                        saveFlat();
                    }

                    @Override
                    public void onTagAdded(SocietyTag tag) {
                        flat.tags = tagsControl.getTags();
                        saveFlat();
                    }

                    @Override
                    public FragmentActivity getActivity() {
                        return ViewFlatActivity.this;
                    }
                });
                tagsControl.loadTags(flat.tags, initState(), societyId, 5);
                tagsControl.setEnabled(pd.permissions.canManage());

                // On the first load the panel named by the Intent's action extra is opened. A name
                // other than members or vehicles opens nothing but still sets
                // pendingFragmentRefresh.
                if (initialAction != null && !initialAction.isEmpty()) {
                    switch (initialAction) {
                        case "members":
                            showMembersFragment();
                            break;
                        case "vehicles":
                            showParkingFragment();
                            break;
                    }
                    // From now on, closing the opened panel finishes the activity instead of
                    // returning to the summary.
                    pendingFragmentRefresh = true;
                    initialAction = "";
                }

                // Runs once, after the first summary that marks the user as a resident; later
                // loads, including those after a flat switch, skip it.
                if (!residentDataLoaded && summary.isResident) {
                    Call<List<Apartment>> getFlats =
                            initState().retrofit.create(ApartmentService.class).getCurrentUserApartments();
                    new ApiCallback<List<Apartment>>(getFlats, initState(), null) {
                        @Override
                        public void onSuccess(@NonNull List<Apartment> apartments) {
                            // Counts the user's flats in this society. For example, flats in
                            // societies 5, 5 and 9 with societyId 5 give a count of 2, which shows
                            // the switch control.
                            int count = 0;
                            for (Apartment apt : apartments) {
                                if (apt.societyId == societyId)
                                    ++count;
                            }
                            if (count > 1)
                                switchView.setVisibility(View.VISIBLE);
                        }
                    };
                    Call<ResourceState> getResourceState =
                            initState().retrofit.create(StaffApi.class).getMemberToken(societyId);
                    new ApiCallback<ResourceState>(getResourceState, initState(), null) {
                        @Override
                        public void onSuccess(@NonNull ResourceState resourceState) {
                            // The token view is shown only once the resident's token has loaded.
                            tokenView.setVisibility(View.VISIBLE);
                            tokenView.setText(getString(R.string.unique_token, resourceState.tokens.get("token")
                            ));
                        }
                    };
                    residentDataLoaded = true;
                }
            }

            @Override
            public void onError(int errorCode, @NonNull String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // While a panel is open, back closes it through hideLoading, which may finish the activity
        // when the panel came from initialAction.
        if (currentFragment != null)
            hideLoading();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // All clickable rows of the summary share this handler and are told apart by view id.
        final int id = v.getId();
        // The flat picker is limited to the current society.
        if (id == R.id.switch1) {
            ApartmentPickerFragment picker = ApartmentPickerFragment.newInstance(societyId, 0L, false,
                    false);
            picker.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
                @Override
                public void onError(String errorMessage) {
                    errorHandler.showError(errorMessage);
                }

                @Override
                public void onApartmentSelected(Apartment apartment) {
                    apartmentId = apartment.id;
                    // Stores the chosen flat as the last one for this society and user, so other
                    // screens reading the same preference keys follow the switch.
                    SharedPreferences preferences = PreferenceStore.getPreferences(ViewFlatActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    // currentUserId falls back to 0 when absent, and both keys are built from that
                    // value.
                    long userId = preferences.getLong("currentUserId", 0);
                    editor.putLong(DialogUtils.buildCompositeKey("lastUserApartmentId", societyId, userId), apartment.id);
                    editor.putString(DialogUtils.buildKey("lastUserFlatNo", userId), apartment.shortName);
                    editor.apply();
                    // Code 82 carries the new flat's id and short name to other listeners.
                    // Attributes and the summary then reload for the new apartmentId.
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 82);
                    intent.putExtra("flatId", apartment.id);
                    intent.putExtra("shortName", apartment.shortName);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    loadAttributes();
                    refresh();
                }
            });
            picker.show(getSupportFragmentManager(), "apartmentPicker");
            return;
        }
        // The details panel reads the flat object directly, so it opens only after a summary or
        // saved state has provided one.
        if (id == R.id.flat_no || id == R.id.allocationStatus || id == android.R.id.icon1) {
            if (flat == null)
                return;
            fragmentHostView.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragmentHost, currentFragment = DetailsFragment.newInstance());
            ft.commit();
        } else if (id == R.id.members) {
            showMembersFragment();
        } else if (id == R.id.staffs) {
            fragmentHostView.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragmentHost, currentFragment = StaffsFragment.newInstance());
            ft.commit();
        } else if (id == R.id.visitors) {
            // Residents see their own visitors for the society, not a list for this flat.
            if (isResident) {
                Intent intent = new Intent(this, MyVisitorsActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            } else {
                // Other users reach the flat's visitor register only with manage-visitors
                // permission and a loaded flat; otherwise the tap does nothing.
                PermissionDetails pd = SessionHelper.getPermissions(this, societyId);
                if (pd.permissions.canManageVisitors() && flat != null) {
                    Intent intent = new Intent(this, VisitorRegisterActivity.class);
                    intent.putExtra("societyId", societyId);
                    intent.putExtra("flatId", apartmentId);
                    intent.putExtra("flatNo", flat.shortName);
                    startActivity(intent);
                }
            }
        } else if (id == R.id.bills) {
            Intent intent = new Intent(this, MyBillsActivity.class);
            intent.putExtra("apartmentId", apartmentId);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.document) {
            fragmentHostView.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.fragmentHost, currentFragment = DocumentsFragment.newInstance());
            ft.commit();
        } else if (id == R.id.parkings) {
            showParkingFragment();
        } else if (id == R.id.email) {
            // This isAdmin is a local read at tap time and shadows the field of the same name.
            PermissionDetails pd = SessionHelper.getPermissions(this, societyId);
            boolean isAdmin = pd.permissions.memberType == SocietyMemberType.Admin;
            Call<List<ApartmentMemberDetail>> getMembers =
                    initState().retrofit.create(ApartmentService.class).getApartmentMembers(apartmentId);
            // The progress shown here is dismissed in both the success and error paths below.
            showCurrentProgress();
            new ApiCallback<List<ApartmentMemberDetail>>(getMembers, initState(), this) {
                @Override
                public void onSuccess(@NonNull List<ApartmentMemberDetail> members) {
                    // The chooser uses flat.flatNo, while most other labels on this screen use
                    // shortName.
                    dismiss();
                    ContactActions.showEmailChooser(ViewFlatActivity.this, isAdmin, flat.flatNo, members);
                }

                @Override
                public void onError(int errorCode, @NonNull String errorMessage) {
                    dismiss();
                    errorHandler.showError(errorMessage);
                }
            };
        } else if (id == R.id.add) {
            // The invite flow first fetches the current members, so showMembers can store them and
            // pass them to the member form.
            if (flat == null)
                return;
            Call<List<ApartmentMemberDetail>> getMembersCall =
                    initState().retrofit.create(ApartmentService.class).getApartmentMembers(flat.id);
            new ApiCallback<List<ApartmentMemberDetail>>(getMembersCall, initState(), this) {
                @Override
                public void onSuccess(@NonNull List<ApartmentMemberDetail> apartmentMemberDetails) {
                    showMembers(apartmentMemberDetails);
                }

                @Override
                public void onError(int errorCode, @NonNull String errorMessage) {
                    errorHandler.showError(errorMessage);
                }
            };
        } else if (id == R.id.history) {
            Intent intent = new Intent(this, FlatHistoryActivity.class);
            intent.putExtra("apartmentId", apartmentId);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.addItem) {
            // The picker reports back through onAttributeSelected, which opens the value dialog in
            // add mode.
            AttributePicker attributePicker = AttributePicker.newInstance(societyId, this);
            attributePicker.show(getSupportFragmentManager(), "addAttribute");
        } else if (id == R.id.token) {
            // Explains the member token. The neutral button asks the server for a new token
            // through refreshToken.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.unique_token_desc));
            builder.setPositiveButton("ok", (d, w) -> dismissDialog(d, w));
            builder.setNeutralButton(R.string.renew_token, (d, w) -> refreshToken(d, w));
            builder.show();
        } else if (id == R.id.callContact) {
            if (flat == null)
                return;
            // Shows the flat's members for contact, passing whether the user is an admin of this
            // society.
            PermissionDetails pd = SessionHelper.getPermissions(this, societyId);
            final ApartmentActions actions = new ApartmentActions(this, errorHandler, this);
            actions.showApartmentMembers(flat, pd.permissions.memberType == SocietyMemberType.Admin, societyId);
        }
    }

    /**
     * Flat ids come from the launch Intent, or from saved state after a flat switch. A flat kept
     * from saved state is shown until refresh replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_flat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = getIntent();
        // Missing extras default to 0, and the action extra may be null, which refresh treats the
        // same as an empty one.
        apartmentId = intent.getLongExtra("apartmentId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        initialAction = intent.getStringExtra("action");

        flatNoView = findViewById(R.id.flat_no);
        allocationStatusView = findViewById(R.id.allocationStatus);
        switchView = findViewById(R.id.switch1);
        ownerCountView = findViewById(R.id.ownerCount);
        staffCountView = findViewById(R.id.staffCount);
        visitorCountView = findViewById(R.id.visitorCount);
        duesView = findViewById(R.id.dues);
        documentsView = findViewById(R.id.documents);
        vehicleView = findViewById(R.id.vehicle);
        parkingView = findViewById(R.id.parking);
        tokenView = findViewById(R.id.token);
        tagsControl = findViewById(R.id.tags);
        ListView attributes = findViewById(android.R.id.list);
        addItemView = findViewById(R.id.addItem);
        fragmentHostView = findViewById(R.id.fragmentHost);

        errorHandler = new ErrorHandler(this);
        // Phone and email entries in an attribute row go straight to ContactActions without
        // passing through this activity's own call and email handlers.
        attributeAdapter = new AttributeListAdapter(this, new AttributeListAdapter.AttributeActionListener() {
            @Override
            public void onPhone(String phone) {
                ContactActions.dialPhone(ViewFlatActivity.this, phone);
            }

            @Override
            public void onEmail(String email) {
                ContactActions.sendEmail(ViewFlatActivity.this, email);
            }
        });
        attributes.setAdapter(attributeAdapter);
        // Saved state takes precedence over the Intent extras.
        if (savedInstanceState != null) {
            apartmentId = savedInstanceState.getLong("apartmentId", apartmentId);
            Apartment savedApartment = (Apartment) savedInstanceState.getSerializable("flat");
            if (savedApartment != null)
                flat = savedApartment;
        }

        // Every summary row and the token view share onClick, which tells them apart by id.
        switchView.setOnClickListener(this);
        flatNoView.setOnClickListener(this);
        allocationStatusView.setOnClickListener(this);
        findViewById(android.R.id.icon1).setOnClickListener(this);
        findViewById(R.id.members).setOnClickListener(this);
        findViewById(R.id.staffs).setOnClickListener(this);
        findViewById(R.id.visitors).setOnClickListener(this);
        findViewById(R.id.bills).setOnClickListener(this);
        findViewById(R.id.document).setOnClickListener(this);
        findViewById(R.id.parkings).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.history).setOnClickListener(this);
        addItemView.setOnClickListener(this);
        tokenView.setOnClickListener(this);
        findViewById(R.id.callContact).setOnClickListener(this);
        attributes.setOnItemClickListener(this::onAttributeItemClick);

        // The two loads run independently, so attributes are requested before the summary has set
        // flat or societyId.
        loadAttributes();
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is kept before updateMenuVisibility runs, because that method returns
        // early while it is null.
        getMenuInflater().inflate(R.menu.menu_apartment, menu);
        optionsMenu = menu;
        updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            confirmDeleteFlat();
            return true;
        }
        if (id == R.id.action_pending_payments) {
            requestStoragePermission();
            return true;
        }
        // Without a loaded flat the item is consumed and nothing opens.
        if (id == R.id.action_opening_balance) {
            if (flat == null)
                return true;
            View customView = View.inflate(this, R.layout.fragment_flat_opening, null);
            EditText advEdit = customView.findViewById(android.R.id.text1);
            EditText fyEdit = customView.findViewById(android.R.id.text2);
            // The stored advance is shown in locale format, so saveOpeningBalance parses it back
            // with the same NumberFormat.
            advEdit.setText(NumberFormat.getInstance().format(flat.openingAdvance.doubleValue()));
            // The year field shows openingAdvanceFy when it is above zero, and
            // DateUtils2.currentYear() otherwise.
            if (flat.openingAdvanceFy > 0) {
                fyEdit.setText(String.valueOf(flat.openingAdvanceFy));
            } else {
                fyEdit.setText(String.valueOf(DateUtils2.currentYear()));
            }
            AlertDialog.Builder balanceBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            balanceBuilder.setTitle("Change Opening Advances");
            balanceBuilder.setPositiveButton("Save", (d, w) -> saveOpeningBalance(advEdit, fyEdit, d, w));
            balanceBuilder.setNegativeButton("Cancel", (d, w) -> dismissDialog2(d, w));
            balanceBuilder.setView(customView);
            balanceBuilder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array counts as a denial. The download starts only if it is still
        // pending.
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && storagePermissionPending) {
                storagePermissionPending = false;
                downloadPendingPayments();
            }
        } else if (requestCode == 6) {
            // A grant calls requestContactsPermission again; its check now passes and the contact
            // picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                requestContactsPermission();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // apartmentId is saved even before a flat has loaded, while flat is saved only once
        // present, as a Serializable.
        outState.putLong("apartmentId", apartmentId);
        if (flat != null)
            outState.putSerializable("flat", flat);
        super.onSaveInstanceState(outState);
    }

    /**
     * Panel listing the flat's parking slots and the vehicles of its members. Both lists reload on
     * their own broadcast codes, and slot editing depends on flat-management permission.
     */
    public static class VehicleParkingFragment extends BaseFragment {
        /**
         * Members keyed by user id, rebuilt on each vehicle load so the adapter can match vehicles
         * to the flat's members.
         */
        LongSparseArray<ApartmentMemberDetail> memberDetails;
        /**
         * The activity cast to its callback interface; it stays null when the fragment is created
         * without an activity.
         */
        private ApartmentMembersView host;
        private ListView vehicleList;
        private View emptyView;
        private SocietyVehicleAdapter vehicleAdapter;
        private FlowLayout parkingLayout;
        private Button addParkingButton;
        private TextView parkingLabel;
        /**
         * residentMode comes from canManageFlats and controls slot editing. residentView comes
         * from the host's isResident argument and controls where the add-vehicle button leads.
         */
        private boolean residentMode, residentView;

        private void onCloseClick(View v) {
            host.hideLoading();
        }

        private void onAddVehicleClick(View v) {
            // With residentView set, the user's own vehicle screen opens without any request.
            if (residentView) {
                Intent intent = new Intent(getContext(), UserVehicleActivity.class);
                startActivity(intent);
            } else {
                host.showCurrentProgress();
                Call<List<Apartment>> getFlats =
                        getClientHolder().retrofit.create(ApartmentService.class).getCurrentUserApartments();
                new ApiCallback<List<Apartment>>(getFlats, getClientHolder(), null) {
                    @Override
                    public void onSuccess(@NonNull List<Apartment> apartments) {
                        // If this flat is among the user's own flats, the personal vehicle screen
                        // opens. Otherwise the society vehicle screen opens only with
                        // manage-vehicles permission, and without it an error is shown.
                        long flatId = host.getApartment().id;
                        for (Apartment apt : apartments) {
                            if (apt.id == flatId) {
                                host.dismiss();
                                Intent intent = new Intent(getContext(), UserVehicleActivity.class);
                                startActivity(intent);
                                return;
                            }
                        }
                        PermissionDetails pd = SessionHelper.getPermissions(getContext(),
                                host.getApartment().societyId);
                        if (pd.permissions.canManageVehicles()) {
                            Intent intent = new Intent(getContext(), SocietyVehicleActivity.class);
                            intent.putExtra("societyId", host.getApartment().societyId);
                            startActivity(intent);
                        } else
                            host.showError("You Don't have manage vehicle permissions");
                        // Progress is dismissed on every path after the society check; the
                        // matched-flat path dismisses before returning.
                        host.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, @NonNull String errorMessage) {
                        host.dismiss();
                        host.showError(errorMessage);
                    }
                };
            }
        }

        private void onVehicleItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The logged-in user's own vehicles open for editing in the personal screen. Others
            // open in the society screen only with manage-vehicles permission, and otherwise the
            // tap is ignored.
            SocietyVehicleInfo info = vehicleAdapter.getItem(position);
            User loggedUser = SessionHelper.loadUser(getContext());
            if (info.user.id == loggedUser.id) {
                Intent intent = new Intent(getContext(), UserVehicleActivity.class);
                intent.putExtra("vehicleId", info.vehicleDetail.vehicle.id);
                intent.putExtra("vehicle", info.vehicleDetail.vehicle);
                startActivity(intent);
            } else {
                PermissionDetails pd = SessionHelper.getPermissions(getContext(),
                        host.getApartment().societyId);
                if (pd.permissions.canManageVehicles()) {
                    Intent intent = new Intent(getContext(), SocietyVehicleActivity.class);
                    intent.putExtra("societyId", info.vehicleDetail.societyEntry.societyId);
                    intent.putExtra("vehicleEntryId", info.vehicleDetail.societyEntry.id);
                    intent.putExtra("details", info.vehicleDetail);
                    intent.putExtra("member", info.user);
                    startActivity(intent);
                }
            }
        }

        private void onParkingClick(View v) {
            // Opens the society parking screen to add a slot for this flat, passing its id and
            // short name.
            Apartment apartment = host.getApartment();
            Intent intent = new Intent(this.getContext(), SocietyParkingActivity.class);
            intent.putExtra("societyId", apartment.societyId);
            intent.putExtra("flatId", apartment.id);
            intent.putExtra("flatNo", apartment.shortName);
            startActivity(intent);
        }

        private void deleteParkingSlot(ParkingSlot slot) {
            // Parking slots are deleted through the society URL, not the flat's.
            String url = "rest/societies/" + host.getApartment().societyId + "/parking/" + slot.id;
            host.showCurrentProgress();
            new ApiTask(url, getClientHolder(), null) {
                @Override
                protected void onSuccess() {
                    // A null context means the fragment is detached, so the local database and
                    // broadcast steps are skipped.
                    if (getContext() == null)
                        return;
                    // A ParkingSlot change record stamped with the current time in milliseconds is
                    // applied to the local database.
                    SocietyDataChanged dataChanged = new SocietyDataChanged();
                    dataChanged.societyId = host.getApartment().societyId;
                    dataChanged.changeType = SocietyDataChangeType.ParkingSlot;
                    dataChanged.changeTag = (new java.util.Date()).getTime();
                    getDbHelper().applyChange(dataChanged);
                    // Code 40 reloads this panel's slots and, in the host activity, the flat
                    // summary.
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 40);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    host.dismiss();
                }

                @Override
                protected void onError(int errorCode, @NonNull String errorMessage) {
                    if (host == null)
                        return;
                    host.dismiss();
                    host.showError(errorMessage);
                }
            };
        }

        static VehicleParkingFragment newInstance(boolean isResidentView) {
            // residentView travels in the arguments and onCreateView reads it back.
            VehicleParkingFragment fragment = new VehicleParkingFragment();
            Bundle args = new Bundle();
            args.putBoolean("residentView", isResidentView);
            fragment.setArguments(args);
            return fragment;
        }

        private void loadParkingSlots() {
            // The label and a hidden add button mark the reload until the slots arrive.
            parkingLabel.setText("Refreshing parking details...");
            addParkingButton.setVisibility(View.GONE);
            // In resident mode all but the last child of the layout are removed. For example, 4
            // children run the loop for indexes 4, 3 and 2, removing three views at index 0 and
            // keeping one; with 0 or 1 children nothing is removed.
            if (residentMode) {
                int childCount = parkingLayout.getChildCount();
                for (int index = childCount; index > 1; --index)
                    parkingLayout.removeViewAt(0);
            } else {
                // Outside resident mode every child is removed.
                parkingLayout.removeAllViews();
            }
            Apartment apartment = host.getApartment();
            getDbHelper().getParkingTable().fetchSlotsForApartment(getClientHolder(), apartment.societyId,
                    apartment.id, new TaskCallback<List<ParkingSlot>>() {
                        @Override
                        protected void onSuccess(@NonNull List<ParkingSlot> result) {
                            // The label reports an empty list; the add button reappears only in
                            // resident mode.
                            if (result.isEmpty())
                                parkingLabel.setText(R.string.no_flat_parking);
                            else
                                parkingLabel.setText("Parking(s)");
                            if (residentMode)
                                addParkingButton.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            // Slot views are inserted from index 0 upward, so in resident mode
                            // they stay ahead of the child kept during clearing.
                            int index = 0;
                            for (ParkingSlot slot : result) {
                                View slotView = inflater.inflate(R.layout.inline_item_with_delete,
                                        parkingLayout, false);
                                TextView slotNo = slotView.findViewById(R.id.tagValue);
                                View removeParking = slotView.findViewById(R.id.removeTag);
                                slotNo.setText(slot.slotNo);
                                removeParking.setTag(slot);
                                slotView.setTag(slot);
                                // Only resident mode lets a slot be deleted or opened; otherwise
                                // its delete control is hidden and the slot is display-only.
                                if (residentMode) {
                                    removeParking.setOnClickListener(this::onDeleteClick);
                                    slotView.setOnClickListener(this::onParkingItemClick);
                                } else
                                    removeParking.setVisibility(View.GONE);
                                // Each slot is stored as the tag on both its view and its delete
                                // control, and the click handlers below read it back.
                                parkingLayout.addView(slotView, index++);
                            }
                        }

                        // Warnings are shown through the host; the label keeps its refreshing
                        // text.
                        @Override
                        protected void onWarn(int errorCode, @NonNull String errorMessage) {
                            host.showError(errorMessage);
                        }

                        private void onDeleteClick(View v) {
                            confirmRemoveParking((ParkingSlot) v.getTag());
                        }

                        private void onParkingItemClick(View v) {
                            ParkingSlot slot = (ParkingSlot) v.getTag();
                            Intent intent = new Intent(getContext(), SocietyParkingActivity.class);
                            intent.putExtra("societyId", slot.societyId);
                            intent.putExtra("parkingSlotId", slot.id);
                            startActivity(intent);
                        }
                    });
        }

        private void loadVehicles() {
            // Two requests run in sequence. Members come first so that user ids can be mapped to
            // member details, then the flat's vehicles, which the adapter joins with that map.
            host.showCurrentProgress();
            Call<List<ApartmentMemberDetail>> getMembers =
                    getClientHolder().retrofit.create(ApartmentService.class).getApartmentMembers(host.getApartment().id);
            new ApiCallback<List<ApartmentMemberDetail>>(getMembers, getClientHolder(), null) {
                @Override
                public void onSuccess(@NonNull List<ApartmentMemberDetail> apartmentMemberDetails) {
                    // A new map replaces the previous one on each load.
                    memberDetails = new LongSparseArray<>();
                    for (ApartmentMemberDetail memberDetail : apartmentMemberDetails) {
                        memberDetails.append(memberDetail.userInfo.id, memberDetail);
                    }
                    Apartment apartment = host.getApartment();
                    // The vehicle request starts only after the member map is complete.
                    Call<List<SocietyVehicleDetail>> getVehicles =
                            getClientHolder().retrofit.create(VehicleService.class).getApartmentVehicles(apartment.societyId,
                                    apartment.id);
                    host.showCurrentProgress();
                    new ApiCallback<List<SocietyVehicleDetail>>(getVehicles, getClientHolder(), null) {
                        @Override
                        public void onSuccess(@NonNull List<SocietyVehicleDetail> vehicleDetails) {
                            // The adapter builds one entry per vehicle from the vehicle details
                            // and the member map.
                            List<SocietyVehicleInfo> vehicleInfos =
                                    vehicleAdapter.buildApartmentVehicles(vehicleDetails, memberDetails, new LongSparseArray<>());
                            vehicleAdapter.setItems(vehicleInfos);
                            host.dismiss();
                            vehicleList.setEmptyView(emptyView);
                            vehicleAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(int errorCode, @NonNull String errorMessage) {
                            host.dismiss();
                            host.showError(errorMessage);
                        }
                    };
                    host.dismiss();
                }

                @Override
                public void onError(int errorCode, @NonNull String errorMessage) {
                    host.dismiss();
                    host.showError(errorMessage);
                }
            };
        }

        private void confirmRemoveParking(ParkingSlot slot) {
            DialogUtils.showMessageDialog(getContext(), "Remove " + slot.slotNo,
                    getString(R.string.are_you_sure), true, () -> deleteParkingSlot(slot));
        }

        @Override
        protected void onBroadcastReceived(@NonNull Intent intent, int action) {
            // Code 58 reloads vehicles and code 40 reloads slots. The host activity also refreshes
            // its summary on both codes.
            switch (action) {
                case 58:
                    loadVehicles();
                    break;
                case 40:
                    loadParkingSlots();
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View vehiclesView = inflater.inflate(R.layout.fragment_view_flat_vehicles, container, false);
            // The panel needs its activity as a host for every step below.
            host = (ApartmentMembersView) getActivity();
            // Without an activity, the layout is returned with nothing bound and nothing loaded.
            if (host == null)
                return vehiclesView;
            residentView = getArguments().getBoolean("residentView");
            vehiclesView.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            vehicleList = vehiclesView.findViewById(android.R.id.list);
            emptyView = vehiclesView.findViewById(android.R.id.empty);
            vehicleAdapter = new SocietyVehicleAdapter(getActivity());
            vehicleList.setAdapter(vehicleAdapter);
            parkingLayout = vehiclesView.findViewById(R.id.parkings);
            addParkingButton = vehiclesView.findViewById(android.R.id.button1);
            parkingLabel = vehiclesView.findViewById(android.R.id.text2);
            FloatingActionButton addVehicle = vehiclesView.findViewById(R.id.fabAdd);
            addVehicle.setOnClickListener(this::onAddVehicleClick);
            vehicleList.setOnItemClickListener(this::onVehicleItemClick);
            parkingLabel.setText("Refreshing parking details...");
            PermissionDetails pd = SessionHelper.getPermissions(getContext(), host.getApartment().societyId);
            // residentMode must be set before loadParkingSlots, which reads it to decide what to
            // clear and what to wire.
            residentMode = pd.permissions.canManageFlats();
            loadParkingSlots();
            if (residentMode)
                addParkingButton.setOnClickListener(this::onParkingClick);
            // Slots and vehicles load in parallel, each with its own progress handling.
            loadVehicles();
            return vehiclesView;
        }
    }

    /**
     * Panel listing the flat's documents. Adding a document or tapping one opens the document
     * screen with the flat and society ids, and code 73 reloads the list.
     */
    public static class DocumentsFragment extends BaseFragment {
        private ApartmentMembersView host;
        private ListView documentList;
        private View emptyView;
        private DocumentListAdapter documentAdapter;

        private void onCloseClick(View v) {
            host.hideLoading();
        }

        private void onAddDocumentClick(View v) {
            Intent intent = new Intent(getContext(), ApartmentDocumentActivity.class);
            intent.putExtra("apartmentId", host.getApartment().id);
            intent.putExtra("societyId", host.getApartment().societyId);
            startActivity(intent);
        }

        private void onDocumentClick(AdapterView<?> parent, View view, int position, long id) {
            ApartmentDocumentItem item = documentAdapter.getItem(position);
            Intent intent = new Intent(getContext(), ApartmentDocumentActivity.class);
            intent.putExtra("documentId", item.document.id);
            intent.putExtra("apartmentId", host.getApartment().id);
            intent.putExtra("societyId", host.getApartment().societyId);
            startActivity(intent);
        }

        static DocumentsFragment newInstance() {
            DocumentsFragment fragment = new DocumentsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        private void loadDocuments() {
            // With no flat loaded, no request is made.
            if (host.getApartment() == null)
                return;
            // The progress is dismissed in both outcomes of the request.
            host.showCurrentProgress();
            Call<List<ApartmentDocument>> getDocuments =
                    getClientHolder().retrofit.create(ApartmentService.class).getApartmentDocuments(host.getApartment().id, 0);
            new ApiCallback<List<ApartmentDocument>>(getDocuments, getClientHolder(), null) {
                @Override
                public void onSuccess(@NonNull List<ApartmentDocument> apartmentDocuments) {
                    documentAdapter.setDocuments(apartmentDocuments);
                    documentList.setEmptyView(emptyView);
                    documentAdapter.notifyDataSetChanged();
                    host.dismiss();
                }

                @Override
                public void onError(int errorCode, @NonNull String errorMessage) {
                    host.dismiss();
                    host.showError(errorMessage);
                }
            };
        }

        @Override
        protected void onBroadcastReceived(@NonNull Intent intent, int action) {
            // Code 73 reloads the list on the UI thread; the host activity refreshes its summary
            // on the same code.
            if (action == 73) {
                getActivity().runOnUiThread(this::loadDocuments);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_view_flat_docs, container, false);
            // Without an activity the layout is returned unbound and loadDocuments is never
            // called.
            host = (ApartmentMembersView) getActivity();
            if (host == null)
                return view;
            documentList = view.findViewById(android.R.id.list);
            emptyView = view.findViewById(android.R.id.empty);
            documentAdapter = new DocumentListAdapter(getActivity());
            documentList.setAdapter(documentAdapter);
            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            FloatingActionButton addDocument = view.findViewById(R.id.fabAdd);
            addDocument.setOnClickListener(this::onAddDocumentClick);
            documentList.setOnItemClickListener(this::onDocumentClick);
            loadDocuments();
            return view;
        }
    }

    /**
     * Panel listing the staff assigned to the flat. Adding staff goes through a staff picker,
     * tapping an entry opens its flat staff form, and codes 27 and 28 reload the list.
     */
    public static class StaffsFragment extends BaseFragment {
        private ApartmentMembersView host;
        private ListView staffList;
        private View emptyView;
        private StaffListAdapter staffAdapter;
        /**
         * Kept in the same order as the staff list given to the adapter, so a tapped position maps
         * to its flat staff entry.
         */
        private List<ApartmentStaffDetails> staffDetails;

        private void loadStaffs() {
            // Unlike the other panels, this load shows no progress.
            Call<List<ApartmentStaffDetails>> getDetails =
                    getClientHolder().retrofit.create(StaffApi.class).getApartmentStaff(host.getApartment().id);
            new ApiCallback<List<ApartmentStaffDetails>>(getDetails, getClientHolder(), null) {
                @Override
                public void onSuccess(@NonNull List<ApartmentStaffDetails> apartmentStaffDetails) {
                    // The flat staff entries are kept, and only their society staff members go to
                    // the adapter.
                    staffDetails = apartmentStaffDetails;
                    List<SocietyStaff> staffList = new ArrayList<>();
                    for (ApartmentStaffDetails detail : apartmentStaffDetails) {
                        staffList.add(detail.societyStaff);
                    }
                    // The empty view is attached after data arrives, before the adapter is told of
                    // the change.
                    StaffsFragment.this.staffList.setEmptyView(emptyView);
                    staffAdapter.updateStaff(staffList);
                    staffAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int errorCode, @NonNull String errorMessage) {
                    host.showError(errorMessage);
                }
            };
        }

        private void onCloseClick(View v) {
            host.hideLoading();
        }

        private void onAddStaffClick(View v) {
            // Choosing an existing staff member opens the flat staff form for that person and this
            // flat.
            SocietyStaffPicker staffPicker = SocietyStaffPicker.newInstance(host.getApartment().societyId, true);
            staffPicker.setListener(new SocietyStaffPicker.StaffPickerListener() {
                @Override
                public void onStaffSelected(SocietyStaff staff) {
                    Apartment apartment = host.getApartment();
                    Intent intent = new Intent(getContext(), FlatStaffActivity.class);
                    intent.putExtra("flatId", apartment.id);
                    intent.putExtra("societyId", apartment.societyId);
                    intent.putExtra("flatNo", apartment.shortName);
                    intent.putExtra("staff", staff);
                    startActivity(intent);
                }

                @Override
                public void onAddNewSelected() {
                    Apartment apartment = host.getApartment();
                    Intent intent = new Intent(getActivity(), StaffActivity.class);
                    intent.putExtra("societyId", apartment.societyId);
                    intent.putExtra("mgmtOnly", false);
                    intent.putExtra("addBasic", true);
                    // Adding new staff opens the staff screen for a basic entry with request code
                    // 37.
                    startActivityForResult(intent, 37);
                }
            });
            staffPicker.show(getActivity().getSupportFragmentManager(), "addStaff");
        }

        private void onStaffItemClick(AdapterView<?> parent, View view, int position, long id) {
            ApartmentStaffDetails entry = staffDetails.get(position);
            Apartment apartment = host.getApartment();
            Intent intent = new Intent(getContext(), FlatStaffActivity.class);
            intent.putExtra("flatId", apartment.id);
            intent.putExtra("societyId", apartment.societyId);
            intent.putExtra("flatNo", apartment.shortName);
            intent.putExtra("entryId", entry.apartmentStaff.id);
            intent.putExtra("staff", entry.societyStaff);
            startActivity(intent);
        }

        static StaffsFragment newInstance() {
            StaffsFragment fragment = new StaffsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(@NonNull Intent intent, int action) {
            switch (action) {
                case 27:
                case 28:
                    getActivity().runOnUiThread(this::loadStaffs);
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_view_flat_staffs, container, false);
            host = (ApartmentMembersView) getActivity();
            // Without an activity or a loaded flat nothing is bound, because the adapter needs the
            // flat's society id.
            if (host == null || host.getApartment() == null)
                return view;
            staffList = view.findViewById(android.R.id.list);
            emptyView = view.findViewById(android.R.id.empty);
            staffAdapter = new StaffListAdapter(getActivity(), host.getApartment().societyId, new StaffListAdapter.StaffActionListener() {
                // Only calls are passed to the host. User calls, image taps and email requests do
                // nothing in this panel.
                @Override
                public void onCallRequested(String phone) {
                    host.onCallRequested(phone);
                }

                @Override
                public void onCallUserRequested(User user) {
                }

                @Override
                public void onStaffImageClick(SocietyStaff staff) {
                }

                @Override
                public void onEmailRequested(String email) {
                }
            });
            staffList.setAdapter(staffAdapter);
            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            FloatingActionButton addStaff = view.findViewById(R.id.fabAdd);
            addStaff.setOnClickListener(this::onAddStaffClick);
            staffList.setOnItemClickListener(this::onStaffItemClick);
            loadStaffs();
            return view;
        }
    }

    /**
     * Panel listing the flat's members with multi-select. Selected members can be removed or
     * emailed, tapping one opens its member form, and code 72 reloads the list.
     */
    public static class MembersFragment extends BaseFragment {
        private ApartmentMembersView host;
        private ListView memberList;
        private View emptyView;
        /**
         * Read from the arguments. It decides whether members who hide their contact are still
         * emailed and is passed to the adapter.
         */
        private boolean isAdmin;
        private MemberListAdapter memberAdapter;

        private void confirmRemoveMembers() {
            // mode.finish() runs right after this returns and clears the list's checks, so the
            // checked positions and the count are captured before the dialog waits for
            // confirmation.
            final SparseBooleanArray positions = memberList.getCheckedItemPositions().clone();
            final int count = memberAdapter.getCount();
            DialogUtils.showMessageDialog(getContext(), "Remove members",
                    getString(R.string.are_you_sure), true,
                    () -> removeMembers(count, positions));
        }

        private void emailSelectedMembers() {
            if (getContext() == null)
                return;
            // Clones the checked positions and walks every row index, so positions that were never
            // checked read as false.
            SparseBooleanArray positions = memberList.getCheckedItemPositions().clone();
            int count = memberAdapter.getCount();
            List<String> addresses = new ArrayList<>();
            for (int index = 0; index < count; ++index) {
                if (positions.get(index)) {
                    ApartmentMemberDetail detail = memberAdapter.getItem(index);
                    User user = detail.userInfo;
                    // An address is included when it is non-empty and the member does not hide
                    // contacts, or when the viewer is an admin. Entries take the form Name<email>.
                    if (!user.hideContact || isAdmin) {
                        if (user.email != null && !user.email.isEmpty())
                            addresses.add(detail.userInfo.name + "<" + detail.userInfo.email + ">");
                    }
                }
            }
            if (!addresses.isEmpty())
                ContactActions.emailAll(getContext(), addresses);
            else
                Toast.makeText(getContext(), "Selected member doesn't have email.", Toast.LENGTH_SHORT).show();
        }

        private void removeMembers(int count, SparseBooleanArray positions) {
            // Collects the ids of every checked member and notes whether the logged-in user is
            // among them.
            List<Long> memberIds = new ArrayList<>();
            long loggedUserId = SessionHelper.loadUser(getContext()).id;
            boolean removingSelf = false;
            for (int index = 0; index < count; ++index) {
                if (positions.get(index)) {
                    memberIds.add(memberAdapter.getItem(index).userInfo.id);
                    if (memberAdapter.getItem(index).userInfo.id == loggedUserId)
                        removingSelf = true;
                }
            }
            // One delete request per member runs in parallel, and this counter goes down on each
            // success. For example, three selections start at 3 and the third success brings it to
            // 0.
            final AtomicInteger remaining = new AtomicInteger();
            remaining.set(memberIds.size());
            host.showCurrentProgress();
            for (Long memberId : memberIds) {
                String url = "rest/apartments/" + host.getApartment().id + "/members/" + memberId;
                // A final copy is needed so the anonymous task can read the flag.
                final boolean removeSelf = removingSelf;
                new ApiTask(url, getClientHolder(), null) {
                    @Override
                    protected void onSuccess() {
                        // Only the last success reloads the summary and the list, evicts the
                        // society's member and apartment caches, and finishes the screen if the
                        // user removed themself.
                        if (remaining.decrementAndGet() <= 0) {
                            host.refresh();
                            loadMembers();
                            getDbHelper().getMemberTable().removeFromCache(host.getApartment().societyId);
                            getDbHelper().getApartmentTable().evictApartments(host.getApartment().societyId);
                            host.dismiss();
                            if (removeSelf)
                                host.showRetry();
                        }
                    }

                    @Override
                    protected void onError(int errorCode, @NonNull String errorMessage) {
                        host.dismiss();
                        host.showError(errorMessage);
                    }
                };
            }
        }

        private void onCloseClick(View v) {
            host.hideLoading();
        }

        private void onInviteClick(View v) {
            // The invite dialog receives the adapter's current members as its currentMembers list.
            host.showMembers(memberAdapter.getMembers());
        }

        /**
         * Opens the member form to edit the tapped member, passing its row position as editIndex
         * along with the full current list.
         */
        private void onMemberItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getContext(), ApartmentMemberActivity.class);
            Apartment apartment = host.getApartment();
            intent.putExtra("apartmentId", apartment.id);
            intent.putExtra("currentMembers", new ArrayList<>(memberAdapter.getMembers()));
            intent.putExtra("memberInfo", memberAdapter.getItem(position));
            intent.putExtra("editIndex", position);
            intent.putExtra("societyId", apartment.societyId);
            startActivity(intent);
        }

        static MembersFragment newInstance(boolean isAdmin) {
            // The admin flag travels in the arguments.
            MembersFragment fragment = new MembersFragment();
            Bundle args = new Bundle();
            args.putBoolean("isAdmin", isAdmin);
            fragment.setArguments(args);
            return fragment;
        }

        private void loadMembers() {
            // With no flat loaded, no request is made.
            if (host.getApartment() == null)
                return;
            host.showCurrentProgress();
            Call<List<ApartmentMemberDetail>> getMembers =
                    getClientHolder().retrofit.create(ApartmentService.class).getApartmentMembers(host.getApartment().id);
            new ApiCallback<List<ApartmentMemberDetail>>(getMembers, getClientHolder(), null) {
                @Override
                public void onSuccess(@NonNull List<ApartmentMemberDetail> apartmentMemberDetails) {
                    // Sorts the list in place before it goes to the adapter; members of the same
                    // type are compared by name, ignoring case.
                    Collections.sort(apartmentMemberDetails, (detail1, detail2) -> {
                        ApartmentMemberType type1 = detail1.memberInfo.memberType;
                        ApartmentMemberType type2 = detail2.memberInfo.memberType;
                        if (type1 == type2)
                            return detail1.userInfo.name.compareToIgnoreCase(detail2.userInfo.name);
                        if (type1 == ApartmentMemberType.Owner)
                            return -1;
                        if (type1 == ApartmentMemberType.Manager && type2 == ApartmentMemberType.Tenant)
                            return -1;
                        if (type1 == ApartmentMemberType.Tenant && type2 == ApartmentMemberType.Manager)
                            return 1;
                        return 0;
                    });
                    memberAdapter.setMembers(apartmentMemberDetails);
                    memberAdapter.notifyDataSetChanged();
                    memberList.setEmptyView(emptyView);
                    host.dismiss();
                }

                @Override
                public void onError(int errorCode, @NonNull String errorMessage) {
                    host.dismiss();
                    host.showError(errorMessage);
                }
            };
        }

        @Override
        protected void onBroadcastReceived(@NonNull Intent intent, int action) {
            // Code 72 reloads the list only while the fragment is attached and bound to its host.
            if (action == 72 && getActivity() != null && host != null) {
                getActivity().runOnUiThread(this::loadMembers);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_view_flat_members, container, false);
            host = (ApartmentMembersView) getActivity();
            if (host == null)
                return view;
            isAdmin = getArguments().getBoolean("isAdmin", false);
            memberList = view.findViewById(android.R.id.list);
            // Modal multiple choice starts an action mode when a row is long-pressed and items are
            // checked.
            memberList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            emptyView = view.findViewById(android.R.id.empty);
            FloatingActionButton addMember = view.findViewById(R.id.fabAdd);
            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            addMember.setOnClickListener(this::onInviteClick);
            memberList.setMultiChoiceModeListener(new MultiChoiceCounterListener() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_flat_members, menu);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.action_delete)
                        confirmRemoveMembers();
                    else if (id == R.id.action_email)
                        emailSelectedMembers();
                    else
                        return false;
                    // The action mode ends after either action, which also clears the checked
                    // rows.
                    mode.finish();
                    return true;
                }
            });
            // The adapter receives the host and the admin flag.
            memberAdapter = new MemberListAdapter(getActivity(), host, isAdmin);
            memberList.setAdapter(memberAdapter);
            memberList.setOnItemClickListener(this::onMemberItemClick);
            loadMembers();
            return view;
        }
    }

    /**
     * Editable flat details. Each edit changes the host's flat in place and saves it through
     * host.saveFlat.
     */
    public static class DetailsFragment extends BaseFragment implements View.OnClickListener {
        /**
         * The host's flat object itself, not a copy. It is read again from the host on each code
         * 71 broadcast, because saveFlat replaces the host's object.
         */
        private Apartment flat;
        private ApartmentMembersView host;
        private TextView flatNoView;
        private TextView unitTypeView;
        private TextView blockView;
        private TextView floorView;
        private TextView areaLabel;
        private TextView areaView;
        private TextView statusView;
        private TextView extensionView;
        /**
         * Shows whether bill reminders are on; it is checked when noBillReminder is false.
         */
        private SwitchCompat billReminderSwitch;
        private SwitchCompat tenantBillSwitch;

        private void onUnitTypeSelected(DialogInterface d, int w) {
            // The dialog's item index is stored as the unit type, so the item order in onClick
            // must match updateUnitTypeLabel, 0 for flat through 5 for bed.
            flat.unitType = (short) w;
            updateUnitTypeLabel();
            host.saveFlat();
        }

        private void onStatusSelected(DialogInterface d, int w) {
            // Index 0 switches back to automatic status and keeps the current allocationStatus;
            // indexes 1 to 3 set a manual status with the chosen value.
            switch (w) {
                case 0:
                    flat.manualStatus = false;
                    break;
                case 1:
                    flat.manualStatus = true;
                    flat.allocationStatus = ApartmentAllocationStatus.Vacant;
                    break;
                case 2:
                    flat.manualStatus = true;
                    flat.allocationStatus = ApartmentAllocationStatus.SelfOccupied;
                    break;
                case 3:
                    flat.manualStatus = true;
                    flat.allocationStatus = ApartmentAllocationStatus.Rented;
                    break;
                default:
                    break;
            }
            updateStatusLabel();
            host.saveFlat();
        }

        private void onCloseClick(View v) {
            host.hideLoading();
        }

        public static DetailsFragment newInstance() {
            DetailsFragment fragment = new DetailsFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        private void bindFlatDetails() {
            // Fills every field from the current flat; it runs on creation and again on each code
            // 71 broadcast.
            flatNoView.setText(flat.flatNo);
            updateUnitTypeLabel();
            // A building id above zero is looked up through the cached building table. If it is
            // not found, the block view keeps its previous text.
            if (flat.buildingId > 0) {
                getDbHelper().getBuildingTable().loadBuildings(getClientHolder(), flat.societyId, false, new TaskCallback<LongSparseArray<SocietyBuilding>>() {
                    @Override
                    protected void onSuccess(@NonNull LongSparseArray<SocietyBuilding> result) {
                        SocietyBuilding building = result.get(flat.buildingId);
                        if (building != null)
                            blockView.setText(DialogUtils.buildingLabel(building));
                    }
                });
            } else
                blockView.setText(R.string.no_value_set);
            updateFloorLabel();
            // An area of zero or below shows the no-value text; otherwise it is formatted for the
            // default locale.
            if (flat.area > 0) {
                areaView.setText(NumberFormat.getInstance().format(flat.area));
            } else
                areaView.setText(R.string.no_value_set);
            updateStatusLabel();
            // A null or empty extension shows the no-value text.
            if (flat.extension != null && !flat.extension.isEmpty())
                extensionView.setText(flat.extension);
            else
                extensionView.setText(R.string.no_value_set);

            // The switches show the inverse of the stored flags: noBillReminder false and
            // hideTenantBill false both show as checked.
            billReminderSwitch.setChecked(!flat.noBillReminder);
            tenantBillSwitch.setChecked(!flat.hideTenantBill);
        }

        private void updateFloorLabel() {
            // Floor 0 and floor -1 have their own labels; any other number is formatted for the
            // default locale, for example 12.
            if (flat.floorNo == 0)
                floorView.setText(R.string.ground_floor);
            else if (flat.floorNo == -1)
                floorView.setText(R.string.basement);
            else
                floorView.setText(NumberFormat.getInstance().format(flat.floorNo));
        }

        private void updateStatusLabel() {
            String statusStr = DialogUtils.allocationStatusLabel(getContext(), flat.allocationStatus);
            // The status label is followed by whether it was set manually or automatically.
            if (flat.manualStatus)
                statusStr += "(Manual)";
            else
                statusStr += "(Auto)";
            statusView.setText(statusStr);
        }

        private void updateUnitTypeLabel() {
            // Values outside 0 to 5 leave the label unchanged.
            switch (flat.unitType) {
                case 0:
                    unitTypeView.setText(R.string.flat);
                    break;
                case 1:
                    unitTypeView.setText(R.string.shop);
                    break;
                case 2:
                    unitTypeView.setText(R.string.row_house);
                    break;
                case 3:
                    unitTypeView.setText(R.string.house);
                    break;
                case 4:
                    unitTypeView.setText(R.string.room);
                    break;
                case 5:
                    unitTypeView.setText(R.string.bed);
                    break;
            }
        }

        @Override
        protected void onBroadcastReceived(@NonNull Intent intent, int action) {
            // Code 71 follows each saveFlat success. The flat is taken again from the host and
            // every field is redrawn.
            if (action == 71 && getActivity() != null && host != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flat = host.getApartment();
                        bindFlatDetails();
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_view_flat_details, container, false);
            host = (ApartmentMembersView) getActivity();
            // Without an activity or a context, nothing is bound.
            if (host == null || getContext() == null)
                return view;
            flatNoView = view.findViewById(R.id.flatNo);
            unitTypeView = view.findViewById(R.id.label2);
            blockView = view.findViewById(R.id.selectBlock);
            floorView = view.findViewById(R.id.floor_no);
            areaLabel = view.findViewById(R.id.areaLabel);
            areaView = view.findViewById(R.id.flat_area);
            statusView = view.findViewById(R.id.status);
            extensionView = view.findViewById(R.id.extension);
            billReminderSwitch = view.findViewById(android.R.id.checkbox);
            tenantBillSwitch = view.findViewById(R.id.switch1);
            // The flat is read here and used unchecked below, so a null flat from the host would
            // fail at bindFlatDetails.
            flat = host.getApartment();
            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            bindFlatDetails();
            PermissionDetails pd = SessionHelper.getPermissions(getContext(), flat.societyId);
            // Only users who can manage flats get accent-colored, clickable fields; others see
            // read-only text.
            if (pd.permissions.canManageFlats()) {
                int accent = ContextCompat.getColor(getContext(), R.color.colorAccent);
                flatNoView.setTextColor(accent);
                unitTypeView.setTextColor(accent);
                blockView.setTextColor(accent);
                floorView.setTextColor(accent);
                areaView.setTextColor(accent);
                statusView.setTextColor(accent);
                extensionView.setTextColor(accent);
                flatNoView.setOnClickListener(this);
                unitTypeView.setOnClickListener(this);
                blockView.setOnClickListener(this);
                floorView.setOnClickListener(this);
                areaView.setOnClickListener(this);
                statusView.setOnClickListener(this);
                extensionView.setOnClickListener(this);
            }
            // Only the area unit from the society settings is used, added in brackets to the area
            // label.
            SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
            Call<SocietySettings> getSettings = api.getSettings(flat.societyId, flat.societyId);
            new ApiCallback<SocietySettings>(getSettings, getClientHolder(), null) {
                @Override
                public void onSuccess(@NonNull SocietySettings settings) {
                    areaLabel.setText(getString(R.string.flat_area) + "(" + settings.areaUnit + ")");
                }
            };
            if (pd.permissions.canManageBills()) {
                // The listeners are attached 1000 ms after the view is created, so until then a
                // toggle changes only the switch. Each later change writes the inverted flag onto
                // host.getApartment() and saves the flat.
                final Runnable enableBillCheckBox = new Runnable() {
                    @Override
                    public void run() {
                        billReminderSwitch.setOnCheckedChangeListener(this::onBillReminderChanged);
                        tenantBillSwitch.setOnCheckedChangeListener(this::onTenantBillChanged);
                    }

                    private void onBillReminderChanged(CompoundButton buttonView, boolean isEnabled) {
                        host.getApartment().noBillReminder = !isEnabled;
                        host.saveFlat();
                    }

                    private void onTenantBillChanged(CompoundButton buttonView, boolean isEnabled) {
                        host.getApartment().hideTenantBill = !isEnabled;
                        host.saveFlat();
                    }
                };
                (new Handler()).postDelayed(enableBillCheckBox, 1000);
            } else {
                // Without bill management the switches are disabled and never get listeners.
                billReminderSwitch.setEnabled(false);
                tenantBillSwitch.setEnabled(false);
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            // The flat number field and the unit type, block, floor, area, status and extension
            // fields share this handler, told apart by view id.
            if (id == R.id.flatNo) {
                DialogUtils.showOptionalTextInputDialog(getContext(),
                        "Change Flat Number",
                        "", 1, flat.flatNo, new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String text) {
                                // An empty flat number is rejected with an error and nothing is
                                // saved.
                                if (text.isEmpty())
                                    host.showError("Invalid Flat No");
                                else {
                                    flat.flatNo = text;
                                    host.saveFlat();
                                }
                            }

                            @Override
                            public void onTextCancelled() {
                            }
                        });
            } else if (id == R.id.label2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                // The item order must match the unit type codes read by updateUnitTypeLabel.
                builder.setItems(new String[]{
                        getString(R.string.flat),
                        getString(R.string.shop),
                        getString(R.string.row_house),
                        getString(R.string.house),
                        getString(R.string.room),
                        getString(R.string.bed)
                }, (d, w) -> onUnitTypeSelected(d, w));
                builder.create().show();
            } else if (id == R.id.selectBlock) {
                // The chosen block updates the flat's building id and saves it.
                BlockPickerDialog blockPicker = BlockPickerDialog.newInstance(flat.societyId, false, true);
                blockPicker.setListener(new BlockPickerDialog.BlockPickerListener() {
                    @Override
                    public void onError(String errorMessage) {
                        host.showError(errorMessage);
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onBlockSelected(SocietyBuilding building, String blockNameWithGroup) {
                        // A null building clears the block, stored as buildingId 0.
                        if (building == null) {
                            flat.buildingId = 0;
                            host.saveFlat();
                            blockView.setText(R.string.no_value_set);
                        } else {
                            blockView.setText(blockNameWithGroup);
                            flat.buildingId = building.id;
                            host.saveFlat();
                        }
                    }
                });
                blockPicker.show(getActivity().getSupportFragmentManager(), "blockPicker");
            } else if (id == R.id.floor_no) {
                DialogUtils.showOptionalTextInputDialog(getContext(),
                        "Change Floor",
                        "", 2, flat.floorNo + "", new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String text) {
                                // Blank or unparseable text becomes floor 0, the ground floor;
                                // entering -1 shows the basement label.
                                if (text.isEmpty())
                                    flat.floorNo = 0;
                                else {
                                    try {
                                        // intValue drops any fraction, so 3.5 becomes floor 3.
                                        flat.floorNo = NumberFormat.getInstance().parse(text).intValue();
                                    } catch (ParseException e) {
                                        flat.floorNo = 0;
                                    }
                                }
                                updateFloorLabel();
                                host.saveFlat();
                            }

                            @Override
                            public void onTextCancelled() {
                            }
                        });
            } else if (id == R.id.flat_area) {
                DialogUtils.showOptionalTextInputDialog(getContext(),
                        "Change Flat Area",
                        "", 2, flat.area + "", new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String text) {
                                // Blank text sets the area to 0. Unparseable text leaves the old
                                // area, while the view shows the typed text itself rather than a
                                // reformatted number.
                                if (text.isEmpty())
                                    flat.area = 0;
                                else {
                                    try {
                                        flat.area = NumberFormat.getInstance().parse(text).floatValue();
                                    } catch (Exception e) {
                                        /*Ignore*/
                                    }
                                }
                                // The flat is saved in every case, including when parsing failed.
                                areaView.setText(text.isEmpty() ? getString(R.string.no_value_set) : text);
                                host.saveFlat();
                            }

                            @Override
                            public void onTextCancelled() {
                            }
                        });
            } else if (id == R.id.status) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                builder.setItems(new String[]{
                        getString(R.string.automatically_managed),
                        getString(R.string.apartment_status_vacant),
                        getString(R.string.apartment_status_self_occupied),
                        getString(R.string.apartment_status_rented),
                }, (d, w) -> onStatusSelected(d, w));
                builder.create().show();
            } else if (id == R.id.extension) {
                // The extension accepts any text, including an empty one.
                DialogUtils.showOptionalTextInputDialog(getContext(),
                        "Change Extension Number",
                        "", 1, flat.extension, new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String text) {
                                // The text is stored as typed, and an empty value shows the
                                // no-value text.
                                flat.extension = text;
                                extensionView.setText(text.isEmpty() ? getString(R.string.no_value_set) : text);
                                host.saveFlat();
                            }

                            @Override
                            public void onTextCancelled() {
                            }
                        });
            }
        }
    }
}
