/*
 * Shows one society facility with its bookable time slots for a Monday-to-Sunday week, and lets
 * members book slots and managers edit the facility. The activity keeps the shared state: the
 * loaded facility, the week's slot lists, the selected date and its day index. The day tabs,
 * swipes and date picker change that state, and loadSlots refetches a week from the facility API.
 * Nested panel fragments read the same facility object through FacilityActions.getFacility, change
 * its fields and call persistFacility, which can upload a cropped icon before saving. After a
 * save, delete, booking or cancellation a local broadcast tells the activity and the open panels
 * to refresh. On start, selectDayTab and setSelectedDate must run before bindFacility, because
 * slot binding and the tab listener read dayIndex and selectedDate.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.signature.ObjectKey;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.BillSettings;
import com.branenex.model.FacilitySlot;
import com.branenex.model.FileInfo;
import com.branenex.model.Ledger;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyFacility;
import com.branenex.model.SocietyFacilityBooking;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.User;
import com.branenex.model.WellKnownLedgerGroupIds;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.FilePicker;
import app.api.FacilityApi;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.SocietyApi;

import app.callback.TaskCallback;

import feedback.FeedbackDialog;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * The activity is the host that every panel fragment casts to FacilityActions, and the listener
 * for the slot adapter and the booking dialog. It owns the facility object those fragments edit. A
 * panel is shown by replacing the content of the fragment host view, and closed by removing it.
 * Only one panel is tracked at a time, in currentFragment.
 */
public class ViewFacilityActivity extends BaseActivity implements FacilitySlotAdapter2.FacilityActionListener, FacilityActions {
    private TextView nameView;
    private TextView descriptionView;
    private ImageView iconView;
    private TextView priceView;
    private TextView dateView;
    /**
     * Created in onCreate. Every API failure and validation message on this screen goes through
     * it, including text that the panels pass to setFilter.
     */
    private ErrorHandler errorToaster;

    /**
     * Shows the slots of one day. setSlots returns a list position to scroll to, and a negative
     * value means there is nothing to scroll to.
     */
    private FacilitySlotAdapter2 slotAdapter;
    private ListView slotList;
    private TabLayout slotTabs;

    /**
     * The session user's id, taken from the society permissions in onCreate. openBookingDialog
     * compares it with booking.userId to decide whether a non-manager may open a booking.
     */
    private long userId;
    private long societyId;
    private long facilityId;

    /**
     * Index of the selected weekday, where 0 is Monday and 6 is Sunday. It picks both the tab and
     * the entry of weekSlots that is shown.
     */
    private int dayIndex;
    /**
     * Start of the chosen day, with hour, minute and second set to zero. Its epoch milliseconds
     * are sent to listFacilitySlots and the server returns the week that contains it.
     */
    private Date selectedDate;
    private SocietyFacility facility;
    /**
     * Seven day lists indexed by dayIndex. The field first comes from facility.weekSlots, and
     * loadSlots replaces it with the server's answer for the selected week.
     */
    private List<List<FacilitySlot>> weekSlots;

    private FrameLayout fragmentHost;
    /**
     * Non-null while a panel is on screen. onBackPressed reads it to close the panel before
     * leaving the activity.
     */
    private BaseFragment currentFragment;
    private boolean canManage;
    /**
     * True from onCreate. resetAndReload clears it, so broadcast-driven reloads keep the current
     * scroll position, and nothing in this class sets it back to true.
     */
    private boolean scrollToSelection;
    /**
     * Holds the cropped icon image until a save succeeds. persistFacility uploads it when it is
     * set, and the save callback clears it so later saves do not upload it again.
     */
    private Uri pendingImageUri;

    // Reloads the slots when a booking has changed.
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Code 65 is what bookSlot and BookingDetailsFragment.cancelBooking broadcast after
        // success. The reload is posted to the UI thread because it touches views.
        if (code == 65) {
            getActivity().runOnUiThread(this::resetAndReload);
        }
    }

    // Opens the profile of the specified user.
    @Override
    public void openUserProfile(long userId) {
        Intent profile = new Intent(this, ViewSocietyMemberActivity.class);
        profile.putExtra("userId", userId);
        profile.putExtra("societyId", societyId);
        startActivity(profile);
    }

    // Handles the result of the image cropper used for a custom facility icon.
    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored here.
        if (requestCode != 203) {
            return;
        }
        // The result is read before resultCode is checked. On RESULT_OK its URI is stored, and
        // persistFacility then takes the upload path. For result code 204 with a non-null result,
        // the error message is shown instead.
        CropImageView.CropResult result = CropImage.getActivityResult(data);
        if (resultCode == Activity.RESULT_OK) {
            pendingImageUri = result.getUri();
            persistFacility();
        } else if (resultCode == 204 && result != null) {
            Exception error = result.getError();
            errorToaster.showError(error.getMessage());
        }
    }

    // Shows the list of all bookings made in a slot.
    @Override
    public void showBookings(List<SocietyFacilityBooking> bookings) {
        // The dialog reuses the same bookings list for the adapter and for the click handler, so a
        // row position maps straight back to a booking.
        FacilityBookingAdapter adapter = new FacilityBookingAdapter(this, this);
        View dialog = View.inflate(this, R.layout.dialog_list_view, null);
        ListView list = dialog.findViewById(android.R.id.list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        adapter.updateSlots(canManage, bookings);
        list.setAdapter(adapter);
        // The position is used as an index into bookings, so the adapter must keep the list's
        // order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            onBookingItemClick(bookings, parent, view, position, id);
        });
        builder.setTitle(R.string.bookings);
        builder.setView(dialog);
        builder.show();
    }

    // Asks the user for confirmation before deleting the facility.
    @Override
    public void confirmDelete() {
        // The final argument runs deleteFacility only after the user confirms the dialog.
        DialogUtils.showMessageDialog(this, "Delete Facility", "This will also delete all bookings information.\n\nThis action cannot be undone.\nAre you sure?", true, this::deleteFacility);
    }

    // Loads the facility together with its week slots.
    public void fetchFacility() {
        // Used on a fresh start and whenever onCreate has no saved facility or week slots to bind.
        // The response carries both the facility and its current week's slots.
        Call<SocietyFacility> call = initState().loadingDialog.createService(FacilityApi.class)
                .getFacility(societyId, facilityId);
        new ApiCallback<SocietyFacility>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
            }

            @Override
            public void onSuccess(SocietyFacility facility) {
                // Both fields are replaced before bindFacility runs, because bindFacility reads
                // weekSlots.get(dayIndex) to fill the slot list.
                ViewFacilityActivity.this.facility = facility;
                ViewFacilityActivity.this.weekSlots = facility.weekSlots;
                bindFacility();
            }
        };
    }

    // Saves the facility. A picked icon image is uploaded first and its file id
    // is passed along with the update.
    @Override
    public void persistFacility() {
        // Without a cropped image, saveFacility is called with image id 0.
        if (pendingImageUri == null) {
            saveFacility(0);
            return;
        }
        // The same service object handles both requests: createFileCache first returns a file id,
        // then uploadAttachment sends the image under that id. saveFacility receives the id only
        // after the upload succeeds.
        final FileCacheService fileService = initState().loadingDialog.createService(FileCacheService.class);
        Call<Long> call = fileService.createFileCache();
        new ApiCallback<Long>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
            }

            @Override
            public void onSuccess(Long fileId) {
                ContentResolver cr = getContentResolver();
                // The content resolver gives the MIME type for content URIs. For file URIs with no
                // type, the type is guessed from the path. Any other URI with no type stops the
                // save with an error, and nothing is sent.
                String mimeType = cr.getType(pendingImageUri);
                if (mimeType == null) {
                    String scheme = pendingImageUri.getScheme();
                    if (scheme != null && scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                        String path = pendingImageUri.getPath();
                        mimeType = DialogUtils.createMimeTypeResolver().resolveContentType(path);
                    } else {
                        errorToaster.showError("Cannot get the file type");
                        return;
                    }
                }
                // Exceptions from opening the stream are swallowed. The null check below then
                // reports the failure, so a missing stream never reaches the upload.
                InputStream input = null;
                try {
                    input = cr.openInputStream(pendingImageUri);
                } catch (Exception ignored) {
                }
                // A final copy lets both upload callbacks close the same stream.
                final InputStream imageStream = input;
                if (imageStream == null) {
                    errorToaster.showError("Failed to get image data.");
                    return;
                }
                // The part name depends only on the facility id, so facility 42 uploads as
                // "facility_42.jpeg" whatever the actual MIME type is.
                String name = "facility_" + facility.id + ".jpeg";
                MultipartBody.Part attachment = FileUtils.streamPart(name, imageStream, mimeType);
                Call<FileInfo> call = fileService.uploadAttachment(fileId, attachment);
                new ApiCallback<FileInfo>(call, ViewFacilityActivity.this.initState(), ViewFacilityActivity.this) {
                    @Override
                    public void onError(int code, String error) {
                        // The stream is closed on the error path as well as on success, and close
                        // failures are ignored.
                        try {
                            imageStream.close();
                        } catch (Exception ignored) {
                        }
                        errorToaster.showError(error);
                    }

                    @Override
                    public void onSuccess(FileInfo info) {
                        try {
                            imageStream.close();
                        } catch (IOException ignored) {
                        }
                        // The cache id from createFileCache becomes the imageId argument of
                        // updateFacility.
                        saveFacility(fileId);
                    }
                };
            }
        };
    }

    // Saves the currently loaded facility to the API.
    private void saveFacility(long imageId) {
        // The whole local facility object is sent as the body, together with imageId, which is 0
        // when no new icon was uploaded.
        Call<SocietyFacility> call = initState().loadingDialog.createService(FacilityApi.class)
                .updateFacility(societyId, facilityId, imageId, facility);
        facility.slotSize = null;
        new ApiCallback<SocietyFacility>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
            }

            @Override
            public void onSuccess(SocietyFacility facility) {
                // The server's copy replaces the local object. Panels that reread getFacility
                // after the code 75 broadcast below get this new instance.
                ViewFacilityActivity.this.facility = facility;
                pendingImageUri = null;
                // Code 75 with the facility id is the signal the panels listen for. deleteFacility
                // sends the same code.
                Intent intent = new Intent("action");
                intent.putExtra("code", 75);
                intent.putExtra("facilityId", facility.id);
                LocalBroadcastManager.getInstance(ViewFacilityActivity.this).sendBroadcast(intent);
                Toast.makeText(ViewFacilityActivity.this, "Details Saved Successfully", Toast.LENGTH_SHORT).show();
                // bindFacility first redraws the header with the current weekSlots, then loadSlots
                // fetches the week again so slot changes made by the save appear.
                bindFacility();
                loadSlots();
            }
        };
    }

    // Shows the given message as an error.
    @Override
    public void setFilter(String text) {
        // Despite its name, this is the channel panels use to show a message as an error. For
        // example, an empty name in the details panel arrives here as "Invalid Name".
        errorToaster.showError(text);
    }

    private void hideFragmentHost() {
        fragmentHost.setVisibility(View.GONE);
    }

    /**
     * Handler() takes the current thread's looper, so the hide is also routed through
     * runOnUiThread to make sure it runs on the UI thread.
     */
    private void hideFragmentHostOnUiThread() {
        getActivity().runOnUiThread(this::hideFragmentHost);
    }

    /**
     * The host is hidden 300 ms after the call, so the view stays visible while the close
     * transition plays.
     */
    private void hideFragmentHostDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(this::hideFragmentHostOnUiThread, 300L);
    }

    // Removes the fragment shown in the fragment host and hides the host afterwards.
    @Override
    public void closeFragment() {
        // Does nothing when no panel is open.
        if (currentFragment != null) {
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
            fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            // The delayed hide is scheduled to run once the removal has been committed.
            fmt.runOnCommit(this::hideFragmentHostDelayed);
            fmt.remove(currentFragment).commit();
            // Cleared at once, not when the transaction finishes, so a second back press right
            // away goes to super.onBackPressed.
            currentFragment = null;
        }
    }

    /**
     * Opened by the header clicks and by the Close button of the slots panel. The host is made
     * visible before the replace so the open transition shows, and replace drops any panel that
     * was already there.
     */
    @Override
    public void showDetailsFragment() {
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
        fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FacilityDetailsFragment.newInstance();
        fmt.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Opened from the non-bookable row of the details panel, in place of that panel.
     */
    @Override
    public void showSlotsFragment() {
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
        fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FacilitySlotsFragment.newInstance();
        fmt.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * The manage flag is read again from the session permissions rather than from canManage, and
     * it is passed to the fragment as an argument. The unused View parameter lets the method serve
     * as a click listener.
     */
    private void showPricingFragment(View v) {
        fragmentHost.setVisibility(View.VISIBLE);
        PermissionDetails perms = SessionHelper.getPermissions(this, societyId);
        FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
        fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FacilityPricingFragment.newInstance(perms.permissions.canManageFacilities());
        fmt.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Same steps as showPricingFragment, with the rules panel.
     */
    private void showRulesFragment(View v) {
        fragmentHost.setVisibility(View.VISIBLE);
        PermissionDetails perms = SessionHelper.getPermissions(this, societyId);
        FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
        fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FacilityRulesFragment.newInstance(perms.permissions.canManageFacilities());
        fmt.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Same steps as showPricingFragment, with the location panel.
     */
    private void showLocationFragment(View v) {
        fragmentHost.setVisibility(View.VISIBLE);
        PermissionDetails perms = SessionHelper.getPermissions(this, societyId);
        FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();
        fmt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FacilityLocationFragment.newInstance(perms.permissions.canManageFacilities());
        fmt.replace(R.id.fragmentHost, currentFragment).commit();
    }

    // Deletes the facility on the server.
    private void deleteFacility() {
        // ApiTask is given the facility's REST path built from the society and facility ids. Its
        // two overrides receive the outcome.
        String url = "rest/societies/" + societyId + "/facility/" + facilityId;
        new ApiTask(url, initState(), this) {

            @Override
            protected void onError(int code, String error) {
                errorToaster.showError(error);
            }

            @Override
            protected void onSuccess() {
                // The same code 75 as a save is broadcast, so listening screens can drop or
                // refresh the facility. The activity then closes itself.
                Intent intent = new Intent("action");
                intent.putExtra("code", 75);
                intent.putExtra("facilityId", facilityId);
                LocalBroadcastManager.getInstance(ViewFacilityActivity.this).sendBroadcast(intent);
                Toast.makeText(ViewFacilityActivity.this, "Facility Deleted", Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    /**
     * Runs when the date picker returns a date. selectDayTab and setSelectedDate both leave
     * dayIndex and selectedDate on the picked day, and setSelectedDate also updates the label.
     * loadSlots then fetches the week that contains that date.
     */
    private void onDatePicked(Date date) {
        selectDayTab(date);
        setSelectedDate(date);
        if (selectedDate != null) {
            loadSlots();
        } else {
            errorToaster.showError("Please enter date");
        }
    }

    private void onDateClicked(View v) {
        // The picker opens on the current selectedDate, and onDatePicked receives the choice.
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setDate(selectedDate);
        fragment.setDateListener(this::onDatePicked);
        fragment.show(getSupportFragmentManager(), "datePickerFacility");
    }

    private void onInfoClicked(View v) {
        showDetailsFragment();
    }

    // Creates a booking for the chosen time range and opens the bill when a payment is pending.
    @Override
    public void bookSlot(long apartmentId, Date startTime, Date endTime, String description) {
        // The booking is built on the client from the loaded facility, the chosen range and
        // apartment, and the session user. The server returns the saved booking, including whether
        // payment is pending.
        final SocietyFacilityBooking booking = new SocietyFacilityBooking();
        booking.facilityId = facility.id;
        booking.startTime = startTime;
        booking.endTime = endTime;
        booking.purpose = description;
        // The user is read from the session, and its id becomes booking.userId.
        User user = SessionHelper.loadUser(getActivity());
        booking.userId = user.id;
        booking.apartmentId = apartmentId;
        Call<SocietyFacilityBooking> call = initState().loadingDialog.createService(FacilityApi.class)
                .createFacilityBooking(societyId, facility.id, booking);
        new ApiCallback<SocietyFacilityBooking>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
                // For error code 10005 the slot list is also reloaded, in addition to showing the
                // message.
                if (code == 10005) {
                    loadSlots();
                }
            }

            @Override
            public void onSuccess(SocietyFacilityBooking savedBooking) {
                // Code 65 is the same code that onBroadcastReceived reacts to, which reloads the
                // slot list after the booking.
                Intent intent = new Intent("action");
                intent.putExtra("code", 65);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                // When the saved booking still awaits payment, the bill screen opens with its
                // payment, apartment and society ids.
                if (savedBooking.pending) {
                    Intent billIntent = new Intent(ViewFacilityActivity.this, SocietyBillActivity.class);
                    billIntent.putExtra("paymentId", savedBooking.paymentId);
                    billIntent.putExtra("apartmentId", savedBooking.apartmentId);
                    billIntent.putExtra("societyId", savedBooking.societyId);
                    startActivity(billIntent);
                }
            }
        };
    }

    // Loads the slots of the week containing the selected date.
    private void loadSlots() {
        // Slot binding reads facility.multiBooking, so the method returns until the facility is
        // loaded. A date change before then only updates the label.
        if (facility == null) {
            return;
        }
        // The server works out the week from selectedDate's milliseconds and returns one list per
        // day.
        Call<List<List<FacilitySlot>>> call = initState().loadingDialog.createService(FacilityApi.class)
                .listFacilitySlots(societyId, facilityId, selectedDate.getTime());
        new ApiCallback<List<List<FacilitySlot>>>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
            }

            @Override
            public void onSuccess(List<List<FacilitySlot>> slots) {
                weekSlots = slots;
                // The day shown is weekSlots.get(dayIndex). With scrollToSelection still true, for
                // example on the first load, the list jumps to the index that setSlots returns
                // whenever it is zero or more.
                int index = slotAdapter.setSlots(canManage, facility.multiBooking, weekSlots.get(dayIndex));
                if (scrollToSelection && index >= 0) {
                    slotList.setSelection(index);
                }
            }
        };
    }

    // Updates the header with the facility details and refreshes the slot list.
    private void bindFacility() {
        if (facility == null) {
            return;
        }
        nameView.setText(facility.name);
        descriptionView.setText(facility.description);
        // The price appears only when it is strictly positive. Null or 0 hides it, and 150.5 is
        // shown as "150.5" through toPlainString.
        if (facility.price != null && facility.price.compareTo(BigDecimal.ZERO) > 0) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(facility.price.toPlainString());
        } else {
            priceView.setVisibility(View.GONE);
        }
        // Types 2 to 8 map to built-in drawables and 0 to the generic facility drawable. Any other
        // value, such as 1 or 9, takes the default branch, even though default is written first.
        switch (facility.iconType) {
            default:
                // With no uploaded image id, a plain drawable is shown. Otherwise the image is
                // loaded from the facility image endpoint.
                if(facility.iconId <= 0) {
                    iconView.setImageResource(R.drawable.facilities);
                } else {
                    String url = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/facility/" + facilityId + "/image";
                    // ObjectKey(modifiedOn) is Glide's cache signature, so a cached image is
                    // reused until the facility's modification time changes.
                    RequestManagers.forActivity(this).load(url).signature(new ObjectKey(facility.modifiedOn)).into(iconView);
                }
                break;
            case 2:
                iconView.setImageResource(R.drawable.club_house);
                break;
            case 3:
                iconView.setImageResource(R.drawable.swimming);
                break;
            case 4:
                iconView.setImageResource(R.drawable.gym);
                break;
            case 5:
                iconView.setImageResource(R.drawable.meeting_room);
                break;
            case 6:
                iconView.setImageResource(R.drawable.theatre);
                break;
            case 7:
                iconView.setImageResource(R.drawable.select_flat);
                break;
            case 8:
                iconView.setImageResource(R.drawable.parking);
                break;
            case 0:
                iconView.setImageResource(R.drawable.facility);
                break;
        }
        // weekSlots must be non-null here. onCreate binds only when it is set, and the fetch
        // callback sets it before calling this method.
        int slot = slotAdapter.setSlots(canManage, facility.multiBooking, weekSlots.get(dayIndex));
        if (scrollToSelection && slot >= 0) {
            slotList.setSelection(slot);
        }
    }

    // Sets the selected date (at midnight) and updates the date label.
    private void setSelectedDate(Date date) {
        // The hour, minute and second fields are zeroed but milliseconds are left as they are. A
        // date at 14:35:12.250 becomes 00:00:00.250 on the same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        selectedDate = cal.getTime();
        // dayIndex follows the date. A Wednesday gives 2, so tab 2 and weekSlots.get(2) are used.
        dayIndex = dayIndexOf(cal.get(Calendar.DAY_OF_WEEK));
        DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        // The label formats the untruncated date. Both are the same day, so the text matches
        // selectedDate.
        dateView.setText(df.format(date));
    }

    // Maps a Calendar day of week to the tab index, the week starting on Monday.
    private int dayIndexOf(int dayOfWeek) {
        // Calendar.MONDAY has no case and falls to the default, 0, which makes the week run Monday
        // to Sunday. Sunday maps to 6.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return 0;
        }
    }

    // Selects the day tab for the given date.
    private void selectDayTab(Date date) {
        // The tab is selected before selectedDate is assigned. An onTabSelected call fired by
        // tab.select therefore still sees the previous selectedDate, but dayIndex is already the
        // new value.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        dayIndex = dayIndexOf(cal.get(Calendar.DAY_OF_WEEK));
        TabLayout.Tab tab = slotTabs.getTabAt(dayIndex);
        // select() notifies onTabSelected when the selected tab changes.
        tab.select();
        selectedDate = cal.getTime();
    }

    // Shows the booking details, only to managers or to the user who made the booking.
    static void openBookingDialog(BaseActivity activity, long societyId, boolean canManage, long userId, SocietyFacilityBooking booking) {
        // A non-manager can open only bookings whose userId matches their own. Taps on other rows
        // do nothing.
        if (!canManage && booking.userId != userId) {
            return;
        }
        DialogHostFragment fragment = BookingDetailsFragment.newInstance(societyId, booking);
        fragment.show(activity.getSupportFragmentManager(), "bookingDialog");
    }

    private void onBookingItemClick(List bookings, AdapterView parent, View view, int position, long id) {
        // The raw list is cast by position. This matches the list that showBookings gave to the
        // adapter.
        SocietyFacilityBooking booking = (SocietyFacilityBooking) bookings.get(position);
        openBookingDialog(this, societyId, canManage, userId, booking);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the facility is saved. On restore, onCreate takes weekSlots from
        // facility.weekSlots, which is the week as first fetched, not later reloads.
        if (facility != null) {
            outState.putSerializable("facility", facility);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public SocietyFacility getFacility() {
        return facility;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel, and leaves the activity only when none is shown.
        if (currentFragment != null) {
            closeFragment();
        } else {
            super.onBackPressed();
        }
    }

    private void resetAndReload() {
        // Broadcast refreshes keep the user's scroll position. From here on, slot reloads and
        // binds do not scroll to the selection.
        scrollToSelection = false;
        loadSlots();
    }

    // Opens the booking dialog for a free slot (or one with room for more bookings);
    // for a booked slot shows its booking(s) instead.
    private void onSlotItemClick(AdapterView parent, View view, int position, long id) {
        // Uses the adapter's item at the clicked position, so the click must come from this
        // adapter's list.
        FacilitySlot item = slotAdapter.getItem(position);
        // A slot is full when it is booked and the facility either allows no multiple booking
        // (multiBooking 0 or less) or has reached the limit. With multiBooking 3 and bookedCount 2
        // it is not full. With multiBooking 0 any booked slot is full.
        boolean full = item.booked && (facility.multiBooking <= 0 || item.bookedCount >= facility.multiBooking);
        // The booking dialog opens only for a bookable slot that is not full and that the user has
        // not already booked.
        if (item.bookable && !item.userBooked && !full) {
            // The dialog gets the slot length, the minutes still free from this slot, the slot
            // start, the selected day and the per-booking slot limit, so the user can pick a
            // range.
            FacilitySlotAdapter2.BookSlotFragment dialog = FacilitySlotAdapter2.BookSlotFragment.newInstance(
                    facility.slotMinutes, item.bookableMinutes, item.startTime, selectedDate, societyId, canManage,
                    facility.slotsPerBooking);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "bookingDialog");
            return;
        }
        // For booked slots, a multi-booking facility opens a single booking directly and shows a
        // list when there are several. Otherwise only the user's own booking can be opened.
        if (item.booked) {
            if (facility.multiBooking > 0) {
                if (item.bookings.size() == 1) {
                    openBookingDialog(this, societyId, canManage, userId, item.bookings.get(0));
                } else {
                    showBookings(item.bookings);
                }
            } else if (item.userBooked) {
                openBookingDialog(this, societyId, canManage, userId, item.userBooking);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_facility);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = getIntent();
        // Missing extras default to 0, and these ids are used in every API path on this screen.
        societyId = intent.getLongExtra("societyId", 0);
        facilityId = intent.getLongExtra("facilityId", 0);
        User user = SessionHelper.loadUser(this);
        if (user != null) {
            try {
                // The feedback prompt is set up with a threshold of 8. Any exception from it is
                // swallowed so the screen still opens.
                new FeedbackDialog.Builder(this).setThreshold(8).setMessage(getString(R.string.feedback_request, user.name))
                        .setFeedbackUri(Uri.parse("mailto:support@helpdesk.example")).build().show();
            } catch (Exception e) {
            }
        }
        nameView = findViewById(R.id.name);
        descriptionView = findViewById(R.id.description);
        iconView = findViewById(android.R.id.icon);
        priceView = findViewById(R.id.price);
        dateView = findViewById(R.id.facility_book_date);
        fragmentHost = findViewById(R.id.fragmentHost);

        // Views are looked up before any listener or bind that uses them.
        slotList = findViewById(android.R.id.list);
        slotTabs = findViewById(R.id.tabs_facility_slots);
        EditText filter = findViewById(android.R.id.text2);
        errorToaster = new ErrorHandler(this);
        slotAdapter = new FacilitySlotAdapter2(this, this);
        slotList.setAdapter(slotAdapter);
        // The first load may scroll the slot list to the position that setSlots returns.
        scrollToSelection = true;

        // The layout direction is handed to SwipeTouchListener together with the callbacks below.
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Swiping moves between days; past the first or last tab the week changes.
        slotList.setOnTouchListener(new SwipeTouchListener(this, rtl) {
            @Override
            public void onPrevious() {
                // On the Monday tab, a swipe back moves selectedDate one day back to the previous
                // week's Sunday. It selects tab 6 and fetches that week.
                int position = slotTabs.getSelectedTabPosition();
                if (position <= 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDate);
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    Date date = cal.getTime();
                    selectDayTab(date);
                    setSelectedDate(date);
                    loadSlots();
                } else {
                    // Inside the week, selecting the previous tab fires onTabSelected, which moves
                    // the date and shows that day from the week already loaded.
                    slotTabs.getTabAt(dayIndex - 1).select();
                }
            }

            @Override
            public void onNext() {
                int position = slotTabs.getSelectedTabPosition();
                // On the Sunday tab, a swipe forward adds one day to reach next Monday, selects
                // tab 0 and fetches the new week.
                if (position >= 6) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectedDate);
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    Date date = cal.getTime();
                    selectDayTab(date);
                    setSelectedDate(date);
                    loadSlots();
                } else {
                    slotTabs.getTabAt(dayIndex + 1).select();
                }
            }
        });
        slotTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab g) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab g) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Tab events that arrive before the facility and week are loaded are ignored,
                // including the one from selectDayTab during onCreate.
                if (facility == null || weekSlots == null || position > weekSlots.size()) {
                    return;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);
                // The date moves by the tab distance from the current day. From Wednesday (2) to
                // Friday (4) it adds 2 days, so the date stays in the loaded week and no reload is
                // needed.
                cal.add(Calendar.DAY_OF_MONTH, position - dayIndex);
                setSelectedDate(cal.getTime());
                // setSelectedDate has already set dayIndex to the tapped position, so this shows
                // that day's list.
                slotAdapter.setSlots(canManage, facility.multiBooking, weekSlots.get(dayIndex));
            }
        });
        dateView.setOnClickListener(this::onDateClicked);
        // Today is selected before any facility is bound, so bindFacility and loadSlots have a
        // valid dayIndex and selectedDate.
        Date today = new Date();
        selectDayTab(today);
        setSelectedDate(today);

        // Tapping the name, description or icon1 opens the details panel.
        View.OnClickListener click = this::onInfoClicked;
        nameView.setOnClickListener(click);
        descriptionView.setOnClickListener(click);
        findViewById(android.R.id.icon1).setOnClickListener(click);

        // button3, button2 and button1 open the rules, pricing and location panels.
        findViewById(android.R.id.button3).setOnClickListener(this::showRulesFragment);
        findViewById(android.R.id.button2).setOnClickListener(this::showPricingFragment);
        findViewById(android.R.id.button1).setOnClickListener(this::showLocationFragment);

        // Unlike the panel openers, which reread permissions on each click, these values are read
        // once here.
        PermissionDetails perms = SessionHelper.getPermissions(this, societyId);
        // userId and canManage are set here, before bindFacility, and are read whenever slots and
        // bookings are shown later.
        userId = perms.permissions.userId;
        canManage = perms.permissions.canManageFacilities();
        // On a fresh start facility is null and is fetched. A saved one is bound only now, after
        // the day tab and selectedDate are set, since the tab listener reads them.
        if (savedInstanceState != null) {
            // The saved facility may be missing, in which case both fields stay null and a fetch
            // follows.
            facility = (SocietyFacility) savedInstanceState.getSerializable("facility");
            weekSlots = facility != null ? facility.weekSlots : null;
        }
        if (weekSlots != null) {
            bindFacility();
        }
        // Any missing part triggers a full fetch, which replaces both facility and weekSlots.
        if (facility == null || weekSlots == null) {
            fetchFacility();
        }
        // Only managers get the icon picker. A tap before the facility loads is ignored.
        if (canManage) {
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (facility == null) {
                        return;
                    }
                    IconPickerAdapter adapter = new IconPickerAdapter(ViewFacilityActivity.this);
                    // The order of these items defines the `which` values handled below. Inserting
                    // an item means updating that switch.
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.facility, "Default"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.club_house, "Club House"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.swimming, "Swimming Pool"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.gym, "Gym"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.meeting_room, "Meeting Room"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.theatre, "Theatre"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.select_flat, "Room"));
                    adapter.addItem(new IconPickerAdapter.IconItem(R.drawable.parking, "Parking"));
                    adapter.addItem(new IconPickerAdapter.IconItem(android.R.drawable.ic_menu_camera, "Custom"));
                    adapter.notifyDataSetChanged();

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(ViewFacilityActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle("Select Icon");
                    // List positions map to icon types 0 and 2..8; the last entry picks a custom image.
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Each branch saves only when the type actually changes, so
                                    // picking the current icon sends no request.
                                    if (facility.iconType != 0) {
                                        facility.iconType = 0;
                                        persistFacility();
                                    }
                                    break;
                                case 1:
                                    if (facility.iconType != 2) {
                                        facility.iconType = 2;
                                        persistFacility();
                                    }
                                    break;
                                case 2:
                                    if (facility.iconType != 3) {
                                        facility.iconType = 3;
                                        persistFacility();
                                    }
                                    break;
                                case 3:
                                    if (facility.iconType != 4) {
                                        facility.iconType = 4;
                                        persistFacility();
                                    }
                                    break;
                                case 4:
                                    if (facility.iconType != 5) {
                                        facility.iconType = 5;
                                        persistFacility();
                                    }
                                    break;
                                case 5:
                                    if (facility.iconType != 6) {
                                        facility.iconType = 6;
                                        persistFacility();
                                    }
                                    break;
                                case 6:
                                    if (facility.iconType != 7) {
                                        facility.iconType = 7;
                                        persistFacility();
                                    }
                                    break;
                                case 7:
                                    if (facility.iconType != 8) {
                                        facility.iconType = 8;
                                        persistFacility();
                                    }
                                    break;
                                case 8:
                                    // The last item opens the image cropper with guidelines shown.
                                    // Its result is handled in onDeferredActivityResult, which
                                    // saves the picked image.
                                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(ViewFacilityActivity.this);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
        // Row taps go to onSlotItemClick, which books, shows bookings or does nothing depending on
        // the slot state.
        slotList.setOnItemClickListener((parent, view, position, id) -> {
            onSlotItemClick(parent, view, position, id);
        });
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter text is trimmed before it reaches the adapter. The help dialog lists
                // "*", "?" and "-" as special filters.
                String text = s.toString().trim();
                slotAdapter.setFilter(text);
                // For the "-" filter the list also jumps back to its first row.
                if (text.equals("-")) {
                    slotList.setSelection(0);
                }
            }
        });
        // icon2 opens the help text for the filter.
        findViewById(android.R.id.icon2).setOnClickListener(this::showHelpDialog);
    }

    // Explains the filter options.
    private void showHelpDialog(View v) {
        DialogUtils.showInfoDialog(this, "Help", "You can filter data based on Member name, Purpose and Flat number.\n\nYou can also use special filters.\n'*' to view your bookings\n'?' to view all bookings\n'-' to view free slots");
    }

    // Shows and edits the name, capacity, description, slot size and non bookable slots.
    public static class FacilityDetailsFragment extends BaseFragment implements View.OnClickListener {
        /**
         * Read-only labels. onCreateView makes them clickable and accent-coloured only for
         * facility managers.
         */
        private TextView nameView;
        private TextView capacityView;
        private TextView descriptionView;
        private TextView slotSizeView;
        private TextView nonBookableView;
        private Button saveButton;

        /**
         * The parent activity, cast in onCreateView. Every edit here goes through
         * host.persistFacility.
         */
        private FacilityActions host;
        /**
         * A reference to the host's facility. A save replaces the host's object, so the code 75
         * broadcast makes reloadFacility fetch the new one.
         */
        private SocietyFacility facility;

        /**
         * These views belong to the slot-size dialog and are looked up again each time the dialog
         * opens.
         */
        private View book30Button;
        private View book60Button;
        private View bookDayButton;
        private View bookCustomButton;
        private View customSizeBox;
        private EditText customSizeInput;
        private boolean customSizeSelected;
        /**
         * The option currently highlighted in the slot-size dialog. highlightSlotSize decides from
         * it whether the custom input is in use.
         */
        private int selectedSlotMinutes;

        // Applies the chosen slot size after the user confirms that upcoming bookings get deleted.
        private void onSlotSizeConfirmed(DialogInterface dialog, int which) {
            // Starts from the current size, so a custom entry that cannot be parsed changes
            // nothing. An empty custom entry becomes 0. NumberFormat reads a leading number, so
            // "45min" gives 45.
            int newSize = host.getFacility().slotMinutes;
            if (customSizeSelected) {
                String text = customSizeInput.getText().toString();
                if (text.isEmpty()) {
                    text = "0";
                }
                try {
                    newSize = NumberFormat.getInstance().parse(text).intValue();
                } catch (ParseException ignored) {
                }
            } else {
                newSize = selectedSlotMinutes;
            }
            // Nothing is saved when the size is unchanged. Otherwise a second warning dialog must
            // be acknowledged before slotMinutes is set and saved.
            if (newSize != host.getFacility().slotMinutes) {
                final int updateSize = newSize;
                DialogUtils.showMessageDialog(getContext(), "Warning! Slot Size Change", "Changing the slot size would delete all upcoming bookings(if any) for this facility. \n\nAre you sure you want to continue?", true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        host.getFacility().slotMinutes = updateSize;
                        host.persistFacility();
                    }
                });
            }
        }

        /**
         * Called from the broadcast so the panel shows the instance that the last save returned.
         */
        private void reloadFacility() {
            facility = host.getFacility();
            bindDetails();
        }

        public static FacilityDetailsFragment newInstance() {
            FacilityDetailsFragment fragment = new FacilityDetailsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        // Updates the user interface with the facility details.
        private void bindDetails() {
            // Empty values show the shared "no value set" text. A capacity of 0 or less counts as
            // unset.
            nameView.setText(facility.name);
            int capacity = facility.capacity;
            if (capacity <= 0) {
                capacityView.setText(R.string.no_value_set);
            } else {
                capacityView.setText(getString(R.string.facility_size, capacity));
            }
            if (facility.description == null || facility.description.isEmpty()) {
                descriptionView.setText(R.string.no_value_set);
            } else {
                descriptionView.setText(facility.description);
            }
            // A size of 60 shows the one-hour text and 1440 the full-day text. Any other size,
            // such as 45, uses the minutes format.
            switch (facility.slotMinutes) {
                default:
                    slotSizeView.setText(getString(R.string.slot_size_minutes, facility.slotMinutes));
                    break;
                case 60:
                    slotSizeView.setText(R.string.one_hour);
                    break;
                case 24 * 60:
                    slotSizeView.setText(R.string.full_day);
                    break;
            }
            // Only the slots marked not bookable are listed. A null slot list counts as empty.
            List<FacilitySlot> npSlots = new ArrayList<>();
            if (facility.slots != null) {
                for (FacilitySlot slot : facility.slots) {
                    if (!slot.bookable) {
                        npSlots.add(slot);
                    }
                }
            }
            if (npSlots.isEmpty()) {
                nonBookableView.setText(R.string.no_value_set);
            } else {
                // Lists the non bookable ranges in 12 hour format; the stored end is the last minute of the range.
                StringBuilder builder = new StringBuilder();
                for (FacilitySlot slot : npSlots) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    String startSuffix = "", endSuffix = "";
                    // Worked example: a slot stored as 13:00 to 13:59 prints "1:00 PM - 2:00 PM",
                    // and one ending at 23:59 prints an end of "12:00 AM".
                    int startHour = slot.startHour, endHour = slot.endHour, endMin = slot.endMinutes;
                    if (startHour >= 12) {
                        startHour -= 12;
                        startSuffix = " PM";
                    } else {
                        startSuffix = " AM";
                    }
                    // Adding one minute rolls over the hour, and the day at hour 24. So 9:59
                    // becomes 10:00 and 23:59 becomes 0:00.
                    endMin += 1;
                    if (endMin >= 60) {
                        endMin = 0;
                        endHour += 1;
                        if (endHour >= 24) {
                            endHour = 0;
                        }
                    }
                    if (endHour >= 12) {
                        endHour -= 12;
                        endSuffix = " PM";
                    } else {
                        endSuffix = " AM";
                    }
                    // Hour 0 is printed as 12. This runs after the PM subtraction, so 12:30
                    // becomes 0:30 and prints as "12:30 PM".
                    if (startHour == 0) {
                        startHour = 12;
                    }
                    if (endHour == 0) {
                        endHour = 12;
                    }
                    builder.append(startHour);
                    builder.append(":");
                    builder.append(String.format(Locale.US, "%02d", slot.startMinutes));
                    builder.append(startSuffix);
                    builder.append(" - ");
                    builder.append(endHour);
                    builder.append(":");
                    builder.append(String.format(Locale.US, "%02d", endMin));
                    builder.append(endSuffix);
                }
                nonBookableView.setText(builder.toString());
            }
        }

        // Highlights the selected option in the slot size dialog.
        private void highlightSlotSize() {
            // The three presets highlight their own button and hide the custom box. Any other
            // value, such as the 15 set by the Custom button, highlights Custom and shows the box.
            switch (selectedSlotMinutes) {
                case 30:
                    book30Button.setBackgroundResource(R.drawable.rounded_corner_blue);
                    book60Button.setBackgroundResource(R.drawable.rounded_corner_white);
                    bookDayButton.setBackgroundResource(R.drawable.rounded_corner_white);
                    bookCustomButton.setBackgroundResource(R.drawable.rounded_corner_white);
                    customSizeBox.setVisibility(View.GONE);
                    customSizeSelected = false;
                    break;
                case 60:
                    book30Button.setBackgroundResource(R.drawable.rounded_corner_white);
                    book60Button.setBackgroundResource(R.drawable.rounded_corner_blue);
                    bookDayButton.setBackgroundResource(R.drawable.rounded_corner_white);
                    bookCustomButton.setBackgroundResource(R.drawable.rounded_corner_white);
                    customSizeBox.setVisibility(View.GONE);
                    customSizeSelected = false;
                    break;
                case 24 * 60:
                    book30Button.setBackgroundResource(R.drawable.rounded_corner_white);
                    book60Button.setBackgroundResource(R.drawable.rounded_corner_white);
                    bookDayButton.setBackgroundResource(R.drawable.rounded_corner_blue);
                    bookCustomButton.setBackgroundResource(R.drawable.rounded_corner_white);
                    customSizeBox.setVisibility(View.GONE);
                    customSizeSelected = false;
                    break;
                default:
                    book30Button.setBackgroundResource(R.drawable.rounded_corner_white);
                    book60Button.setBackgroundResource(R.drawable.rounded_corner_white);
                    bookDayButton.setBackgroundResource(R.drawable.rounded_corner_white);
                    bookCustomButton.setBackgroundResource(R.drawable.rounded_corner_blue);
                    customSizeBox.setVisibility(View.VISIBLE);
                    // The box is prefilled with the facility's current size, not with
                    // selectedSlotMinutes.
                    customSizeInput.setText("" + facility.slotMinutes);
                    customSizeSelected = true;
                    break;
            }
        }

        // Reloads the details when the facility has changed.
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            // Code 75 follows each save and delete. The host check skips panels whose onCreateView
            // returned early.
            if (code == 75 && getActivity() != null && host != null) {
                getActivity().runOnUiThread(this::reloadFacility);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_view_facility_details, container, false);
            // If the activity is gone, the bare layout is returned and no fields are set.
            host = (FacilityActions) getActivity();
            if (host == null || getContext() == null) {
                return root;
            }
            facility = host.getFacility();
            nameView = root.findViewById(R.id.name);
            capacityView = root.findViewById(R.id.capacity);
            descriptionView = root.findViewById(R.id.description);
            slotSizeView = root.findViewById(R.id.slotSize);
            nonBookableView = root.findViewById(R.id.nonBookable);
            saveButton = root.findViewById(android.R.id.button1);

            root.findViewById(R.id.close).setOnClickListener(this);

            bindDetails();
            // Permissions are read for the facility's society. Managers get accent-coloured,
            // clickable fields and the button1 button. Non-managers see the non-bookable list in
            // the rejected colour when the facility has slot entries.
            PermissionDetails perms = SessionHelper.getPermissions(getContext(), facility.societyId);
            if (perms.permissions.canManageFacilities()) {
                int color = ContextCompat.getColor(getContext(), R.color.colorAccent);
                nameView.setTextColor(color);
                capacityView.setTextColor(color);
                descriptionView.setTextColor(color);
                slotSizeView.setTextColor(color);
                nonBookableView.setTextColor(color);
                nameView.setOnClickListener(this);
                capacityView.setOnClickListener(this);
                descriptionView.setOnClickListener(this);
                slotSizeView.setOnClickListener(this);
                nonBookableView.setOnClickListener(this);
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setOnClickListener(this);
            } else if(facility.slots != null && facility.slots.size() > 0) {
                nonBookableView.setTextColor(ContextCompat.getColor(getContext(), R.color.rejectedColor));
            }
            return root;
        }

        @Override
        public void onClick(View view) {
            // One listener handles the close button, button1, the field editors and the slot-size
            // buttons inside the dialog, told apart by view id.
            int id = view.getId();
            if (id == R.id.close) {
                host.closeFragment();
            } else if (id == android.R.id.button1) {
                // button1 is the Delete button, shown to managers; it asks before deleting the
                // facility.
                host.confirmDelete();
            } else if (id == R.id.name) {
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Name", "", InputType.TYPE_CLASS_TEXT, facility.name, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String name) {
                        // An empty name is rejected through host.setFilter, which shows it as an
                        // error, and no save is made.
                        if (name.isEmpty()) {
                            host.setFilter("Invalid Name");
                        } else {
                            facility.name = name;
                            host.persistFacility();
                        }
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.capacity) {
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Capacity", "", InputType.TYPE_CLASS_NUMBER, "" + facility.capacity, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        // Empty or unparsable input sets capacity to 0. The label is updated at
                        // once, before the save returns.
                        if (text.isEmpty()) {
                            facility.capacity = 0;
                        } else {
                            try {
                                facility.capacity = NumberFormat.getInstance().parse(text).intValue();
                            } catch (ParseException e) {
                                facility.capacity = 0;
                            }
                        }
                        if (facility.capacity <= 0) {
                            capacityView.setText(R.string.no_value_set);
                        } else {
                            capacityView.setText(getString(R.string.facility_size, facility.capacity));
                        }
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }

                });
            } else if (id == R.id.description) {
                // The description is saved exactly as entered, including an empty string.
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Description", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, facility.description, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String description) {
                        facility.description = description;
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.slotSize) {
                // The buttons inside the dialog use this fragment as their listener, so their taps
                // come back to onClick through the book30 to bookCustom branches. The positive
                // button calls onSlotSizeConfirmed.
                selectedSlotMinutes = facility.slotMinutes;
                View dialogView = View.inflate(getContext(), R.layout.dialog_slot_size, null);
                book30Button = dialogView.findViewById(R.id.book30);
                book60Button = dialogView.findViewById(R.id.book60);
                bookDayButton = dialogView.findViewById(R.id.bookDay);
                bookCustomButton = dialogView.findViewById(R.id.bookCustom);
                customSizeBox = dialogView.findViewById(R.id.toBox);
                customSizeInput = dialogView.findViewById(R.id.customSize);
                book30Button.setOnClickListener(this);
                book60Button.setOnClickListener(this);
                bookDayButton.setOnClickListener(this);
                bookCustomButton.setOnClickListener(this);
                selectedSlotMinutes = facility.slotMinutes;
                highlightSlotSize();
                new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                        .setTitle("Choose Slot Size").setView(dialogView)
                        .setPositiveButton(getString(android.R.string.yes), this::onSlotSizeConfirmed)
                        .show();
            } else if (id == R.id.book30) {
                selectedSlotMinutes = 30;
                highlightSlotSize();
            } else if (id == R.id.book60) {
                selectedSlotMinutes = 60;
                highlightSlotSize();
            } else if (id == R.id.bookDay) {
                selectedSlotMinutes = 24 * 60;
                highlightSlotSize();
            } else if (id == R.id.bookCustom) {
                // 15 is not one of the presets, so highlightSlotSize takes its default branch and
                // shows the custom input.
                selectedSlotMinutes = 15;
                highlightSlotSize();
            } else if (id == R.id.nonBookable) {
                // Replaces this panel with the slots panel. That panel's close button brings the
                // details panel back.
                host.showSlotsFragment();
            }
        }
    }

    // Lets managers mark slots as non bookable.
    public static class FacilitySlotsFragment extends BaseFragment {
        /**
         * The parent activity, cast in onCreateView.
         */
        private FacilityActions host;
        private SocietyFacility facility;
        /**
         * Wraps each slot in a SlotItem. Toggling works on the wrapped FacilitySlot objects.
         */
        private FacilitySlotAdapter slotAdapter;

        /**
         * Closing goes back to the details panel instead of hiding the host.
         */
        private void onCloseClicked(View v) {
            host.showDetailsFragment();
        }

        // Toggles the clicked slot and saves all non bookable slots.
        private void onSlotToggled(AdapterView parent, View view, int position, long id) {
            // Each tap flips the tapped slot's bookable flag. Every non-bookable slot is then
            // collected into a new list that replaces facility.slots, and the list is saved at
            // once. Tapping a bookable slot adds it to the list, and tapping a non-bookable one
            // removes it.
            List<FacilitySlot> slots = new ArrayList<>();
            ((FacilitySlotAdapter.SlotItem) slotAdapter.getItem(position)).slot.bookable = !((FacilitySlotAdapter.SlotItem) slotAdapter.getItem(position)).slot.bookable;
            int count = slotAdapter.getCount();
            for (int i = 0; i < count; i++) {
                if (!((FacilitySlotAdapter.SlotItem) slotAdapter.getItem(i)).slot.bookable) {
                    slots.add(((FacilitySlotAdapter.SlotItem) slotAdapter.getItem(i)).slot);
                }
            }
            host.getFacility().slots = slots;
            host.persistFacility();
        }

        /**
         * Called after the code 75 broadcast so the grid is rebuilt from the instance the save
         * returned.
         */
        private void bindSlots() {
            facility = host.getFacility();
            slotAdapter.populateSlots(facility.slotMinutes, facility.slots);
        }

        public static FacilitySlotsFragment newInstance() {
            FacilitySlotsFragment fragment = new FacilitySlotsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 75 && getActivity() != null && host != null) {
                getActivity().runOnUiThread(this::bindSlots);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_view_facility_nb, container, false);
            host = (FacilityActions) getActivity();
            if (host == null) {
                return root;
            }
            facility = host.getFacility();
            slotAdapter = new FacilitySlotAdapter(getActivity());
            GridView slotList = root.findViewById(R.id.nbGrid);
            // Slots of 30 minutes or less use two columns. Longer slots keep the layout's column
            // count.
            if (facility.slotMinutes <= 30) {
                slotList.setNumColumns(2);
            }
            slotList.setAdapter(slotAdapter);
            // The grid is built from the slot size and the stored non-bookable slots.
            slotAdapter.populateSlots(facility.slotMinutes, facility.slots);
            root.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
            slotList.setOnItemClickListener((parent, view, position, id) -> {
                onSlotToggled(parent, view, position, id);
            });
            return root;
        }
    }

    // Shows the booking rules; managers can edit them.
    public static class FacilityRulesFragment extends BaseFragment implements View.OnClickListener {
        /**
         * The parent activity, cast in onCreateView.
         */
        private FacilityActions host;
        private SocietyFacility facility;

        private SwitchCompat disableSwitch;
        private SwitchCompat noDefaulterSwitch;
        private SwitchCompat multiBookingSwitch;
        private TextView multiBookingView;
        private TextView advanceView;
        private TextView userLimitView;
        private TextView flatLimitView;
        private TextView rulesView;
        private TextView readOnlyText;
        /**
         * Set from the newInstance argument. It decides between editable controls and the
         * read-only HTML text.
         */
        private boolean canManage;
        private TextView slotLimitView;

        private void reloadFacility() {
            facility = host.getFacility();
            bindRules();
        }

        /**
         * Each toggle writes the flag and saves at once.
         */
        private void onDisableChanged(CompoundButton buttonView, boolean isChecked) {
            host.getFacility().disable = isChecked;
            host.persistFacility();
        }

        private void onNoDefaulterChanged(CompoundButton buttonView, boolean isChecked) {
            host.getFacility().noDefaulter = isChecked;
            host.persistFacility();
        }

        private void onMultiBookingChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on only opens the limit dialog, and the dialog does the save.
            // Turning it off saves only when a limit was set, and hides the label.
            if (isChecked) {
                showMultiBookingDialog();
            } else if (host.getFacility().multiBooking != 0) {
                multiBookingView.setVisibility(View.GONE);
                host.getFacility().multiBooking = 0;
                host.persistFacility();
            }
        }

        public static FacilityRulesFragment newInstance(boolean canManage) {
            FacilityRulesFragment fragment = new FacilityRulesFragment();
            Bundle args = new Bundle();
            args.putBoolean("canManage", canManage);
            fragment.setArguments(args);
            return fragment;
        }

        // Asks for the maximum number of bookings allowed for the same slot.
        private void showMultiBookingDialog() {
            // The dialog shows 3 when there is no limit, otherwise the current value.
            String text = facility.multiBooking <= 0 ? "3" : "" + facility.multiBooking;
            DialogUtils.showOptionalTextInputDialog(getContext(), "Multiple Booking", "Enter maximum number of bookings allowed for same time slot", InputType.TYPE_CLASS_NUMBER, text, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    // Empty input counts as 0. A value of 0 or less resets the limit, hides the
                    // label and unchecks the switch. That fires onMultiBookingChanged with false,
                    // which finds multiBooking already 0 and does not save again.
                    if (text.isEmpty()) {
                        text = "0";
                    }
                    try {
                        host.getFacility().multiBooking = NumberFormat.getInstance().parse(text).intValue();
                        if (host.getFacility().multiBooking <= 0) {
                            host.getFacility().multiBooking = 0;
                            multiBookingView.setVisibility(View.INVISIBLE);
                            multiBookingSwitch.setChecked(false);
                        }
                    } catch (ParseException e) {
                        // Unparsable input returns without saving.
                        return;
                    }
                    host.persistFacility();
                }

                @Override
                public void onTextCancelled() {
                    // Cancelling with no limit set turns the switch back off, and the change
                    // listener then sees 0 and does not save.
                    if (host.getFacility().multiBooking <= 0) {
                        multiBookingSwitch.setChecked(false);
                        multiBookingView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 75 && getActivity() != null && host != null) {
                getActivity().runOnUiThread(this::reloadFacility);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_view_facility_rules, container, false);
            host = (FacilityActions) getActivity();
            if (host == null) {
                return root;
            }
            // Read from the arguments that newInstance set.
            canManage = getArguments().getBoolean("canManage");
            facility = host.getFacility();

            disableSwitch = root.findViewById(R.id.switch1);
            noDefaulterSwitch = root.findViewById(R.id.switch2);
            multiBookingSwitch = root.findViewById(R.id.switch3);
            multiBookingView = root.findViewById(R.id.text);
            advanceView = root.findViewById(R.id.advance);
            userLimitView = root.findViewById(R.id.userLimit);
            flatLimitView = root.findViewById(R.id.flatLimit);
            rulesView = root.findViewById(R.id.description);
            slotLimitView = root.findViewById(R.id.slotLimit);
            readOnlyText = root.findViewById(android.R.id.text1);

            root.findViewById(R.id.close).setOnClickListener(this);

            // Non-managers lose every editable control and its label and see only the read-only
            // text.
            if (!canManage) {
                disableSwitch.setVisibility(View.GONE);
                noDefaulterSwitch.setVisibility(View.GONE);
                multiBookingSwitch.setVisibility(View.GONE);
                multiBookingView.setVisibility(View.GONE);
                root.findViewById(R.id.nameLabel).setVisibility(View.GONE);
                advanceView.setVisibility(View.GONE);
                root.findViewById(R.id.blockLabel).setVisibility(View.GONE);
                userLimitView.setVisibility(View.GONE);
                root.findViewById(R.id.floors_label).setVisibility(View.GONE);
                flatLimitView.setVisibility(View.GONE);
                root.findViewById(R.id.areaLabel).setVisibility(View.GONE);
                rulesView.setVisibility(View.GONE);
                root.findViewById(R.id.attrLabel).setVisibility(View.GONE);
                slotLimitView.setVisibility(View.GONE);
                readOnlyText.setVisibility(View.VISIBLE);
            }
            bindRules();
            return root;
        }

        // Managers get editable settings; other members get the rules as HTML text.
        private void bindRules() {
            if (canManage) {
                disableSwitch.setChecked(facility.disable);
                noDefaulterSwitch.setChecked(facility.noDefaulter);
                // The switch is on only for limits above 1, so a stored value of 1 shows as off.
                multiBookingSwitch.setChecked(facility.multiBooking > 1);
                if (facility.multiBooking > 1) {
                    multiBookingView.setVisibility(View.VISIBLE);
                    multiBookingView.setText(getString(R.string.x_bookings, facility.multiBooking));
                }
                if (facility.advanceDays > 0) {
                    advanceView.setText(getString(R.string.x_days, facility.advanceDays));
                } else {
                    advanceView.setText(R.string.no_value_set);
                }
                if (facility.slotsPerUser > 0) {
                    userLimitView.setText(getString(R.string.x_slots_per_day, facility.slotsPerUser));
                } else {
                    userLimitView.setText(R.string.no_value_set);
                }
                if (facility.slotsPerFlat > 0) {
                    flatLimitView.setText(getString(R.string.x_slots_per_day, facility.slotsPerFlat));
                } else {
                    flatLimitView.setText(R.string.no_value_set);
                }
                if (facility.slotsPerBooking > 0) {
                    slotLimitView.setText(getString(R.string.x_slots_per_booking, facility.slotsPerBooking));
                } else {
                    slotLimitView.setText(R.string.no_value_set);
                }
                if (facility.rules == null || facility.rules.isEmpty()) {
                    rulesView.setText(R.string.no_value_set);
                } else {
                    rulesView.setText(facility.rules);
                }
                // On the first bind, listeners are attached after the switches are set, so showing
                // the stored values does not trigger saves.
                disableSwitch.setOnCheckedChangeListener(this::onDisableChanged);
                noDefaulterSwitch.setOnCheckedChangeListener(this::onNoDefaulterChanged);
                multiBookingSwitch.setOnCheckedChangeListener(this::onMultiBookingChanged);
                multiBookingView.setOnClickListener(this);
                advanceView.setOnClickListener(this);
                userLimitView.setOnClickListener(this);
                flatLimitView.setOnClickListener(this);
                slotLimitView.setOnClickListener(this);
                rulesView.setOnClickListener(this);
            } else {
                // The read-only text is built as HTML with <br/> line breaks and shown through
                // fromHtml.
                StringBuilder builder = new StringBuilder();
                // The first line depends on disable: with it set, only management can book,
                // otherwise all members can.
                builder.append(getString(facility.disable ? R.string.r_only_mgmt_booking : R.string.r_all_member_booking));
                if (facility.noDefaulter) {
                    builder.append("<br/><b>");
                    builder.append(getString(R.string.r_no_defaulter_booking));
                    builder.append("</b>");
                }
                // A limit of 1 or less is described as one member per slot.
                if (facility.multiBooking > 1) {
                    builder.append("<br/>");
                    builder.append(getString(R.string.r_max_member_slot, facility.multiBooking));
                } else {
                    builder.append("<br/>");
                    builder.append(getString(R.string.r_single_member_slot));
                }
                if (facility.advanceDays > 0) {
                    builder.append("<br/>");
                    builder.append(getString(R.string.r_max_advance_days, facility.advanceDays));
                }
                if (facility.slotsPerUser > 0) {
                    builder.append("<br/>");
                    builder.append(getString(R.string.r_slot_per_user, facility.slotsPerUser));
                }
                if (facility.slotsPerFlat > 0) {
                    builder.append("<br/>");
                    builder.append(getString(R.string.r_slots_per_flat, facility.slotsPerFlat));
                }
                if (facility.slotsPerBooking > 0) {
                    builder.append("<br/>");
                    builder.append(getString(R.string.r_max_per_booking, facility.slotsPerBooking));
                }
                if (facility.rules != null && !facility.rules.isEmpty()) {
                    builder.append("<br/>");
                    // Newlines in the custom rules are turned into <br/> so they survive the HTML
                    // conversion.
                    builder.append(facility.rules.replace("\n", "<br/>"));
                }
                readOnlyText.setText(DialogUtils.fromHtml(builder.toString()));
            }
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.close) {
                host.closeFragment();
            } else if (id == R.id.text) {
                showMultiBookingDialog();
            } else if (id == R.id.advance) {
                // Advance days, per-user, per-flat and per-booking limits are all edited the same
                // way. Empty input sets 0, which shows as not set. Unparsable input keeps the old
                // value, and a save is sent either way.
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Advance Booking", "Limit advance booking in days.", InputType.TYPE_CLASS_NUMBER, "" + host.getFacility().advanceDays, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        // A limit of 0 counts as unset in bindRules.
                        if (text.isEmpty()) {
                            host.getFacility().advanceDays = 0;
                        } else {
                            try {
                                host.getFacility().advanceDays = NumberFormat.getInstance().parse(text).intValue();
                            } catch (ParseException e) {
                            }
                        }
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.userLimit) {
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Per User Limit", "Limit bookings allowed per user per day.", InputType.TYPE_CLASS_NUMBER, "" + host.getFacility().slotsPerUser, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (text.isEmpty()) {
                            host.getFacility().slotsPerUser = 0;
                        } else {
                            try {
                                host.getFacility().slotsPerUser = NumberFormat.getInstance().parse(text).intValue();
                            } catch (ParseException e) {
                            }
                        }
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.flatLimit) {
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Per Flat Limit", "Limit bookings allowed per flat per day.", InputType.TYPE_CLASS_NUMBER, "" + host.getFacility().slotsPerFlat, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (text.isEmpty()) {
                            host.getFacility().slotsPerFlat = 0;
                        } else {
                            try {
                                host.getFacility().slotsPerFlat = NumberFormat.getInstance().parse(text).intValue();
                            } catch (ParseException ignored) {
                            }
                        }
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.slotLimit) {
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Slot Limit", "Limit number of slots allowed per booking.", InputType.TYPE_CLASS_NUMBER, "" + host.getFacility().slotsPerBooking, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (text.isEmpty()) {
                            host.getFacility().slotsPerBooking = 0;
                        } else {
                            try {
                                host.getFacility().slotsPerBooking = NumberFormat.getInstance().parse(text).intValue();
                            } catch (ParseException ignored) {
                            }
                        }
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.description) {
                // The custom rules are saved as entered, and bindRules treats an empty string as
                // not set.
                DialogUtils.showOptionalTextInputDialog(getContext(), "Custom Rules", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, host.getFacility().rules, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        host.getFacility().rules = text;
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            }
        }
    }

    // Shows the price, income ledger, online payment and GST settings.
    public static class FacilityPricingFragment extends BaseFragment implements View.OnClickListener {
        /**
         * The parent activity, cast in onCreateView.
         */
        private FacilityActions host;
        private SocietyFacility facility;
        /**
         * Set from the newInstance argument. It decides between the editable view and the
         * read-only note.
         */
        private boolean canManage;

        private View blockLabelView;
        private TextView priceView;
        private TextView ledgerView;
        private TextView feeNoteView;
        private SwitchCompat payOnlineSwitch;
        private TextView payOnlineNote;
        private SwitchCompat gstSwitch;
        private TextView gstDetailView;
        private View gstDisabledView;
        private View scrollView;

        /**
         * The income ledger whose id matches facility.ledgerId, found while the ledger list loads.
         * It stays null when none matches.
         */
        private Ledger ledger;
        /**
         * A "not set" entry first, then every income-revenue ledger of the society. The ledger
         * picker is served from this list.
         */
        private List<Ledger> ledgers;

        /**
         * Called after the code 75 broadcast so the fields show the instance that the save
         * returned.
         */
        private void refreshFacility() {
            facility = host.getFacility();
            bindPricing();
        }

        /**
         * The flag is written to the fragment's facility reference and saved at once.
         */
        private void onPayOnlineChanged(CompoundButton buttonView, boolean isChecked) {
            facility.payOnline = isChecked;
            host.persistFacility();
        }

        /**
         * Turning GST on opens the charges dialog, and that dialog does the save. Turning it off
         * hides the details and saves only if GST was on.
         */
        private void onGstChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                showGstDialog();
            } else {
                gstDetailView.setVisibility(View.GONE);
                if (facility.applyGST) {
                    facility.applyGST = false;
                    host.persistFacility();
                }
            }
        }

        public static FacilityPricingFragment newInstance(boolean canManage) {
            FacilityPricingFragment fragment = new FacilityPricingFragment();
            Bundle args = new Bundle();
            args.putBoolean("canManage", canManage);
            fragment.setArguments(args);
            return fragment;
        }

        // Shows the pricing settings; the GST notice appears when GST is disabled in the society bill settings.
        private void bindPricing() {
            if (canManage) {
                // A null or non-positive price shows as not set for managers, and as "no price
                // set" for other members.
                if (facility.price == null || facility.price.compareTo(BigDecimal.ZERO) <= 0) {
                    priceView.setText(R.string.no_value_set);
                } else {
                    priceView.setText(facility.price.toPlainString());
                }
                // The ledger name shows only when an id is set and that ledger was found among the
                // loaded income ledgers.
                if (facility.ledgerId <= 0 || ledger == null) {
                    ledgerView.setText(R.string.no_value_set);
                } else {
                    ledgerView.setText(ledger.name);
                }
                payOnlineSwitch.setChecked(facility.payOnline);
                payOnlineNote.setVisibility(facility.payOnline ? View.VISIBLE : View.GONE);
                payOnlineSwitch.setOnCheckedChangeListener(this::onPayOnlineChanged);

                // Charges appear as "CGST: 9%, SGST: 9%" for 9 and 9.
                gstSwitch.setChecked(facility.applyGST);
                if (facility.applyGST) {
                    gstDetailView.setVisibility(View.VISIBLE);
                    gstDetailView.setText("CGST: " + facility.cgstCharges.toPlainString() + "%, SGST: " + facility.sgstCharges.toPlainString() + "%");
                    // When GST is on, the society's bill settings are fetched. The notice linking
                    // to the accounts settings appears when society-wide GST is off.
                    SocietyApi api = getClientHolder().loadingDialog.createService(SocietyApi.class);
                    Call<BillSettings> call = api.getBillSettings(facility.societyId, facility.societyId);
                    new ApiCallback<BillSettings>(call, getClientHolder(), null) {
                        @Override
                        public void onSuccess(BillSettings settings) {
                            if (settings.enableGst) {
                                gstDisabledView.setVisibility(View.GONE);
                            } else {
                                gstDisabledView.setVisibility(View.VISIBLE);
                            }
                        }
                    };
                } else {
                    gstDetailView.setVisibility(View.GONE);
                    gstDisabledView.setVisibility(View.GONE);
                }
                // The GST listener is attached after setChecked. On the first bind, showing the
                // stored flag does not open the dialog.
                gstSwitch.setOnCheckedChangeListener(this::onGstChanged);
            } else {
                if (facility.price == null || facility.price.compareTo(BigDecimal.ZERO) <= 0) {
                    priceView.setText(R.string.no_price_set);
                } else {
                    priceView.setText(facility.price.toPlainString());
                }
            }
        }

        // Shows the dialog to change the GST charges of the facility.
        private void showGstDialog() {
            DialogUtils.showGstDialog(getContext(), facility.cgstCharges, facility.sgstCharges, null, false, new DialogUtils.GstListener() {
                @Override
                public void onGst(BigDecimal cgst, BigDecimal sgst, BigDecimal amount) {
                    host.getFacility().cgstCharges = cgst;
                    host.getFacility().sgstCharges = sgst;
                    // applyGST follows CGST alone. CGST 0 with SGST 9 stores the charges but turns
                    // GST off.
                    host.getFacility().applyGST = cgst.compareTo(BigDecimal.ZERO) > 0;
                    host.persistFacility();
                }

                @Override
                public void onCancel() {
                    // On cancel the switch returns to the stored flag. If that flag is false,
                    // onGstChanged only hides the details and saves nothing.
                    gstSwitch.setChecked(host.getFacility().applyGST);
                }
            });
        }

        // Shows the read only version of the pricing.
        private void bindReadOnly() {
            // Used for non-managers and when the ledger list fails to load. It hides the manager
            // controls and shows the fee note.
            priceView.setTextColor(Color.BLACK);
            blockLabelView.setVisibility(View.GONE);
            ledgerView.setVisibility(View.GONE);
            payOnlineSwitch.setVisibility(View.GONE);
            payOnlineNote.setVisibility(View.GONE);
            gstSwitch.setVisibility(View.GONE);
            gstDetailView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            StringBuilder note = new StringBuilder();
            if (facility.price != null && facility.price.compareTo(BigDecimal.ZERO) > 0) {
                if (facility.applyGST) {
                    // The note gives the combined rate, so 9 plus 9 reads "18% GST will be added
                    // to bill". Notes appear only for a positive price.
                    BigDecimal gst = facility.cgstCharges.add(facility.sgstCharges);
                    if (gst.compareTo(BigDecimal.ZERO) > 0) {
                        note.append("\n\n");
                        note.append(gst.toPlainString());
                        note.append("% GST will be added to bill");
                    }
                }
                if (facility.payOnline) {
                    note.append("\n\n");
                    note.append("Booking will be auto cancelled if payment not done within 10 minutes of booking");
                }
            }
            feeNoteView.setText(note.toString());
            // The call finishes by setting the price text through bindPricing.
            bindPricing();
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 75) {
                if (getActivity() != null && host != null) {
                    getActivity().runOnUiThread(this::refreshFacility);
                }
            } else if (code == 49) {
                // Code 49 rebinds with the facility already held, without reading the host's copy
                // again.
                bindPricing();
            }
        }

        // Managers get the editable settings once the income ledgers are loaded;
        // others, or a failed load, get the read only view.
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_view_facility_pricing, container, false);
            host = (FacilityActions) getActivity();
            if (host == null) {
                return root;
            }
            canManage = getArguments().getBoolean("canManage");
            facility = host.getFacility();

            priceView = root.findViewById(R.id.price);
            ledgerView = root.findViewById(R.id.ledger);
            payOnlineSwitch = root.findViewById(R.id.switch1);
            payOnlineNote = root.findViewById(R.id.text);
            gstSwitch = root.findViewById(R.id.switch2);
            gstDetailView = root.findViewById(R.id.text2);
            gstDisabledView = root.findViewById(R.id.gstDisabled);
            blockLabelView = root.findViewById(R.id.blockLabel);
            scrollView = root.findViewById(R.id.scrollView);
            feeNoteView = root.findViewById(android.R.id.text1);

            root.findViewById(R.id.close).setOnClickListener(this);
            if (canManage) {
                priceView.setOnClickListener(this);
                ledgerView.setOnClickListener(this);
                gstDetailView.setOnClickListener(this);
                gstDisabledView.setOnClickListener(this);
                // Progress is shown while ledgers load, and both callbacks dismiss it.
                host.showCurrentProgress();
                AccountingApi api = getClientHolder().loadingDialog.createService(AccountingApi.class);
                Call<List<Ledger>> call = api.listLedgers(facility.societyId);
                new ApiCallback<List<Ledger>>(call, getClientHolder(), null) {
                    @Override
                    public void onError(int code, String message) {
                        host.dismiss();
                        bindReadOnly();
                    }

                    @Override
                    public void onSuccess(List<Ledger> result) {
                        ledgers = new ArrayList<>();
                        Ledger notSet = new Ledger();
                        notSet.name = getString(R.string.no_value_set);
                        ledgers.add(notSet);
                        for (Ledger ledger : result) {
                            // Only ledgers in the income-revenue group are offered, and the
                            // facility's current ledger is remembered when one of them matches.
                            if (ledger.groupId == WellKnownLedgerGroupIds.IncomeRevenue) {
                                ledgers.add(ledger);
                                if (ledger.id == facility.ledgerId) {
                                    FacilityPricingFragment.this.ledger = ledger;
                                }
                            }
                        }
                        bindPricing();
                        host.dismiss();
                    }
                };
            } else {
                bindReadOnly();
            }
            return root;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.close) {
                host.closeFragment();
            } else if (id == R.id.price) {
                // Empty input counts as 0. Parse failures are swallowed and leave the old price,
                // and the save is still sent.
                BigDecimal price = host.getFacility().price;
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Pricing", "Enter per slot price.", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, price == null ? "" : price.toPlainString(), new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (text.isEmpty()) {
                            text = "0";
                        }
                        try {
                            // The value passes through float and is then rounded to 2 places
                            // HALF_UP, so "150.5" becomes 150.50.
                            host.getFacility().price = BigDecimal.valueOf(NumberFormat.getInstance().parse(text).floatValue());
                            host.getFacility().price = host.getFacility().price.setScale(2, RoundingMode.HALF_UP);
                        } catch (Exception e) {
                        }
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            } else if (id == R.id.ledger) {
                LedgerPickerDialog picker = LedgerPickerDialog.newInstance();
                picker.setPickerListener(new LedgerPickerDialog.LedgerPickerListener() {
                    @Override
                    public void loadLedgers(TaskCallback<List<Ledger>> taskCallback) {
                        // The picker is fed from the list loaded in onCreateView instead of making
                        // its own request.
                        taskCallback.update(ledgers);
                        taskCallback.success(ledgers);
                    }

                    @Override
                    public void onLedgerSelected(Ledger ledger) {
                        // The picked ledger is shown at once and its id saved to the facility.
                        FacilityPricingFragment.this.ledger = ledger;
                        ledgerView.setText(ledger.name);
                        host.getFacility().ledgerId = ledger.id;
                        host.persistFacility();
                    }
                });
                picker.show(getActivity().getSupportFragmentManager(), "ledgerPicker");
            } else if (id == R.id.text2) {
                // Tapping the charges text reopens the GST dialog with the current values.
                showGstDialog();
            } else if (id == R.id.gstDisabled) {
                // Opens the accounts settings for the facility's society, where GST can be
                // enabled.
                Intent intent = new Intent(getContext(), AccountsSettingsActivity.class);
                intent.putExtra("societyId", facility.societyId);
                getActivity().startActivity(intent);
            }
        }
    }

    // Shows the block, floor and map location of the facility.
    public static class FacilityLocationFragment extends BaseFragment implements View.OnClickListener {
        /**
         * The parent activity, cast in onCreateView.
         */
        private FacilityActions host;
        private SocietyFacility facility;

        /**
         * Its lifecycle is forwarded from this fragment: onCreate in onCreateView, and onPause,
         * onResume and onSaveInstanceState below.
         */
        private MapView mapView;
        private GoogleMap map;
        private TextView blockView;
        private TextView floorView;
        /**
         * Allows tapping the map to pick a new location. Block and floor editing are gated
         * separately, by canManageFlats.
         */
        private boolean canManage;

        /**
         * The marker can be placed only once the map object exists. A marker update before then
         * returns early.
         */
        private void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            updateMarker();
        }

        /**
         * Called after the code 75 broadcast.
         */
        private void reloadFacility() {
            facility = host.getFacility();
            bindBlock();
        }

        public static FacilityLocationFragment newInstance(boolean canManage) {
            FacilityLocationFragment fragment = new FacilityLocationFragment();
            Bundle args = new Bundle();
            args.putBoolean("canManage", canManage);
            fragment.setArguments(args);
            return fragment;
        }

        // Shows the name of the facility's block, then the floor.
        private void bindBlock() {
            // A buildingId of 0 or less shows not set. Otherwise the label waits for the building
            // list.
            if (facility.buildingId > 0) {
                getDbHelper().getBuildingTable().loadBuildings(getClientHolder(), facility.societyId, false, new TaskCallback<LongSparseArray<SocietyBuilding>>() {
                    @Override
                    protected void onSuccess(LongSparseArray<SocietyBuilding> result) {
                        // The building is looked up by id in the loaded list. If it is missing,
                        // the label keeps its previous text.
                        SocietyBuilding building = result.get(facility.buildingId);
                        if (building != null) {
                            blockView.setText(DialogUtils.buildingLabel(building));
                        }
                    }
                });
            } else {
                blockView.setText(R.string.no_value_set);
            }
            bindFloor();
        }

        // Places the facility marker on the map; managers can tap the map to pick a new location.
        private void updateMarker() {
            // Returns until onMapReady has supplied the map.
            if (map == null) {
                return;
            }
            LatLng location = new LatLng(facility.latitude, facility.longitude);
            MarkerOptions markerOptions = new MarkerOptions().position(location);
            map.addMarker(markerOptions);
            // The camera centres on the facility at zoom 16.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16.0F));
            if (canManage) {
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Intent intent = new Intent(getContext(), LocationPickerActivity.class);
                        intent.putExtra("lat", facility.latitude);
                        intent.putExtra("lng", facility.longitude);
                        intent.putExtra("marker", facility.name);
                        // Request code 35 is matched in onPendingResult when the picker returns.
                        startActivityForResult(intent, 35);
                    }
                });
            }
        }

        // Floor 0 is the ground floor and -1 the basement.
        private void bindFloor() {
            // Other floors show as formatted numbers, so 3 shows "3" and -2 shows "-2".
            if (facility.floor == 0) {
                floorView.setText(R.string.ground_floor);
            } else if (facility.floor == -1) {
                floorView.setText(R.string.basement);
            } else {
                NumberFormat format = NumberFormat.getInstance();
                floorView.setText(format.format(facility.floor));
            }
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            if (code == 75 && getActivity() != null && host != null) {
                getActivity().runOnUiThread(this::reloadFacility);
            }
        }

        // Saves the location picked in the location picker.
        @Override
        public void onPendingResult(int requestCode, int resultCode, Intent data) {
            // Results with another request code, not OK or without data are ignored. Missing
            // coordinates default to 0.
            if (requestCode == 35 && resultCode == Activity.RESULT_OK && data != null) {
                double latitude = data.getDoubleExtra("lat", 0);
                double longitude = data.getDoubleExtra("lng", 0);
                // Saves only when a coordinate changed, and moves the marker before the request
                // returns.
                if (facility.latitude != latitude || facility.longitude != longitude) {
                    host.getFacility().latitude = latitude;
                    host.getFacility().longitude = longitude;
                    facility = host.getFacility();
                    updateMarker();
                    host.persistFacility();
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_view_facility_loc, container, false);
            host = (FacilityActions) getActivity();
            if (host == null || getContext() == null) {
                return root;
            }
            canManage = getArguments().getBoolean("canManage");
            facility = host.getFacility();

            blockView = root.findViewById(R.id.selectBlock);
            floorView = root.findViewById(R.id.floor_no);
            mapView = root.findViewById(R.id.mapView);
            mapView.onCreate(savedInstanceState);
            root.findViewById(R.id.close).setOnClickListener(this);

            bindBlock();
            PermissionDetails perms = SessionHelper.getPermissions(getContext(), facility.societyId);
            // Block and floor become editable for users who can manage flats, not for facility
            // managers.
            if (perms.permissions.canManageFlats()) {
                int accent = ContextCompat.getColor(getContext(), R.color.colorAccent);
                blockView.setTextColor(accent);
                floorView.setTextColor(accent);
                blockView.setOnClickListener(this);
                floorView.setOnClickListener(this);
            }
            // onMapReady receives the map asynchronously and places the marker then.
            mapView.getMapAsync(this::onMapReady);
            return root;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.close) {
                host.closeFragment();
            } else if (id == R.id.selectBlock) {
                // The picker loads the society's blocks and reports errors through host.setFilter.
                BlockPickerDialog picker = BlockPickerDialog.newInstance(facility.societyId, false, true);
                picker.setListener(new BlockPickerDialog.BlockPickerListener() {
                    @Override
                    public void onError(String error) {
                        host.setFilter(error);
                    }

                    @Override
                    public void onBlockSelected(SocietyBuilding building, String label) {
                        // Choosing no block clears buildingId to 0, which bindBlock shows as not
                        // set.
                        if (building == null) {
                            facility.buildingId = 0;
                            host.persistFacility();
                            blockView.setText(R.string.no_value_set);
                        } else {
                            blockView.setText(label);
                            facility.buildingId = building.id;
                            host.persistFacility();
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
                picker.show(getActivity().getSupportFragmentManager(), "blockPicker");
            } else if (id == R.id.floor_no) {
                DialogUtils.showOptionalTextInputDialog(getContext(), "Change Floor", "", InputType.TYPE_CLASS_NUMBER, "" + facility.floor, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        // Empty or unparsable input sets floor 0, which shows as ground floor. The
                        // label updates before the save.
                        if (text.isEmpty()) {
                            facility.floor = 0;
                        } else {
                            try {
                                NumberFormat nf = NumberFormat.getInstance();
                                facility.floor = nf.parse(text).intValue();
                            } catch (ParseException e) {
                                facility.floor = 0;
                            }
                        }
                        bindFloor();
                        host.persistFacility();
                    }

                    @Override
                    public void onTextCancelled() {
                    }
                });
            }
        }

        @Override
        public void onPause() {
            // MapView must receive the fragment's lifecycle calls to work, so each one is
            // forwarded.
            mapView.onPause();
            super.onPause();
        }

        @Override
        public void onResume() {
            mapView.onResume();
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            mapView.onSaveInstanceState(outState);
            super.onSaveInstanceState(outState);
        }
    }

    // Dialog with the details of a booking; allows viewing the bill and cancelling the booking.
    public static class BookingDetailsFragment extends DialogHostFragment {
        /**
         * Set in onCreate from the newInstance arguments.
         */
        private long societyId;
        /**
         * Read back from the arguments in onCreate. Every field shown in the dialog comes from it.
         */
        private SocietyFacilityBooking booking;

        // Opens the bill of the booking.
        private void onViewBillClicked(View v) {
            // The dialog closes before the bill screen opens.
            dismiss();
            Intent intent = new Intent(getContext(), SocietyBillActivity.class);
            intent.putExtra("paymentId", booking.paymentId);
            intent.putExtra("apartmentId", booking.apartmentId);
            intent.putExtra("societyId", booking.societyId);
            startActivity(intent);
        }

        // Cancels the booking on the server.
        private void cancelBooking() {
            // A progress dialog covers the request and is dismissed in both callbacks.
            final Dialog progressDialog = FilePicker.showProgressDialog(getContext(), getString(R.string.please_wait));
            String url = "rest/societies/" + societyId + "/facility/" + booking.facilityId + "/booking/" + booking.id;
            new ApiTask(url, initState(), null) {
                @Override
                protected void onError(int code, String error) {
                    progressDialog.dismiss();
                    Toast.makeText(BookingDetailsFragment.this.getContext(), error, Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onSuccess() {
                    // On success the code 65 broadcast makes the activity reload its slots, so the
                    // cancelled booking disappears.
                    dismiss();
                    progressDialog.dismiss();
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 65);
                    LocalBroadcastManager.getInstance(BookingDetailsFragment.this.getContext()).sendBroadcast(intent);
                }
            };
        }

        // Asks for confirmation before cancelling the booking.
        private void onCancelClicked(View v) {
            DialogUtils.showMessageDialog(getContext(), getString(R.string.cancel_booking), getString(R.string.are_you_sure), true, this::cancelBooking);
        }

        /**
         * The booking is stored as a Serializable argument so the dialog can be rebuilt from its
         * arguments.
         */
        public static BookingDetailsFragment newInstance(long societyId, SocietyFacilityBooking booking) {
            final BookingDetailsFragment fragment = new BookingDetailsFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            args.putSerializable("booking", booking);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            booking = (SocietyFacilityBooking) args.getSerializable("booking");
            societyId = args.getLong("societyId");
        }

        // The bill button is shown to the booking user and to bill managers for paid or pending bookings;
        // cancelling is hidden from gate keepers and, for started bookings, from non managers.
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_view_booking, container, false);
            TextView name = root.findViewById(android.R.id.text1);
            TextView purpose = root.findViewById(android.R.id.text2);
            TextView info = root.findViewById(R.id.text);
            Button payButton = root.findViewById(android.R.id.button1);
            Button cancelButton = root.findViewById(android.R.id.button2);
            // Flat and purpose rows are hidden when their value is null or empty.
            if (booking.flatShortName == null || booking.flatShortName.isEmpty()) {
                name.setVisibility(View.GONE);
            } else {
                name.setText(getString(R.string.flat_colon_arg, booking.flatShortName));
            }
            if (booking.purpose == null || booking.purpose.isEmpty()) {
                purpose.setVisibility(View.GONE);
            } else {
                purpose.setText(getString(R.string.purpose_colon, booking.purpose));
            }
            PermissionDetails details = SessionHelper.getPermissions(getContext(), societyId);
            StringBuilder builder = new StringBuilder(getString(R.string.booked_by_arg, booking.userName));

            DateFormat dateFormat = SimpleDateFormat.getDateInstance();
            // Times use a fixed US 12-hour format and the date uses the default date format.
            DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            builder.append("\n\n");
            // The end time is shown one second later, so a stored end of 10:59:59 prints as 11:00
            // AM.
            builder.append(getString(R.string.booking_info, timeFormat.format(booking.startTime), timeFormat.format(booking.endTime.getTime() + 1000L), dateFormat.format(booking.startTime)));
            // The bill button appears only for pending or paid bookings, and only to the booking's
            // own user or to users who can manage bills.
            if (booking.pending || booking.paymentId > 0) {
                if (booking.userId == details.permissions.userId || details.permissions.canManageBills()) {
                    // A pending booking warns about payment. Its owner also gets the pay-now line
                    // and the button keeps its layout text, while others see "view bill".
                    if (booking.pending) {
                        builder.append("\n\nNOTE: Payment is pending for this booking.");
                        if (booking.userId == details.permissions.userId) {
                            builder.append(" Please pay now to ensure booking not get cancelled.");
                        } else {
                            payButton.setText(R.string.view_bill);
                        }
                    } else {
                        payButton.setText(R.string.view_bill);
                    }
                    payButton.setVisibility(View.VISIBLE);
                    payButton.setOnClickListener(this::onViewBillClicked);
                }
            }

            if (builder.length() > 0) {
                info.setText(builder.toString());
            }
            // Gate keepers never see cancel, and other non-managers lose it once the start time is
            // reached. A 10:00 booking viewed at 10:05 by a plain member has no cancel button.
            if (details.permissions.memberType == SocietyMemberType.GateKeeper || (!details.permissions.canManageFacilities() && booking.startTime.getTime() <= (new Date()).getTime())) {
                cancelButton.setVisibility(View.GONE);
            }
            cancelButton.setOnClickListener(this::onCancelClicked);
            ImageView userIcon = root.findViewById(android.R.id.icon);
            // The thumbnail cache signature is the booking date, so Glide reuses the cached photo
            // for the same booking.
            RequestManagers.forContext(getContext()).load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + booking.userId + "/photo/thumbnail").signature(new ObjectKey(booking.bookingDate)).into(userIcon);
            return root;
        }
    }
}
