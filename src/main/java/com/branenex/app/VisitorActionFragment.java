/*
 * Drives a gate-desk screen that logs people into and out of a society in three ways: a
 * fingerprint scanner, a camera photo matched by face on the server, and manual search or pickers
 * for staff, members and visitors. Every button click lands in onClick, which either opens another
 * activity or starts a chain of nested ApiCallback requests whose success handlers fill a shared
 * result panel. Both the fingerprint and face flows first upload their capture to a new file cache
 * and then pass the cache id to a lookup call. The visitor, photoFile and reportPhotoFile fields
 * carry state from a lookup to its confirm or report button and to the camera result.
 */
package com.branenex.app;

import fingerprint.FingerprintData;
import fingerprint.FingerprintListener;
import fingerprint.FingerprintScanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.branenex.model.Apartment;
import com.branenex.model.FileInfo;
import com.branenex.model.MemberGateEntry;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyStaff;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorSearchResult;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.AppConfig;
import app.api.FilePicker;
import app.api.BillDataProvider;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.StaffApi;
import app.api.VisitorService;
import app.callback.TaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * The host activity must implement VisitorActionListener, which onAttach checks; it supplies
 * progress and error display, the session for some calls, and restartCapture. Fingerprint events
 * arrive through the FingerprintListener callbacks, which post their view work with runOnUiThread.
 */
public class VisitorActionFragment extends BaseFragment
        implements FingerprintListener, View.OnClickListener {

    /**
     * Views of the fingerprint scan panel; the status helpers below toggle them together so that a
     * capture, a success and an error each leave one consistent state.
     */
    private ImageView userImage;
    private ImageView statusImage;
    private TextView statusMessage;
    private Button scanFingerprintButton;
    private ProgressBar scanProgress;
    private ImageView demoImageView;
    private TextView successMessage;
    private TextView secondarySuccessMessage;
    private View scanView;
    private View actionView;
    /**
     * Host activity, set in onAttach and set back to null in onDetach.
     */
    private VisitorActionListener listener;
    /**
     * Guards initFingerprintScanner so that one scanner is built per view; onCreateView resets it
     * to false, so a recreated view builds a fresh scanner.
     */
    private boolean fingerprintStarted;
    /**
     * Read from the fragment arguments in onCreate; sent with the requests and passed to each
     * activity this screen opens.
     */
    private long societyId;
    /**
     * Created only when the finger button is pressed, so it stays null until then; onDestroyView
     * and onDetach check for null before stopping or releasing it.
     */
    private FingerprintScanner fingerprintScanner;
    /**
     * photoFile is the camera output of the face flow in progress; it is saved across recreation
     * and cleared when a lookup ends. reportPhotoFile keeps the last processed photo for the
     * report button and is cleared only when a report succeeds.
     */
    private File photoFile, reportPhotoFile;
    /**
     * Counts capture attempts since the scan button was pressed; retryFingerprintCapture allows at
     * most two, as traced there.
     */
    private int retryCount = 0;

    private ImageView photoView;
    private TextView nameText, detailText, statusTag;
    private LottieAnimationView animationView;
    private Button primaryButton, secondaryButton, reportButton;
    private View authResultView;
    /**
     * Person the confirm button acts on. A staff pick, a quick search hit or a face match sets it;
     * a new face photo, a successful confirm or a failed staff flat lookup clears it, and the
     * confirm button then asks for a new scan.
     */
    private Visitor visitor;

    private EditText quickSearchInput;
    private View searchSpinner;

    private void showScanView() {
        actionView.setVisibility(View.GONE);
        scanView.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears the scan status, so coming back after a sensor detach shows no old result.
     */
    private void showActionView() {
        resetStatusViews();
        actionView.setVisibility(View.VISIBLE);
        scanView.setVisibility(View.GONE);
    }

    private void showFingerprintError() {
        showErrorStatus("Failed to capture fingerprint. Try again");
    }

    /**
     * The error icon is set even when the activity is gone; only the toast is skipped then,
     * because makeText needs a live context.
     */
    private void showScanError(String message) {
        statusImage.setImageResource(android.R.drawable.ic_delete);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the UI thread with the decoded preview and the raw template. Three calls run in
     * sequence, each started from the previous one's onSuccess: create a file cache, upload the
     * template image into it as print1.bmp, then ask the server which visitor matches that cache
     * id. A failure at any step goes to showErrorStatus and ends the chain.
     */
    private void onFingerprintCaptured(Bitmap bitmap, FingerprintData template) {
        userImage.setImageBitmap(bitmap);
        statusMessage.setText("Fingerprint captured successfully. Authenticating with server");

        FileCacheService fileCacheService = getClientHolder().retrofit.create(
                FileCacheService.class);
        retrofit2.Call<Long> call = fileCacheService.createFileCache();
        new ApiCallback<Long>(call, getClientHolder(), null) {

            @Override
            public void onError(int errorCode, String message) {
                showErrorStatus(message);
            }

            @Override
            public void onSuccess(Long fileCacheId) {
                // The upload sends the template's image bytes, not the bitmap shown on screen.
                MultipartBody.Part part = FileUtils
                        .bytesPart("print1.bmp", template.getImage(), "image/bmp");
                retrofit2.Call<FileInfo> attachmentCall = fileCacheService.uploadAttachment(fileCacheId,
                        part);

                new ApiCallback<FileInfo>(attachmentCall, getClientHolder(), null) {
                    @Override
                    public void onError(int errorCode, String message) {
                        showErrorStatus(message);
                    }

                    @Override
                    public void onSuccess(FileInfo fileInfo) {
                        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());
                        // Both gate numbers come from the default preferences and fall back to 0
                        // when unset.
                        retrofit2.Call<Visitor> call = getClientHolder().retrofit
                                .create(VisitorService.class).getVisitorByFingerprint(
                                        societyId,
                                        fileCacheId,
                                        preferences.getInt("entryGate", 0),
                                        preferences.getInt("exitGate", 0));
                        new ApiCallback<Visitor>(call, getClientHolder(), null) {
                            @Override
                            public void onError(int errorCode, String message) {
                                showErrorStatus(message);
                            }

                            @Override
                            public void onSuccess(Visitor visitor) {
                                // A non-null exitTime in the reply means this scan closed an open
                                // stay, so the message reports an exit; otherwise the scan counts
                                // as an arrival.
                                if (visitor.exitTime != null) {
                                    successMessage.setText("Staff exit marked");
                                } else {
                                    successMessage.setText("Attendance marked");
                                }
                                successMessage.setVisibility(View.VISIBLE);
                                secondarySuccessMessage.setVisibility(View.VISIBLE);
                                statusImage.setImageResource(R.drawable.selected_item);
                                statusMessage.setText(visitor.name);
                                scanFingerprintButton.setVisibility(View.VISIBLE);
                                scanProgress.setVisibility(View.GONE);

                                // The server photo replaces the local fingerprint preview only
                                // when visitorPhoto is positive; otherwise the scanned print stays
                                // in userImage.
                                if (visitor.visitorPhoto>0) {
                                    ApiSession session = ApiSession.initialize(getActivity().getApplicationContext(), ApiConfig.getBaseUrl());
                                    String url = session.getBaseUrl() + "/rest/visitor/" + visitor.id +
                                            "/image";
                                    RequestManagers.forFragmentActivity(getActivity()).load(url).fitCenter()
                                            .into(userImage);
                                }
                            }
                        };
                    }
                };
            }
        };
    }

    private void onScanException(Exception e) {
        showErrorStatus(e.getMessage());
    }

    /**
     * Runs on a worker thread started by retryFingerprintCapture, so it touches views only through
     * runOnUiThread.
     */
    private void captureFingerprint() {
        try {
            final FingerprintData template = new FingerprintData();
            // A response of 0 means a print was captured into template; any other value is a
            // scanner error code that getErrorMessage() turns into text.
            final int response = fingerprintScanner.capture(template, 10000, true);
            // Drops the result when the screen was closed while the scanner call was running,
            // since there is no activity to post it to.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            if (response != 0) {
                final String errorMessage;

                // these two codes are retried automatically
                if (response == -1324 || response == -1318) {
                    // The retry starts on a new thread before this message is posted, so the user
                    // reads the error text while the next attempt is already running.
                    errorMessage = fingerprintScanner.getErrorMessage(response) + ". Please Try Again";
                    retryFingerprintCapture();
                } else {
                    errorMessage = "Failed to capture fingerprint. " +
                            fingerprintScanner.getErrorMessage(response);
                }

                getActivity().runOnUiThread(() -> showScanError(errorMessage));
            } else {
                // The image bytes are decoded here, off the UI thread, and the same template
                // object is passed on for the upload.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(template.getImage(), 0,
                        template.getImage().length);

                getActivity().runOnUiThread(() -> onFingerprintCaptured(bitmap, template));
            }
        } catch (final Exception e) {
            // Any failure inside the scanner calls ends up in the status line as the exception
            // message; nothing is shown once the activity has been detached.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> onScanException(e));
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment VisitorActionFragment.
     */
    public static VisitorActionFragment newInstance(long societyId) {
        // societyId goes into the arguments rather than a field, so the system can rebuild the
        // fragment with it; onCreate reads it back.
        VisitorActionFragment fragment = new VisitorActionFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * direction is the literal "in" or "out" from the member buttons. The picker opens first, and
     * only a selection sends the gate request, which carries this screen's societyId, the member's
     * own society id, the user id and the entry gate number from preferences (0 when unset).
     */
    private void recordMemberGate(String direction) {
        SocietyMemberPicker picker = SocietyMemberPicker.newInstance(societyId, false, 0, true);
        picker.setListener(new SocietyMemberPicker.MemberSelectionListener() {

            @Override
            public void onMemberSelected(SocietyMemberDetail detail, String watermarkTimestamp, String encodedPhoto) {
                SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext());
                retrofit2.Call<MemberGateEntry> call = getClientHolder().retrofit.create(VisitorService.class)
                        .getMemberGateEntry(societyId, detail.memberInfo.societyId,
                                detail.userInfo.id, direction, preferences.getInt("entryGate", 0));
                // Unlike the fingerprint flow, this call passes the host session and reports
                // errors through the host's showError instead of the scan status line.
                new ApiCallback<MemberGateEntry>(call, getClientHolder(), listener.getSession()) {
                    @Override
                    public void onError(int errorCode, String message) {
                        listener.showError(message);
                    }

                    @Override
                    public void onSuccess(MemberGateEntry response) {
                        showMemberGateResult(response);
                    }
                };
            }
        });
        picker.show(getActivity().getSupportFragmentManager(), "societyMemberPicker");
    }

    /**
     * Puts the scan panel back in its idle state: no messages, the demo picture visible, the scan
     * button ready and both images blanked with a transparent color.
     */
    private void resetStatusViews() {
        successMessage.setVisibility(View.GONE);
        secondarySuccessMessage.setVisibility(View.GONE);
        demoImageView.setVisibility(View.VISIBLE);
        scanFingerprintButton.setVisibility(View.VISIBLE);
        scanProgress.setVisibility(View.GONE);
        statusMessage.setText("");
        userImage.setImageResource(android.R.color.transparent);
        statusImage.setImageResource(android.R.color.transparent);
    }

    /**
     * Every failure in the fingerprint flow ends here; it shows the scan button again and hides
     * the spinner, so the user can start another scan.
     */
    private void showErrorStatus(String message) {
        successMessage.setVisibility(View.GONE);
        secondarySuccessMessage.setVisibility(View.GONE);
        demoImageView.setVisibility(View.GONE);
        statusImage.setImageResource(android.R.drawable.ic_delete);
        statusMessage.setText(message);
        scanFingerprintButton.setVisibility(View.VISIBLE);
        scanProgress.setVisibility(View.GONE);
    }

    /**
     * Both the first capture and each automatic retry go through here, and each attempt runs on
     * its own thread. Example: the scan button sets retryCount to 0; this call makes it 1 and
     * captures; a retryable error makes it 2 and captures again; a second retryable error makes it
     * 3, which is above 2, so the generic failure message is shown instead of a third capture.
     */
    private void retryFingerprintCapture() {
        if (getActivity() == null) {
            return;
        }
        retryCount++;
        if (retryCount > 2) {
            getActivity().runOnUiThread(this::showFingerprintError);
            return;
        }
        (new Thread(this::captureFingerprint)).start();
    }

    /**
     * Opens the register list in mode IN; the exit buttons pass type -1 with the visitors title,
     * or type 1 with the staff title.
     */
    private void openVisitorRegister(int type, String title) {
        Intent intent = new Intent(getActivity(), VisitorRegisterActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("mode", "IN");
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Shows a staff visitor as entering, or as exiting when a positive id marks a stay already
     * recorded; the confirm button then sends the matching request. Clearing photoFile leaves no
     * stale camera file for a later result.
     */
    private void showVisitorDetails(Visitor visitor) {
        // Stored so that the confirm button (nbmButton1) can send this visitor's entry or exit.
        this.visitor = visitor;
        authResultView.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        FilePicker.hideKeyboard(quickSearchInput);

        ApiSession session = ApiSession.getInstance();
        // The thumbnail URL carries the photo source type and id. For a staff pick these are 1 and
        // the staff id, which selects the staff member's photo.
        String url = session.getBaseUrl() + "/rest/visitor/" + this.visitor.id +
                "/image/thumbnail?societyId=" + societyId +
                "&srcType=" + this.visitor.photoSrcType + "&srcId=" + this.visitor.photoSrcId;
        RequestManagers.forFragment(this).load(url).into(photoView);

        nameText.setText(this.visitor.name);
        if (this.visitor.id > 0) {
            detailText.setText(R.string.staff_exiting);
            statusTag.setText(R.string.out_marker);
            statusTag.setBackgroundResource(R.drawable.visitor_out_bg);
            primaryButton.setText(R.string.confirm_exit);
            primaryButton.setBackgroundResource(R.drawable.rounded_corner_blue);
        } else {
            detailText.setText(R.string.staff_entering);
            statusTag.setText(R.string.in_marker);
            statusTag.setBackgroundResource(R.drawable.visitor_in_bg);
            primaryButton.setText(R.string.confirm_entry);
            primaryButton.setBackgroundResource(R.drawable.rounded_corner_green);
        }
        animationView.setAnimation(R.raw.down_arrow);
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.playAnimation();
        photoFile = null;
    }

    /**
     * Without camera permission, asks for it with request code 40 and returns;
     * onRequestPermissionsResult calls back in here once it is granted. With permission, a temp
     * file is created and handed to the camera app through the FileProvider authority, so the full
     * photo is written there and the result arrives in onPendingResult with request code 30.
     */
    private void openCamera() {
        if (getActivity() == null || requireContext() == null) {
            return;
        }
        Context context = requireContext();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 40);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            photoFile = FilePicker.createTempImageFile(context);
            Uri photoURI = FileProvider.getUriForFile(context,
                    AppConfig.fileProviderAuthority, photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, 30);
        } else {
            // When no camera app can take the picture, the error goes through the host and
            // photoFile is left unchanged.
            listener.showError("Cannot capture image");
        }
    }

    private void openRegisterActivity() {
        Intent intent = new Intent(getActivity(), VisitorRegisterActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    private void openVisitorActivity() {
        Intent intent = new Intent(getActivity(), VisitorActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * The scanner must initialize before any capture; a non-zero result is shown with its text and
     * code, and no capture runs. This relies on initFingerprintScanner having run, which the
     * finger button does before it shows the panel holding the scan button.
     */
    private void startFingerprintScanner() {
        demoImageView.setVisibility(View.GONE);

        int response = fingerprintScanner.initialize();
        if (response != 0) {
            String errorMessage = "Failed to initialize fingerprint scanner. " +
                    fingerprintScanner.getErrorMessage(response) + " Code: " + response;
            showErrorStatus(errorMessage);
            return;
        }

        retryFingerprintCapture();
    }

    /**
     * The result panel shows no action buttons here, since the gate entry is already recorded when
     * this runs. The photo request uses the entry's etag as its cache signature, so a changed
     * profile photo is fetched again and an unchanged one can come from the cache.
     */
    private void showMemberGateResult(MemberGateEntry member) {
        authResultView.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);

        RequestManagers.forFragment(this)
                .load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + member.userId + "/photo/thumbnail")
                .signature(new LongCacheKey(member.etag)).into(photoView);
        detailText.setText(member.flatsNo);

        // A set inTime is read as an arrival; an entry with no inTime is shown as a departure.
        if (member.inTime != null) {
            nameText.setText(member.name + "\nEntered In Society");
            statusTag.setText(R.string.in_marker);
            statusTag.setBackgroundResource(R.drawable.visitor_in_bg);
        } else {
            nameText.setText(member.name + "\nLeft Society");
            statusTag.setText(R.string.out_marker);
            statusTag.setBackgroundResource(R.drawable.visitor_out_bg);
        }

        animationView.setAnimation(R.raw.success);
        animationView.playAnimation();
    }

    /**
     * Clearing the image request on photoView stops a pending load from filling the panel after it
     * is hidden.
     */
    private void hideFaceResult() {
        authResultView.setVisibility(View.GONE);
        RequestManagers.forFragment(this)
                .clear(photoView);
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement VisitorActionListener,
     * so code that runs while the fragment is attached can assume listener is set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VisitorActionListener) {
            listener = (VisitorActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Broadcast type 83 returns the screen to the action buttons from whichever panel is open,
     * checking the scan panel first and then the result panel, and asks the host to restart
     * capture; if neither panel is visible, nothing happens.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int broadcastType) {
        if (broadcastType == 83) {
            if (scanView.getVisibility() == View.VISIBLE) {
                scanView.setVisibility(View.GONE);
                actionView.setVisibility(View.VISIBLE);
                listener.restartCapture();
            } else if (authResultView.getVisibility() == View.VISIBLE) {
                hideFaceResult();
                actionView.setVisibility(View.VISIBLE);
                listener.restartCapture();
            }
        }
    }

    /**
     * societyId stays 0 when the fragment was created without arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
        }
    }

    /**
     * Builds the scanner at most once per view and registers this fragment for its sensor events.
     * Without an activity it does nothing and leaves fingerprintStarted false, so a later press
     * tries again.
     */
    private void initFingerprintScanner() {
        if (getActivity() == null || fingerprintStarted) {
            return;
        }
        fingerprintStarted = true;
        fingerprintScanner = new FingerprintScanner(getActivity());
        fingerprintScanner.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_visitor_action, container, false);
        // A camera intent can outlive this view; restoring the saved path lets onPendingResult
        // find the photo after the fragment is recreated.
        if (savedInstanceState != null) {
            String photoPath = (String) savedInstanceState.getSerializable("photoPath");
            if (photoPath != null) {
                photoFile = new File(photoPath);
            }
        }
        View entryButton = view.findViewById(R.id.button_entry);
        View exitButton = view.findViewById(R.id.button_exit);
        View registerButton = view.findViewById(R.id.button_register);
        View actionButton = view.findViewById(R.id.button_action);
        View fingerActionButton = view.findViewById(R.id.button_finger);
        View faceActionButton = view.findViewById(R.id.button_face);

        View entryStaff = view.findViewById(R.id.staff_entry);
        View exitStaff = view.findViewById(R.id.staff_exit);

        scanView = view.findViewById(R.id.scanView);
        actionView = view.findViewById(R.id.actionView);
        userImage = view.findViewById(R.id.userImage);
        statusImage = view.findViewById(R.id.statusImage);
        statusMessage = view.findViewById(R.id.statusMessage);
        scanFingerprintButton = view.findViewById(R.id.scanFingerprint);
        scanProgress = view.findViewById(android.R.id.progress);
        demoImageView = view.findViewById(R.id.demoImage);
        successMessage = view.findViewById(R.id.successMessage);
        secondarySuccessMessage = view.findViewById(R.id.successMessage1);

        quickSearchInput = view.findViewById(R.id.quickText);
        View quickSearchButton = view.findViewById(R.id.quickSearch);
        searchSpinner = view.findViewById(R.id.spinner1);

        authResultView = view.findViewById(R.id.authResult);
        photoView = view.findViewById(R.id.image);
        nameText = view.findViewById(R.id.text);
        detailText = view.findViewById(R.id.text2);
        animationView = view.findViewById(R.id.image2);
        statusTag = view.findViewById(R.id.status);
        primaryButton = view.findViewById(R.id.nbmButton1);
        secondaryButton = view.findViewById(R.id.nbmButton2);
        reportButton = view.findViewById(R.id.nbmButton3);
        ImageView close = view.findViewById(R.id.close);

        // Reset for each new view, so the next finger press creates a scanner bound to the current
        // activity.
        fingerprintStarted = false;

        // Every clickable control is routed to onClick, which dispatches on the view id.
        close.setOnClickListener(this);
        entryButton.setOnClickListener(this);
        entryStaff.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        exitStaff.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        view.findViewById(R.id.member_entry).setOnClickListener(this);
        view.findViewById(R.id.member_exit).setOnClickListener(this);
        view.findViewById(R.id.closeFace).setOnClickListener(this);
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);

        scanFingerprintButton.setOnClickListener(this);
        fingerActionButton.setOnClickListener(this);
        faceActionButton.setOnClickListener(this);
        quickSearchButton.setOnClickListener(this);
        return view;
    }

    /**
     * Only a successful attach switches to the scan panel; a failed attach leaves the screen as it
     * is.
     */
    @Override
    public void onSensorAttached(int event, int devType, boolean success) {
        if (getActivity() == null) {
            return;
        }
        if (success) {
            getActivity().runOnUiThread(this::showScanView);
        }
    }

    /**
     * Unplugging the sensor returns to the action panel with the scan status cleared.
     */
    @Override
    public void onSensorDetached() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(this::showActionView);
    }

    /**
     * Stops the scanner before the view hierarchy is torn down; the scanner object is kept and is
     * released only in onDetach.
     */
    @Override
    public void onDestroyView() {
        FingerprintScanner scanner = this.fingerprintScanner;
        if (scanner != null) {
            scanner.stop();
        }
        super.onDestroyView();
    }

    /**
     * Pairs with onAttach: the scanner is released here and the host reference is dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (fingerprintScanner != null) {
            fingerprintScanner.release();
        }
        listener = null;
    }

    /**
     * Clicks are ignored while no activity is attached. Each branch below either opens another
     * screen or starts one of the network flows; those flows share the visitor field with the
     * confirm button (nbmButton1).
     */
    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }

        int i = v.getId();
        if (i == R.id.close) {
            scanView.setVisibility(View.GONE);
            actionView.setVisibility(View.VISIBLE);
        } else if (i == R.id.button_entry) {
            openVisitorActivity();
        } else if (i == R.id.staff_entry) {
            SocietyStaffPicker picker = SocietyStaffPicker.newInstance(societyId, false);
            picker.setListener(new SocietyStaffPicker.StaffPickerListener() {
                // The selected staff member becomes a staff-type visitor (type 1, photo source
                // type 1, visitorId set to the staff id) with an empty flat list, which the flats
                // request below fills before the result is shown.
                @Override
                public void onStaffSelected(SocietyStaff staff) {
                    visitor = new Visitor();
                    visitor.visitorPhoto = staff.photo;
                    visitor.photoSrcId = staff.id;
                    visitor.photoSrcType = 1;
                    visitor.name = staff.name;
                    visitor.address = staff.address;
                    visitor.dialCode = staff.dialCode;
                    visitor.mobile = staff.mobile;
                    visitor.societyId = staff.societyId;
                    visitor.visitorId = staff.id;
                    visitor.type = 1;
                    visitor.flatIds = new ArrayList<>();
                    visitor.purpose = "Society Staff";
                    visitor.otherInfo = staff.empId;

                    retrofit2.Call<List<Apartment>> call = getClientHolder().retrofit.create(StaffApi.class)
                            .getStaffFlats(societyId, staff.id);
                    new ApiCallback<List<Apartment>>(call, getClientHolder(), listener.getSession()) {
                        @Override
                        public void onError(int errorCode, String message) {
                            listener.showError(message);
                            // Dropping the half-built visitor makes the confirm button ask for a
                            // new scan instead of sending the visitor without flats.
                            visitor = null;
                        }

                        @Override
                        public void onSuccess(List<Apartment> response) {
                            // An empty list still shows the result, with no flats attached.
                            for (Apartment apartment : response) {
                                visitor.flatIds.add(apartment.id);
                            }
                            showVisitorDetails(visitor);
                        }
                    };
                }

                @Override
                public void onAddNewSelected() {

                }
            });
            picker.show(getActivity().getSupportFragmentManager(), "addStaff");
        } else if (i == R.id.button_exit) {
            openVisitorRegister(-1, getString(R.string.visitors_in_society));
        } else if (i == R.id.staff_exit) {
            openVisitorRegister(1, getString(R.string.staff_in_society));
        } else if (i == R.id.button_register) {
            openRegisterActivity();
        } else if (i == R.id.scanFingerprint) {
            // Puts the panel into its busy state before the scanner initializes, and resets
            // retryCount so that this press gets its own two attempts.
            scanFingerprintButton.setVisibility(View.GONE);
            scanProgress.setVisibility(View.VISIBLE);
            successMessage.setVisibility(View.GONE);
            secondarySuccessMessage.setVisibility(View.GONE);
            statusMessage.setText("Scanning Fingerprint");
            userImage.setImageResource(android.R.color.transparent);
            statusImage.setImageResource(android.R.color.transparent);
            retryCount = 0;
            startFingerprintScanner();
        } else if (i == R.id.button_finger) {
            // The scanner is created here, before the scan panel appears, because the scan button
            // on that panel depends on it.
            initFingerprintScanner();
            resetStatusViews();
            actionView.setVisibility(View.GONE);
            scanView.setVisibility(View.VISIBLE);
        } else if (i == R.id.button_face || i == R.id.nbmButton2) {
            // The retake button (nbmButton2) shares this branch, so a retake clears the previous
            // result before the camera opens.
            hideFaceResult();
            openCamera();
        } else if (i == R.id.quickSearch) {
            // Blank or whitespace-only input is flagged on the field and no request is sent.
            String value = quickSearchInput.getText().toString().trim();
            if (value.isEmpty()) {
                quickSearchInput.setError(getString(R.string.error_field_required));
                return;
            }
            searchSpinner.setVisibility(View.VISIBLE);
            int entryGateNo = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("entryGate", 0);
            retrofit2.Call<VisitorSearchResult> call = getClientHolder().retrofit.create(VisitorService.class).searchVisitorContext(
                    societyId,
                    value,
                    entryGateNo
            );
            new ApiCallback<VisitorSearchResult>(call, getClientHolder(), null) {
                @Override
                public void onError(int errorCode, String message) {
                    searchSpinner.setVisibility(View.GONE);
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(VisitorSearchResult response) {
                    // Type 0 means the match is a visitor; any other type is read as a member gate
                    // entry. A staff-type visitor (type 1) with a positive visitorId is confirmed
                    // on this screen, and every other visitor is passed to VisitorActivity with
                    // its id and society.
                    if (response.type == 0) {
                        Visitor visitor = response.visitor;
                        if (visitor.type == 1 && visitor.visitorId > 0) {
                            showVisitorDetails(visitor);
                        } else {
                            Intent intent = new Intent(requireContext(), VisitorActivity.class);
                            intent.putExtra("visitor", response.visitor);
                            intent.putExtra("visitorId", response.visitor.id);
                            intent.putExtra("societyId", societyId);
                            startActivity(intent);
                        }
                    } else {
                        MemberGateEntry member = response.member;
                        showMemberGateResult(member);
                    }
                    // The spinner is hidden and the field cleared only after a result is handled;
                    // on error the typed text stays for another try.
                    searchSpinner.setVisibility(View.GONE);
                    quickSearchInput.setText("");
                }
            };
        } else if (i == R.id.button_action) {
            Intent intent = new Intent(requireContext(), MemberRegisterActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (i == R.id.closeFace) {
            hideFaceResult();
        } else if (i == R.id.member_entry) {
            recordMemberGate("in");
        } else if (i == R.id.member_exit) {
            recordMemberGate("out");
        } else if (i == R.id.nbmButton1) {  //register visitor entry/exit

            if (visitor == null) {
                listener.showError("Please scan face again");
                hideFaceResult();
                return;
            }
            VisitorService visitorService = getClientHolder().retrofit.create(VisitorService.class);
            retrofit2.Call<Visitor> call;
            if (visitor.id > 0) {
                visitor.exitTime = new Date();
                call = visitorService.updateVisitorEndTime(0, societyId, visitor);
            } else {
                call = visitorService.addVisitor(0, visitor);
            }
            new ApiCallback<Visitor>(call, getClientHolder(), listener.getSession()) {
                @Override
                public void onError(int errorCode, String message) {
                    listener.showError(message);
                }

                @Override
                public void onSuccess(Visitor response) {
                    // Clearing visitor after success means a second tap shows the scan-again error
                    // instead of resending the same entry or exit.
                    visitor = null;
                    hideFaceResult();
                    // The toast follows the server's reply: a response with no exitTime means an
                    // entry was recorded.
                    if (response.exitTime == null) {
                        Toast.makeText(requireContext(), R.string.staff_entered, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.staff_exited, Toast.LENGTH_SHORT).show();
                    }
                }
            };
        } else if (i == R.id.nbmButton3) { //report face recognition issue
            // Nothing can be reported until a face photo has been processed.
            if (reportPhotoFile == null) {
                return;
            }
            DialogUtils.showMessageDialog(requireContext(), "Report Issue", "Various factors like improper " +
                            "light, wrong pose, mask on face, wearing cap etc, can impact face recognition. Make sure " +
                            "you are taking a good quality photo. " +
                            "If you feel our system is not able to match a good photo or " +
                            "it is being matched with wrong person. You can " +
                            "report it to Havenly for further analysis.\n\nReport it?", true,
                    new DialogUtils.MessageListener() {
                        @Override
                        public void onAcknowledged() {
                            FileCacheService fileCacheService = getClientHolder().retrofit.create(FileCacheService.class);
                            retrofit2.Call<Long> call = fileCacheService.createFileCache();
                            new ApiCallback<Long>(call, getClientHolder(), null) {
                                @Override
                                public void onError(int errorCode, String message) {
                                    listener.showError(message);
                                    listener.dismiss();
                                }

                                @Override
                                public void onSuccess(Long fileCacheId) {
                                    MultipartBody.Part part = FileUtils.filePart(reportPhotoFile,
                                            "image/jpeg");
                                    retrofit2.Call<FileInfo> attachmentCall =
                                            fileCacheService.uploadAttachment(fileCacheId, part);
                                    new ApiCallback<FileInfo>(attachmentCall, getClientHolder(), null) {
                                        @Override
                                        public void onError(int errorCode, String message) {
                                            listener.showError(message);
                                            listener.dismiss();
                                        }

                                        @Override
                                        public void onSuccess(FileInfo resp) {
                                            VisitorService visitorService = getClientHolder().retrofit.create(VisitorService.class);
                                            // The report is sent even when no match is held, with
                                            // visitorId 0.
                                            long visitorId = (visitor != null) ? visitor.visitorId : 0;
                                            retrofit2.Call<ResourceState> call = visitorService.reportFaceRecognition(societyId, visitorId, fileCacheId);
                                            new ApiCallback<ResourceState>(call, getClientHolder(), null) {
                                                @Override
                                                public void onError(int errorCode, String message) {
                                                    listener.showError(message);
                                                    listener.dismiss();
                                                }

                                                @Override
                                                public void onSuccess(ResourceState response) {
                                                    // Clearing the file makes a second tap on report do
                                                    // nothing until a new photo is taken.
                                                    reportPhotoFile = null;
                                                    Toast.makeText(requireContext(),
                                                            "Reported successfully to Havenly",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            };
                                        }
                                    };
                                }
                            };
                        }
                    });
        }
    }

    /**
     * Only the camera permission request (code 40) is handled; a denial or an empty result leaves
     * the screen as it is, and the user must press the button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 40 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    /**
     * Handles the camera result (code 30). BitmapFileSaveTask processes the saved photo first;
     * then the face flow runs a three-step chain like the fingerprint flow: a new file cache, an
     * upload of the photo, then searchVisitorByFace with the entry gate number. A cancelled or
     * failed capture only clears photoFile.
     */
    @Override
    public void onPendingResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
            // The progress shown here is closed with listener.dismiss on every ending of the chain
            // below.
            listener.showProgress("Face Verification In Progress");
            new BitmapFileSaveTask(getActivity(), photoFile.getAbsolutePath(),
                    1152, new TaskCallback<String>() {
                @Override
                protected void onSuccess(String targetPath) {
                    // The photo is kept for the report button before the lookup, so it can be
                    // reported whether or not the search finds a match. The old visitor is cleared
                    // so that confirm cannot act on an earlier match.
                    reportPhotoFile = photoFile;
                    visitor = null;
                    FileCacheService fileCacheService = getClientHolder().retrofit.create(FileCacheService.class);
                    retrofit2.Call<Long> call = fileCacheService.createFileCache();
                    new ApiCallback<Long>(call, getClientHolder(), null) {
                        @Override
                        public void onError(int errorCode, String message) {
                            // Each failure clears photoFile because that photo's flow is over;
                            // reportPhotoFile still holds it for a report.
                            listener.showError(message);
                            listener.dismiss();
                            photoFile = null;
                        }

                        @Override
                        public void onSuccess(Long fileCacheId) {
                            MultipartBody.Part part = FileUtils.filePart(photoFile, "image/jpeg");
                            retrofit2.Call<FileInfo> attachmentCall =
                                    fileCacheService.uploadAttachment(fileCacheId, part);
                            new ApiCallback<FileInfo>(attachmentCall, getClientHolder(), null) {
                                @Override
                                public void onError(int errorCode, String message) {
                                    listener.showError(message);
                                    listener.dismiss();
                                    photoFile = null;
                                }

                                @Override
                                public void onSuccess(FileInfo resp) {
                                    int entryGateNo = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("entryGate", 0);
                                    retrofit2.Call<Visitor> call = getClientHolder().retrofit
                                            .create(VisitorService.class).searchVisitorByFace(
                                                    societyId,
                                                    fileCacheId,
                                                    entryGateNo
                                            );
                                    new ApiCallback<Visitor>(call, getClientHolder(), null) {
                                        @Override
                                        public void onError(int errorCode, String message) {
                                            // no matching person for the captured face
                                            if (errorCode == 10003) {
                                                // The not-found view offers retake and report but no
                                                // confirm button, and it shows the local photo
                                                // because there is no server match to load.
                                                authResultView.setVisibility(View.VISIBLE);
                                                primaryButton.setVisibility(View.GONE);
                                                secondaryButton.setVisibility(View.VISIBLE);
                                                reportButton.setVisibility(View.VISIBLE);

                                                nameText.setText(R.string.not_found_caps);
                                                detailText.setText("");
                                                RequestManagers.forFragment(VisitorActionFragment.this).load(photoFile)
                                                        .into(photoView);

                                                animationView.setAnimation(R.raw.invalid);
                                                animationView.setRepeatCount(0);
                                                animationView.playAnimation();
                                            } else {
                                                listener.showError(message);
                                            }

                                            listener.dismiss();
                                            photoFile = null;
                                        }

                                        @Override
                                        public void onSuccess(Visitor visitor) {
                                            // The match is stored so that the confirm and report
                                            // buttons act on it.
                                            VisitorActionFragment.this.visitor = visitor;
                                            listener.dismiss();
                                            authResultView.setVisibility(View.VISIBLE);
                                            primaryButton.setVisibility(View.VISIBLE);
                                            secondaryButton.setVisibility(View.VISIBLE);
                                            reportButton.setVisibility(View.VISIBLE);

                                            ApiSession session = ApiSession.getInstance();
                                            String url = session.getBaseUrl() + "/rest/visitor/" + visitor.id +
                                                    "/image/thumbnail?societyId=" + societyId +
                                                    "&srcType=" + visitor.photoSrcType + "&srcId=" + visitor.photoSrcId;
                                            RequestManagers.forFragment(VisitorActionFragment.this).load(url).into(photoView);

                                            nameText.setText(visitor.name);
                                            // Same entry or exit choice as in showVisitorDetails:
                                            // a positive id means the person is leaving.
                                            if (visitor.id > 0) {
                                                detailText.setText(R.string.staff_exiting);
                                                statusTag.setText(R.string.out_marker);
                                                statusTag.setBackgroundResource(R.drawable.visitor_out_bg);
                                                primaryButton.setText(R.string.confirm_exit);
                                                primaryButton.setBackgroundResource(R.drawable.rounded_corner_blue);
                                            } else {
                                                detailText.setText(R.string.staff_entering);
                                                statusTag.setText(R.string.in_marker);
                                                statusTag.setBackgroundResource(R.drawable.visitor_in_bg);
                                                primaryButton.setText(R.string.confirm_entry);
                                                primaryButton.setBackgroundResource(R.drawable.rounded_corner_green);
                                            }

                                            animationView.setAnimation(R.raw.down_arrow);
                                            animationView.setRepeatCount(LottieDrawable.INFINITE);
                                            animationView.playAnimation();
                                            photoFile = null;
                                        }
                                    };
                                }
                            };
                        }
                    };
                }
            }).execute();
        } else {
            // Clearing photoFile on a cancelled capture stops onSaveInstanceState from saving the
            // path of a photo that was never taken.
            photoFile = null;
        }
    }

    /**
     * Only the path is saved; onCreateView rebuilds photoFile from it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (photoFile != null) {
            outState.putSerializable("photoPath", photoFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the host activity. showProgress and dismiss bracket the face lookup,
     * showError reports request failures, getSession supplies the session passed to some
     * ApiCallback calls, and restartCapture is called when broadcast type 83 returns the screen to
     * its actions.
     */
    public interface VisitorActionListener {

        void showProgress(String message);

        void dismiss();

        void showError(String message);

        BillDataProvider getSession();

        void restartCapture();
    }
}
