/*
 * Shows one visitor record fetched from the server and lets the current user approve, reject or
 * ask the gate to keep a package, reporting each answer back and closing. onCreate reads the
 * launch extras and binds views, loadVisitor fetches the record, showVisitor fills the screen, and
 * showApprovalStatus decides between answer buttons and a list of existing responses. Clicks go
 * through onClick to submitDecision, which posts the answer, broadcasts the updated visitor and
 * finishes. When launched with "onLock", the screen wakes over the keyguard, rings, and after 30
 * seconds unanswered passes the request to a system notification through loadThumbnail and
 * handOffApproval. Pushed approval updates reach handleVisitorUpdate through onNotification, which
 * either closes the lock-screen prompt or re-fetches and redraws.
 */
package com.branenex.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.branenex.model.MemberParcel;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorApprover;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.VisitorService;

import java.text.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import retrofit2.Call;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * Serves as the click listener for every button it wires, so onClick tells them apart by view id.
 */
public class ViewVisitorActivity extends BaseActivity implements View.OnClickListener {
    private ImageView visitorPhoto;
    /**
     * The Box and Label views are hidden together with their values when the matching visitor
     * field is empty, so no empty label is left on screen.
     */
    private TextView nameView, mobileView, inGateView, outGateView, inGateLabel, outGateLabel, purposeView, flatView,
            vehicleView, addressView, inTimeView, outTimeView, statusView, durationView, vehicleBox, addressBox, outTimeLabel;
    private Button exitButton, rejectButton, approveButton, leaveAtGateButton;
    /**
     * Set only on the lock-screen path; it is stopped and set to null in several places, so every
     * use checks for null first.
     */
    private Ringtone ringtone;
    private String notifyTitle, notifyMessage;
    /**
     * onLock comes from the launch intent; refreshOnUpdate turns true once showApprovalStatus
     * shows the response list, and from then on handleVisitorUpdate re-fetches the record.
     */
    private boolean onLock, refreshOnUpdate;
    /**
     * Stays null until the first fetch succeeds and is replaced by each later server response.
     */
    private Visitor visitor;
    private View detailsBox, overStayView;
    private ImageView typeImage;
    /**
     * Created together in showVisitor on the lock screen and cleared together in loadThumbnail and
     * onDestroy, so a non-null refreshRunnable implies a non-null handler.
     */
    private Handler handler;
    private Runnable refreshRunnable;
    private ErrorHandler errorDisplay;
    /**
     * societyId defaults to 0 when the extra is missing; flatId is copied from the visitor only on
     * the lock screen, for handleVisitorUpdate to compare against.
     */
    private long societyId, flatId;

    // decision: 1 = approve, 2 = reject, 3 = keep the package at the gate
    private void submitDecision(int decision) {
        // Posts the answer for the shown visitor and its flat. A success replaces the visitor with
        // the server's copy, tells the rest of the app and closes. A failure only shows the error,
        // so the screen and its buttons stay up for another try.
        VisitorService service = initState().retrofit.create(VisitorService.class);
        Call<Visitor> call = service.approveVisitor(visitor.id, visitor.flatId, decision);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onSuccess(Visitor result) {
                visitor = result;
                // Receivers registered for the local "action" broadcast get the updated visitor,
                // its id and code 21. The broadcast goes out before finish so it is not lost when
                // the screen closes.
                Intent intent = new Intent("action");
                intent.putExtra("visitor", visitor);
                intent.putExtra("visitorId", visitor.id);
                intent.putExtra("code", 21);
                LocalBroadcastManager.getInstance(ViewVisitorActivity.this.getActivity()).sendBroadcast(intent);
                // A decision outside 1 to 3 shows no toast but still closes the screen below.
                switch (decision) {
                    case 1:
                        Toast.makeText(ViewVisitorActivity.this, "Visitor Approved", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(ViewVisitorActivity.this, "Visitor Rejected", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(ViewVisitorActivity.this, "Requested Gatekeeper to keep your package at the gate",
                                Toast.LENGTH_SHORT).show();
                        break;

                }
                ViewVisitorActivity.this.finish();
            }

            @Override
            public void onError(int responseCode, String error) {
                errorDisplay.showError(error);
            }
        };
    }

    /**
     * Called once from onCreate with the id from the launch intent; the result drives the first
     * showVisitor.
     */
    private void loadVisitor(long id) {
        VisitorService service = initState().retrofit.create(VisitorService.class);
        Call<Visitor> call = service.getVisitor(id, societyId);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onSuccess(Visitor result) {
                visitor = result;
                showVisitor();
            }

            @Override
            public void onError(int responseCode, String error) {
                errorDisplay.showError(error);
            }
        };
    }

    /**
     * The parameter shadows the field. On the lock screen, an update for the flat being asked
     * means the request was answered, so ringing stops and the prompt closes. Otherwise, once the
     * response list is showing, the record is fetched again and redrawn.
     */
    private void handleVisitorUpdate(Visitor visitor) {
        // flatId is set only by showVisitor on the lock screen; for example, a stored flatId of 7
        // and an update for flat 7 close the prompt.
        if (onLock && visitor.flatId == flatId) {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
            finish();
        } else if (refreshOnUpdate) {
            VisitorService service = initState().retrofit.create(VisitorService.class);
            // Uses the id of the visitor on screen; the incoming payload only triggers the reload,
            // and its own fields are not shown.
            Call<Visitor> call = service.getVisitor(this.visitor.id, societyId);
            new ApiCallback<Visitor>(call, initState(), this) {
                @Override
                public void onSuccess(Visitor result) {
                    ViewVisitorActivity.this.visitor = result;
                    showVisitor();
                }
            };
        }
    }

    /**
     * Runs when the 30-second timer fires. It loads a thumbnail and passes the request to a
     * notification whether the load succeeds or fails. A screen already finishing or destroyed
     * does nothing, so no notification is posted for a prompt that has closed.
     */
    private void loadThumbnail() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        // The posted callback has already run, so clearing these stops onDestroy from trying to
        // remove it again.
        handler = null;
        refreshRunnable = null;
        // For visitor 42 in society 5 the path is the base URL followed by
        // "/rest/visitor/42/image/thumbnail?societyId=5".
        String pictureUrl = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/" + visitor.id +
                "/image/thumbnail?societyId=" + societyId;
        RequestManagers.forFragmentActivity(this).asBitmap().load(pictureUrl)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(true).into(
                new CustomTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        handOffApproval(notifyTitle, notifyMessage, resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed load still hands off, with no thumbnail, so the approval
                        // request reaches the notification either way.
                        handOffApproval(notifyTitle, notifyMessage, null);
                    }

                    // The bitmap is passed on at once and not kept here, so nothing has to be
                    // released when the target is cleared.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

    }

    /**
     * Fills every view from the current visitor and runs after each fetch. On the lock screen it
     * first removes any system notification for this visitor, remembers the flat and starts the
     * handoff timer.
     */
    private void showVisitor() {
        if (onLock) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // NotificationManager.cancel removes only a notification posted with the same tag
                // and id; visitor 42 gives tag "visitor42" and id 42.
                notificationManager.cancel("visitor" + visitor.id, (int) visitor.id);
            }
            flatId = visitor.flatId;
            // Without a response within 30 seconds, hand the approval over to a notification
            handler = new Handler();
            refreshRunnable = () -> loadThumbnail();
            handler.postDelayed(refreshRunnable, 30_000);
        }

        // A positive visitorPhoto marks a stored photo; otherwise no request is made and the
        // layout's own image stays.
        if (visitor.visitorPhoto > 0) {
            String pictureUrl = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/" + visitor.id +
                    "/image?societyId=" + societyId;
            RequestManagers.forFragmentActivity(this).load(pictureUrl).circleCrop().into(visitorPhoto);
        }

        nameView.setText(visitor.name);
        StringBuilder purpose = new StringBuilder();
        String[] visitorTypes = getResources().getStringArray(R.array.visitorType);
        // visitor.type is used directly as an index into the visitorType string array, so it must
        // fall within that array.
        String type = visitorTypes[visitor.type];

        // For example, with purpose "Parcel" and type "Delivery" the line reads
        // "Parcel(Delivery)", but a purpose equal to the type ignoring case, or an empty one,
        // shows just "Delivery".
        if (visitor.purpose == null || visitor.purpose.isEmpty() || type.equalsIgnoreCase(visitor.purpose)) {
            purpose.append(type);
        } else {
            purpose.append(visitor.purpose).append("(").append(type).append(")");
        }
        purposeView.setText(purpose);

        if (visitor.mobile == null || visitor.mobile.isEmpty()) {
            mobileView.setText(R.string.not_provided);
        } else {
            mobileView.setText(PhoneNumbers.formatWithDialCode(visitor.dialCode, visitor.mobile));
        }

        if (visitor.flatNos == null || visitor.flatNos.isEmpty()) {
            flatView.setText(R.string.not_provided);
        } else {
            flatView.setText(visitor.flatNos);
        }

        // An empty vehicle number hides both its box and its value instead of showing "not
        // provided" as the mobile and flat rows do.
        if (visitor.vehicleNumber == null || visitor.vehicleNumber.isEmpty()) {
            vehicleBox.setVisibility(View.GONE);
            vehicleView.setVisibility(View.GONE);
        } else {
            vehicleView.setText(visitor.vehicleNumber);
        }

        if (visitor.address == null || visitor.address.isEmpty()) {
            addressView.setVisibility(View.GONE);
            addressBox.setVisibility(View.GONE);
        } else {
            addressView.setText(visitor.address);
        }

        // Dates use the device's default locale and time zone; entryTime is formatted without a
        // null check, so every visitor must have one.
        DateFormat sdf = DateFormat.getDateTimeInstance();
        inTimeView.setText(sdf.format(visitor.entryTime));
        // An exit time marks a visitor who has left: it shows the out time, time spent, the out
        // marker and the overstay flag. Without one the out-time row is hidden and the in marker
        // is shown.
        if (visitor.exitTime != null) {
            outTimeView.setText(sdf.format(visitor.exitTime));
            detailsBox.setVisibility(View.VISIBLE);
            // The elapsed time is worked out from the two millisecond timestamps.
            String duration = "Spent: " + DialogUtils.formatElapsed(visitor.entryTime.getTime(), visitor.exitTime.getTime());
            durationView.setText(duration);
            statusView.setText(R.string.out_marker);
            statusView.setBackgroundResource(R.drawable.visitor_out_bg);
            if (visitor.overStay) {
                overStayView.setVisibility(View.VISIBLE);
            } else {
                overStayView.setVisibility(View.GONE);
            }
        } else {
            outTimeView.setVisibility(View.GONE);
            outTimeLabel.setVisibility(View.GONE);
            statusView.setText(R.string.in_marker);
            statusView.setBackgroundResource(R.drawable.visitor_in_bg);
        }

        if (visitor.addedByName == null || visitor.addedByName.isEmpty()) {
            inGateView.setVisibility(View.GONE);
            inGateLabel.setVisibility(View.GONE);
        } else {
            inGateView.setText(visitor.addedByName);
        }

        if (visitor.exitByName == null || visitor.exitByName.isEmpty()) {
            outGateView.setVisibility(View.GONE);
            outGateLabel.setVisibility(View.GONE);
        } else {
            outGateView.setText(visitor.exitByName);
        }

        // With no approval asked and no responses, only the lock screen shows an OK button that
        // closes it. Otherwise the lock screen treats the user as a resident with their own
        // session id, and the normal screen uses the member type and user id stored for this
        // society.
        if (!visitor.forApproval && (visitor.approvers == null || visitor.approvers.isEmpty())) {
            if (onLock) {
                exitButton.setVisibility(View.VISIBLE);
                exitButton.setText(android.R.string.ok);
                exitButton.setOnClickListener(this);
            }
        } else if (onLock) {
            long self = SessionHelper.loadUser(this).id;
            showApprovalStatus(SocietyMemberType.Resident, self);
        } else {
            SocietyPermissions permissions = SessionHelper.getPermissions(this, societyId).permissions;
            showApprovalStatus(permissions.memberType, permissions.userId);
        }

        // For type 2 and vendor type 0 the query ends in "&serviceType=2&vendorType=0", so the
        // icon depends on both values.
        String typeUrl = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/type/image?societyId=" + societyId +
                "&serviceType=" + visitor.type + "&vendorType=" + visitor.vendorType;
        RequestManagers.forFragmentActivity(this).load(typeUrl).circleCrop().into(typeImage);

    }

    /**
     * Starts from whether the visitor asked for approval, then drops the buttons for gatekeepers,
     * visitors with no flat (flatId of 0 or less) and visitors who have left. When buttons are
     * needed it shows them with an animation; otherwise it draws one status row per response.
     */
    private void showApprovalStatus(SocietyMemberType memberType, long userId) {
        boolean approvalNeeded = visitor.forApproval;
        if (memberType == SocietyMemberType.GateKeeper ||
                visitor.flatId <= 0 || visitor.exitTime != null) {
            approvalNeeded = false;
        } else {
            // A response already given by this user or by anyone for the visitor's flat removes
            // the buttons.
            if (visitor.approvers != null) {
                for (VisitorApprover approver : visitor.approvers) {
                    // For example, a response from another user of flat 7 on a visitor for flat 7
                    // hides the buttons for this user too.
                    if (approver.userId == userId || visitor.flatId == approver.flatId) {
                        approvalNeeded = false;
                        break;
                    }
                }
            }
        }
        LottieAnimationView approvalIcon = findViewById(android.R.id.icon2);
        if (approvalNeeded) {
            approveButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            // The keep-at-gate button appears only for visitors marked as able to leave a parcel.
            if (visitor.canKeepParcel) {
                leaveAtGateButton.setVisibility(View.VISIBLE);
                leaveAtGateButton.setOnClickListener(this);
            }
            approveButton.setOnClickListener(this);
            rejectButton.setOnClickListener(this);
            approvalIcon.setVisibility(View.VISIBLE);
            approvalIcon.playAnimation();
        } else {
            // Once no answer is expected from this user, later approval notifications re-fetch and
            // redraw this list.
            refreshOnUpdate = true;
            approveButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            approvalIcon.setVisibility(View.GONE);
            LinearLayout approvalStatus = findViewById(R.id.approvalStatus);
            // Cleared first because this runs again on every refresh, and old rows would otherwise
            // pile up.
            approvalStatus.removeAllViews();
            // With no responses a single yellow row is shown. It reads unapproved entry if the
            // visitor is still inside with no target flats, pending if there are flats, or no
            // response if the visitor has left. flatIds is read without a null check.
            if (visitor.approvers == null || visitor.approvers.isEmpty()) {
                View approverView = getLayoutInflater().inflate(R.layout.visitor_status_entry, approvalStatus, false);
                TextView status = approverView.findViewById(android.R.id.text1);
                if (visitor.exitTime == null) {
                    if (visitor.flatIds.size() <= 0) {
                        status.setText(getString(R.string.unapproved_entry));
                    } else {
                        status.setText(getString(R.string.pending_visitor_approval));
                    }
                } else {
                    status.setText(getString(R.string.no_approval_response));
                }
                status.setBackgroundResource(R.drawable.rounded_corner_yellow);
                status.setGravity(Gravity.CENTER_HORIZONTAL);
                approvalStatus.addView(approverView);
            } else {
                for (VisitorApprover approver : visitor.approvers) {
                    View approverView = getLayoutInflater().inflate(R.layout.visitor_status_entry, approvalStatus, false);
                    TextView status = approverView.findViewById(android.R.id.text1);
                    // Gives "A-101(name)" when a flat number is known and just the user name when
                    // it is null.
                    String approverName = approver.flatNo == null ? approver.userName :
                            approver.flatNo + "(" + approver.userName + ")";
                    // States 1 to 3 carry the same labels as the approve, reject and keep-at-gate
                    // decisions this screen sends. A state outside 0 to 6 adds a row with the
                    // layout's default text and background.
                    switch (approver.state) {
                        case 0:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_gray);
                            // A pending row names only the flat, since no user has answered yet.
                            status.setText(getString(R.string.pending_flat_approval, approver.flatNo));
                            break;
                        case 1:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_green);
                            status.setText(getString(R.string.flat_approved, approverName));
                            break;
                        case 2:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_red);
                            status.setText(getString(R.string.flat_rejected, approverName));
                            break;
                        case 3:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_blue);
                            status.setText(getString(R.string.flat_keep_at_gate, approverName));
                            break;
                        case 4:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_blue);
                            status.setText(getString(R.string.parcel_kept_at_gate, approver.flatNo, approver.userName));
                            // A known parcel is fetched so the row can show its one-time code. The
                            // callback updates the row already added to the list; with an empty or
                            // missing code the text set above stays.
                            if (approver.parcelId > 0) {
                                VisitorService service = initState().retrofit.create(VisitorService.class);
                                Call<MemberParcel> call = service.getMemberParcel(approver.parcelId, societyId);
                                new ApiCallback<MemberParcel>(call, initState(), this) {
                                    @Override
                                    public void onSuccess(MemberParcel result) {
                                        if (result.otp != null && !result.otp.isEmpty()) {
                                            status.setText(ViewVisitorActivity.this.getString(R.string.parcel_kept_at_gate_otp,
                                                    approverName, result.otp));
                                        }
                                    }
                                };
                            }
                            break;
                        case 5:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_red);
                            status.setText(getString(R.string.reject_to_keep_at_gate, approverName));
                            break;
                        case 6:
                            approverView.setBackgroundResource(R.drawable.rounded_corner_blue);
                            status.setText(getString(R.string.flat_parcel_collected, approverName, approver.givenTo));
                            break;
                    }
                    approvalStatus.addView(approverView);
                }
            }
        }
    }

    /**
     * Builds the system notification from the title and message passed in at launch, with the
     * thumbnail or null, then closes the lock-screen prompt.
     */
    private void handOffApproval(String title, String body, Bitmap thumbnail) {
        VisitorApprovalService.showVisitorNotification(this, societyId, visitor, title, body, false,
                thumbnail);
        finish();
    }

    /**
     * Exit closes the screen only on the lock screen. The call button stops the ring and calls the
     * gatekeeper who added the visitor, but does nothing before the visitor has loaded.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.approve) {
            submitDecision(1);
        } else if (v.getId() == R.id.reject) {
            submitDecision(2);
        } else if (v.getId() == R.id.leaveAtGate) {
            submitDecision(3);
        } else if (v.getId() == R.id.exit) {
            if (onLock) {
                finish();
            }
        } else if (v.getId() == android.R.id.button2) {
            if (ringtone != null) {
                // The ringtone is stopped but kept, so onDestroy stops it again and clears it.
                ringtone.stop();
            }
            if (visitor == null) {
                return;
            }
            Intent callIntent = new Intent(this, CallerActivity.class);
            callIntent.putExtra("societyId", societyId);
            callIntent.putExtra("receiverId", visitor.addedBy);
            callIntent.putExtra("receiverSocietyId", visitor.societyId);
            callIntent.putExtra("receiverFlatId", visitor.flatId);
            callIntent.putExtra("receiverName", "Security");
            callIntent.putExtra("receiverDetails", "Gatekeeper");
            startActivity(callIntent);
        }
    }

    /**
     * Reads the society, the lock-screen flag and the notification texts from the launch intent
     * and binds all views. On the lock screen it wakes the device over the keyguard and plays the
     * default ringtone. A missing or non-positive visitor id closes the screen at once; otherwise
     * it starts the fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_visitor);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        onLock = intent.getBooleanExtra("onLock", false);
        notifyTitle = intent.getStringExtra("notifyTitle");
        notifyMessage = intent.getStringExtra("notifyMessage");
        visitorPhoto = findViewById(android.R.id.icon);
        detailsBox = findViewById(R.id.detailsBox);
        durationView = findViewById(R.id.duration);
        overStayView = findViewById(android.R.id.icon1);
        typeImage = findViewById(R.id.typePic);
        statusView = findViewById(R.id.status);
        exitButton = findViewById(R.id.exit);
        rejectButton = findViewById(R.id.reject);
        approveButton = findViewById(R.id.approve);
        leaveAtGateButton = findViewById(R.id.leaveAtGate);
        nameView = findViewById(android.R.id.text1);
        purposeView = findViewById(android.R.id.text2);
        mobileView = findViewById(R.id.mobileNo);
        flatView = findViewById(R.id.flat);
        vehicleView = findViewById(R.id.vehicle);
        addressView = findViewById(R.id.address);
        inTimeView = findViewById(R.id.inTime);
        outTimeView = findViewById(R.id.outTime);
        inGateView = findViewById(R.id.inGate);
        outGateView = findViewById(R.id.outGate);
        vehicleBox = findViewById(R.id.vehicleBox);
        addressBox = findViewById(R.id.addressBox);
        outTimeLabel = findViewById(R.id.outTimeLabel);
        inGateLabel = findViewById(R.id.inGateLabel);
        outGateLabel = findViewById(R.id.outGateLabel);
        Button chat = findViewById(android.R.id.button2);
        errorDisplay = new ErrorHandler(this);
        chat.setOnClickListener(this);

        if (onLock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            // setShowWhenLocked, setTurnScreenOn and requestDismissKeyguard exist only from API
            // 27, hence the version check; the window flags above cover older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true); // API Level 27
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    keyguardManager.requestDismissKeyguard(this, null);
                }
            }
            // getRingtone can return null when no default ringtone can be played, so play is
            // guarded.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
            if (ringtone != null) {
                ringtone.play();
            }
        }
        long visitorId = intent.getLongExtra("visitorId", 0);
        if (visitorId <= 0) {
            finish();
        } else {
            loadVisitor(visitorId);
        }
    }

    @Override
    protected void onDestroy() {
        //Release resources
        super.onDestroy();
        // Stops the ring if it is still playing when the screen goes away.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // Removes the pending handoff so a closed prompt does not later post a notification;
        // handler is non-null here because the two are set and cleared together.
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
            handler = null;
        }
    }

    /**
     * Volume and power keys silence the ring without closing the prompt; the event still goes to
     * super, so the keys keep their normal effect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_POWER) {
            //Stop the ringtone
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNotification(Notification notification, Object payload) {
        // The payload is cast to Visitor only for approval notifications; any other type is
        // ignored.
        if (notification.notificationType == NotificationType.VisitorApproval) {
            Visitor updatedVisitor = (Visitor) payload;
            // Only updates for the visitor on screen are handled; updates arriving before
            // loadVisitor returns are ignored.
            if (visitor != null && updatedVisitor.id == visitor.id) {
                // runOnUiThread makes the view changes in handleVisitorUpdate run on the main
                // thread.
                runOnUiThread(() -> handleVisitorUpdate(updatedVisitor));
            }
        }
        // Returns false for every notification, whether handled here or not.
        return false;
    }
}
