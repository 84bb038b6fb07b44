/*
 * Shows an incoming intercom call, lets the user answer by dragging a slider up or reject by
 * dragging it down, and on answer runs the answering side of a WebRTC session. onCreate fetches
 * the call's descriptor from the server. answerCall then starts the peer connection through
 * startRtc, WebRtcClient reports back through the WebRtcEvents callbacks, and the local answer is
 * posted with sendAnswer. ICE candidates flow both ways: server notifications queue remote ones,
 * WebRtcClient queues local ones, and flushCandidates drains both. A 45-second ring timeout or a
 * disconnect before answering ends in a missed-call notification, and ending a call goes through
 * endCall, which releases ringtone, tones, audio routing, wake lock and timers.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.branenex.base.AudioRouter;
import com.branenex.model.DataCall;
import com.branenex.model.DataCallDescriptor;
import com.branenex.model.DataCallServer;
import com.branenex.model.Notification;
import com.branenex.model.ResourceState;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.PermissionCache;
import app.api.WebRtcClient;
import app.api.StringPair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * Incoming-call screen for the callee. It answers or rejects by a vertical slide, runs the WebRTC
 * answer side through WebRtcClient, and trades ICE candidates with the server as DataCallServer
 * records. Most UI state changes happen on the main thread, because callbacks from WebRtcClient and
 * notifications are posted there with runOnUiThread.
 */
public class CalleeActivity
    extends BaseActivity
    implements WebRtcClient.WebRtcEvents, View.OnClickListener
{
    /**
     * Null until startRtc runs with the microphone permission granted, and set back to null by
     * endCall; several handlers use null to mean no peer connection.
     */
    private WebRtcClient rtcClient;
    private AudioRouter audioManager;
    /**
     * Set when the far side disconnects or when this side rejects; it stops the call timer and
     * changes the text shown on a disconnect.
     */
    private boolean callEnded;
    /**
     * Set by answerCall before the descriptor may have arrived, so getCall's onSuccess can resume
     * answering once the descriptor is in.
     */
    private boolean answered;

    /**
     * Drag state for the answer slider, captured on touch-down and used on each move; the limits
     * are y positions in the slider's parent.
     */
    private int grabOffset = 0;
    private boolean dragging = false;
    private int upperLimit = 0;
    private int lowerLimit = 0;
    private int initialBottomMargin = 0;

    /**
     * Epoch millis of the first successful connection; 0 means the call never connected, which
     * keeps the ring timeout active and lets the timer start once.
     */
    private long startedAt = 0;
    private final Handler handler = new Handler();
    private Runnable timerTask;
    private Runnable connectTimeoutTask;
    private MediaPlayer tonePlayer;
    private boolean speakerOn = false;
    private boolean muted;
    private String notifyTitle;
    private long societyId;
    private long callerId;
    private long callId;
    private Ringtone ringtone;
    private Runnable timeoutTask;
    /**
     * Set when a missed-call notification was requested before callDescriptor arrived; getCall's
     * onSuccess then retries loadCallerPhoto.
     */
    private boolean photoPending;
    /**
     * callDescriptor is the server's copy of the call holding the remote offer; localDescriptor is
     * built here to carry this side's answer.
     */
    private DataCallDescriptor callDescriptor;
    private DataCallDescriptor localDescriptor;
    private PowerManager.WakeLock wakeLock;

    private TextView statusText;
    private TextView timerText;
    private LottieAnimationView answerSlider;
    private TextView swipeUpHint;
    private TextView swipeDownHint;
    private View controlsView;
    private ImageView muteButton;
    private ImageView speakerButton;
    private boolean peerConnected = false;
    /**
     * Local candidates from WebRtcClient waiting to be posted, and remote candidates from server
     * notifications waiting to be applied; both are drained in flushCandidates.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    private final List<DataCallServer> remoteCandidates = new ArrayList<>();
    private ErrorHandler errorReporter;
    /**
     * Becomes true on the first remote candidate notification; until then local candidates only
     * accumulate and are not posted.
     */
    private boolean remoteReady = false;
    private ImageView rejectButton;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callee);
        // Missing extras fall back to 0, false or null; a callId of 0 would then match no
        // notification and build request paths with 0.
        Intent intent = this.getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        boolean onLock = intent.getBooleanExtra("onLock", false);
        boolean autoAnswer = intent.getBooleanExtra("autoAnswer", false);
        notifyTitle = intent.getStringExtra("notifyTitle");
        callId = intent.getLongExtra("callId", 0);
        String callerName = intent.getStringExtra("callerName");
        String callerDetails = intent.getStringExtra("callerDetails");
        answerSlider = findViewById(android.R.id.icon1);
        swipeUpHint = findViewById(R.id.swipe_up);
        swipeDownHint = findViewById(R.id.swipe_down);
        rejectButton = findViewById(android.R.id.icon2);
        statusText = findViewById(R.id.status);
        muteButton = findViewById(R.id.mute);
        speakerButton = findViewById(R.id.speaker);
        timerText = findViewById(R.id.timer);
        controlsView = findViewById(R.id.menu);
        ImageView callerPhotoView = findViewById(android.R.id.icon);
        ImageView iconView = findViewById(android.R.id.button2);
        TextView nameView = findViewById(android.R.id.text1);
        TextView detailsView = findViewById(android.R.id.text2);

        callerId = intent.getLongExtra("callerId", 0);
        errorReporter = new ErrorHandler(this);

        // Launched over the lock screen: remove the call notification, wake and unlock the screen,
        // and ring, since no notification sound covers this case.
        if (onLock) {
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Tag and id are built the same way in both cancel calls, from "intercom" plus
                // callId and callId cast to int, so either one removes the same notification.
                manager.cancel("intercom" + callId, (int)callId);
            }
            Window window = getWindow();
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            );
            // On API 27 and later the window flags above are not enough on their own, so the
            // activity-level calls and a keyguard dismiss request are added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    keyguardManager.requestDismissKeyguard(this, null);
                }
            }
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(this, notificationSound);
            if (ringtone != null) {
                ringtone.play();
            }
        }
        // answerCall runs before getCall has returned, so it only updates the UI and sets
        // answered; the rest of answering resumes in getCall's onSuccess.
        if (autoAnswer) {
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel("intercom" + callId, (int)callId);
            }
            this.answerCall();
        }
        nameView.setText(callerName);
        detailsView.setText("(" + callerDetails + ")");
        // The caller photo and the society image are loaded from the API base URL; for callerId 7
        // the first path is base + "/rest/users/7/photo".
        String photoUrl = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + callerId + "/photo";
        RequestManagers.forFragmentActivity(this).load(photoUrl).into(callerPhotoView);
        photoUrl = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/image";
        RequestManagers.forFragmentActivity(this).load(photoUrl).placeholder(R.drawable.select_society_block).into(iconView);

        timerTask = this::updateTimer;
        connectTimeoutTask = this::showConnectionFailed;

        answerSlider.setOnTouchListener((v, event) -> onAnswerSliderTouch(v, event));

        // Fetches the call record holding the caller's offer; nothing on the RTC side can start
        // until this arrives.
        IntercomApi api = initState().retrofit.create(IntercomApi.class);
        retrofit2.Call<DataCallDescriptor> call = api.getCall(this.societyId, callId);
        new ApiCallback<DataCallDescriptor>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(DataCallDescriptor response) {
                callDescriptor = response;
                // A disconnect or ring timeout that came before the descriptor only set
                // photoPending, so the missed-call notification is sent now.
                if (photoPending) {
                    loadCallerPhoto();
                }
                // The call may have been hung up between the notification and this fetch, in which
                // case the screen closes at once.
                if (response.call.disconnectedOn != null) {
                    Toast.makeText(CalleeActivity.this, "Call Ended", Toast.LENGTH_SHORT).show();
                    endCall(true);
                } else if (answered) {
                    answerCall();
                }
            }
        };
        rejectButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);

        timeoutTask = this::onRingTimeout;
        // If the call is neither answered nor connected within 45000 ms, onRingTimeout turns it
        // into a missed call; answerCall cancels this.
        handler.postDelayed(timeoutTask, 45000L);
    }

    @Override
    protected void onDestroy() {
        // Passing false releases resources without calling finish again, since the activity is
        // already being destroyed.
        endCall(false);
        // Announces locally that this screen closed, as an "action" broadcast with code 89.
        Intent appIntent = new Intent("action");
        appIntent.putExtra("code", 89);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(appIntent);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 39 is the microphone request made by startRtc; granting it retries
        // startRtc, refusing it ends the call because no audio can be sent.
        if (requestCode == 39) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.startRtc();
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CalleeActivity.this, "Need microphone access to receive calls", Toast.LENGTH_LONG).show();
                        CalleeActivity.this.endCall(true);
                    }
                });
            }
        }
    }

    // Dragging the slider up to the upper hint answers, dragging it down to the lower hint rejects.
    private boolean onAnswerSliderTouch(View view, MotionEvent event) {
        // Example: slider top 500, height 100, finger down at 560 gives grabOffset 10; with the
        // down hint's top at 900, lowerLimit is 900. A move to 700 sets bottomMargin 900 - 710 =
        // 190; a move to 890 gives 0 and rejects. With the up hint's bottom at 200, upperLimit is
        // 200 + 60 = 260, so a finger at 260 means the slider's top reached the hint and the call
        // is answered.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.getLayoutParams();
        int sliderHeight = view.getHeight();
        // The hints' and the slider's tops are in the slider's parent, so the finger is read there too.
        int[] parentOnScreen = new int[2];
        ((View) view.getParent()).getLocationOnScreen(parentOnScreen);
        float touchY = event.getRawY() - parentOnScreen[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch-down while dragging is false records the start margin and limits;
                // later touch-downs reuse them.
                if (!this.dragging) {
                    this.initialBottomMargin = params.bottomMargin;
                    this.dragging = true;
                    this.grabOffset = (int)(touchY - (this.answerSlider.getTop() + (sliderHeight / 2)));
                    this.lowerLimit = this.swipeDownHint.getTop();
                    this.upperLimit = (int)(this.swipeUpHint.getBottom() + (touchY - this.answerSlider.getTop()));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Answering wins before any margin change, and the answered check stops repeated
                // move events from answering twice.
                if (touchY <= this.upperLimit) {
                    if (this.answered) {
                        return true;
                    }
                    this.answerCall();
                    return true;
                }
                int newMargin = (int)(this.lowerLimit - (touchY + this.grabOffset));
                params.bottomMargin = newMargin;
                // A margin of 0 or below means the slider was dragged onto the down hint; the
                // layout is not updated in that case because the call is being rejected.
                if (newMargin <= 0) {
                    Toast.makeText(this, "Call Rejected", Toast.LENGTH_SHORT).show();
                    this.rejectCall();
                    return true;
                }
                this.answerSlider.setLayoutParams(params);
                return true;
            case MotionEvent.ACTION_UP:
                // Letting go short of either limit snaps the slider back to its start margin.
                params.bottomMargin = this.initialBottomMargin;
                this.answerSlider.setLayoutParams(params);
                return true;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onNotification(final Notification notification, Object arg) {
        // Notifications can arrive after the screen started closing; returning early avoids
        // touching views or ending the call twice.
        if (this.isFinishing() || this.isDestroyed()) {
            return false;
        }
        switch (notification.notificationType) {
            // Only the disconnect of this callId counts. Before answering it becomes a missed call
            // through loadCallerPhoto; after answering the call just ends.
            case DisconnectCall:
                DataCall call = (DataCall)arg;
                if (call.id == this.callId) {
                    this.callEnded = true;
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Toast.makeText(CalleeActivity.this, "Call Disconnected", Toast.LENGTH_SHORT).show();
                                if (answered) {
                                    endCall(true);
                                } else {
                                    loadCallerPhoto();
                                }
                            }
                        }
                    });
                }
                break;
            case CallServer:
                // Remote candidates are queued whatever their callId; flushCandidates applies only
                // those that match this call.
                DataCallServer server = (DataCallServer)arg;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        remoteCandidates.add(server);
                        remoteReady = true;
                        sendCandidatesIfReady();
                    }
                });
                break;
            case CallServerRemoved:
                final DataCallServer removedServer = (DataCallServer)arg;
                // A removed server record becomes a remote candidate removal on the peer
                // connection, ignored when no connection exists.
                if (removedServer.callId == callId) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() || isDestroyed() || rtcClient == null) {
                                return;
                            }
                            IceCandidate ice = new IceCandidate(removedServer.sdpMid, removedServer.sdpMLineIndex, removedServer.sdp);
                            rtcClient.removeRemoteIceCandidate(ice);
                        }
                    });
                }
                break;
            case AnswerCall:
                call = (DataCall)arg;
                // The same call was answered while this screen had not answered it, so this screen
                // closes.
                if (call.id == this.callId) {
                    if (!this.answered) {
                        this.endCall(true);
                    }
                }
                break;
        }
        // Always returns false, whichever notification type came in.
        return false;
    }

    private void answerCall() {
        this.answered = true;
        // Set here and cleared in endCall; another call is rejected meanwhile.
        PermissionCache.callInProgress = true;
        this.handler.removeCallbacks(timeoutTask);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Connecting...");
        swipeUpHint.setVisibility(View.GONE);
        swipeDownHint.setVisibility(View.GONE);
        answerSlider.setVisibility(View.GONE);
        // The ringtone stops even when the descriptor is still pending, so answering silences the
        // ring at once.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // Without the offer the RTC side cannot start; getCall's onSuccess calls answerCall again
        // once it arrives.
        if (callDescriptor == null) {
            return;
        }
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // The proximity wake lock turns the screen off when the phone is held to the ear. It is
        // created once, is not reference counted, and is held for at most 30 * 60 * 1000 = 1800000
        // ms unless endCall releases it first.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "com.example.app:inCall"
            );
            wakeLock.setReferenceCounted(false);
        }
        if ((wakeLock != null) && !wakeLock.isHeld()) {
            wakeLock.acquire(30 * 60 * 1000L);
        }
        audioManager = AudioRouter.create(getApplicationContext());
        // The router reports the active output device; speakerOn and the speaker icon follow that
        // report, not the button press, so they match the real route.
        audioManager.setListener(new AudioRouter.DeviceListener() {
            @Override
            public void onDeviceChanged(final AudioRouter.AudioDevice dev, Set<AudioRouter.AudioDevice> available) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dev == AudioRouter.AudioDevice.SPEAKER_PHONE) {
                            speakerButton.setImageResource(R.drawable.speaker);
                            speakerOn = true;
                        } else {
                            speakerButton.setImageResource(R.drawable.speaker_muted);
                            speakerOn = false;
                        }
                    }
                });
             }
        });
        startRtc();
    }

    private void loadCallerPhoto() {
        // The missed-call notification needs callDescriptor.call, so without it the request is
        // recorded in photoPending and retried after getCall succeeds.
        if (this.callDescriptor == null) {
            this.photoPending = true;
            return;
        }
        String photoUrl = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + this.callerId + "/photo/thumbnail";
        // The thumbnail skips both Glide caches. Success or failure both lead to the notification,
        // with a null photo on failure, so the screen closes either way.
        RequestManagers.forFragmentActivity(this).asBitmap().load(photoUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            .into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                finishWithPhoto(bitmap);
            }
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                finishWithPhoto(null);
            }
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }});
    }

    private void finishWithPhoto(Bitmap photo) {
        // Posts the missed-call notification with the caller photo, if any, then closes the
        // screen.
        VisitorApprovalService.showMissedCallNotification(this, societyId, callDescriptor.call, notifyTitle, photo);
        endCall(true);
    }

    private void rejectCall() {
        // Without a descriptor there is no server call id to reject, so the screen only closes.
        if (this.callDescriptor == null) {
            this.endCall(true);
            return;
        }
        this.callEnded = true;
        // The rejection request goes to the call's intercom resource; the screen closes whether it
        // succeeds or fails.
        new ApiTask("rest/societies/" + this.societyId + "/intercom/" + this.callDescriptor.call.id, this.initState(), this) {
            @Override
            protected void onError(int code, String message) {
                endCall(true);
            }

            @Override
            protected void onSuccess() {
                endCall(true);
            }
        };
    }

    private void endCall(boolean closeActivity) {
        // Cleared first so another incoming call is not blocked even if a later release step
        // throws.
        PermissionCache.callInProgress = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (tonePlayer != null) {
            tonePlayer.stop();
            tonePlayer = null;
        }
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // The ring timeout and the call timer are removed together, and only while timeoutTask is
        // still set.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
            handler.removeCallbacks(timerTask);
            timerTask = null;
        }
        // With a peer connection, closing it leads to onClosed, which calls finish; without one,
        // the screen closes here when asked to.
        if (rtcClient != null) {
            rtcClient.close();
            rtcClient = null;
        } else if (closeActivity) {
            this.finish();
        }
    }

    private void startRtc() {
        // Without the microphone permission the request is made and startRtc returns;
        // onRequestPermissionsResult calls it again on grant.
        int granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.RECORD_AUDIO}/* requested permissions. */,
                39/* request code. */);
            return;
        }
        this.prepareCall();
        this.rtcClient = new WebRtcClient(this.getApplicationContext(), this);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Initialization continues asynchronously; WebRtcClient reports back through
        // onFactoryReady.
        this.rtcClient.initialize(options);
    }

    @Override
    public void onError(final String error) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(error);
            }
        });
    }

    @Override
    public void onFactoryReady() {
        // endCall may have closed and cleared the client before the factory became ready.
        if (this.rtcClient == null) {
            return;
        }
        // Reads the offer from callDescriptor, stored as a JSON StringPair of type and SDP, sets
        // it as the remote description and creates the answer. The answer comes back in
        // onLocalDescriptionReady.
        this.rtcClient.connect();
        Gson json = new GsonBuilder().create();
        // The offer is parsed as a StringPair: value1 holds the type in canonical form, value2 the
        // SDP text.
        StringPair answer = json.fromJson(this.callDescriptor.descriptor, StringPair.class);
        SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(answer.value1), answer.value2);
        this.rtcClient.setRemoteDescription(description);
        this.rtcClient.answer();
    }

    @Override
    public void onLocalDescriptionReady(SessionDescription sessionDescription) {
        StringPair pair = new StringPair();
        pair.value1 = sessionDescription.type.canonicalForm();
        pair.value2 = sessionDescription.description;
        Gson json = new GsonBuilder().create();
        this.localDescriptor = new DataCallDescriptor();
        this.localDescriptor.descriptor = json.toJson(pair);
        this.localDescriptor.call = this.callDescriptor.call;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendAnswer();
            }
        });
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Candidates are queued on the main thread so the candidate lists are only touched from
        // there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addLocalCandidate(iceCandidate);
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Removals need the server call id; without callDescriptor they are dropped.
        if (this.callDescriptor == null) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeCandidates(iceCandidates);
            }
        });
    }

    @Override
    public void onClosed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onConnected() {
        // Set before the post so the 10-second connect timeout sees the connection even if it runs
        // first.
        this.peerConnected = true;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPeerConnected();
            }
        });
    }

    @Override
    public void onDisconnected() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPeerReconnecting();
            }
        });
    }

    @Override
    public void onFailed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPeerFailed();
            }
        });
    }

    private void onPeerConnected() {
        statusText.setText("Connected");
        dismiss();
        if (tonePlayer != null) {
            tonePlayer.stop();
            tonePlayer = null;
        }
        controlsView.setVisibility(View.VISIBLE);
        // startedAt is set only on the first connect, so a reconnect keeps the running call time.
        if (this.startedAt <= 0) {
            this.startedAt = new Date().getTime();
            handler.postDelayed(timerTask, 1000);
        }
    }

    private void onPeerReconnecting() {
        // A drop after answering plays a looping reconnect tone until onPeerConnected or endCall
        // stops it.
        if (this.answered && !this.callEnded) {
            this.playTone(R.raw.call_reconnecting);
            this.statusText.setText("Re-Connecting...");
        } else {
            this.statusText.setText("Disconnected");
        }
    }

    private void onPeerFailed() {
        if (this.answered) {
            this.statusText.setText("Connection Lost...");
        } else {
            this.statusText.setText("Failed to establish connection");
        }
        // The busy tone loops until a reconnect or endCall stops it.
        this.playTone(R.raw.number_busy);
    }

    private void sendAnswer() {
        this.showCurrentProgress();
        // If onConnected has not fired within 10000 ms, showConnectionFailed shows an error and
        // rejects the call one second later.
        this.handler.postDelayed(this.connectTimeoutTask, 10000L);
        IntercomApi api = this.initState().retrofit.create(IntercomApi.class);
        retrofit2.Call<DataCall> call = api.answerCall(this.societyId, this.callId, this.localDescriptor);
        new ApiCallback<DataCall>(call, this.initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(DataCall response) {
                // After the server accepts the answer, the hang-up button and its label appear; it
                // shares the reject path through onClick.
                rejectButton.setVisibility(View.VISIBLE);
                findViewById(R.id.endLabel).setVisibility(View.VISIBLE);
            }
        };
    }

    private void playTone(int toneId) {
        // Only one tone plays at a time; the previous player is stopped before the new one starts.
        if (tonePlayer != null) {
            tonePlayer.stop();
            tonePlayer = null;
        }
        tonePlayer = MediaPlayer.create(this, toneId);
        tonePlayer.setLooping(true);
        tonePlayer.start();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The hang-up button; it rejects or ends the call through rejectCall.
        if (id == android.R.id.icon2) {
            this.rejectCall();
        } else if (id == R.id.mute && this.rtcClient != null) {
            // Muting disables the local audio track and shows "Muted" in the status line; unmuting
            // restores "Connected".
            if (this.muted) {
                this.rtcClient.setAudioEnabled(true);
                this.muteButton.setImageResource(R.drawable.mic);
                this.statusText.setText("Connected");
            } else {
                this.rtcClient.setAudioEnabled(false);
                this.muteButton.setImageResource(R.drawable.mic_muted);
                this.statusText.setText("Muted");
            }
            this.muted = !this.muted;
        } else if (id == R.id.speaker && this.audioManager != null) {
            // Only the route is requested here; speakerOn and the icon change when the router's
            // listener reports the new device.
            if (this.speakerOn) {
                this.audioManager.selectDevice(AudioRouter.AudioDevice.EARPIECE);
            } else {
                this.audioManager.selectDevice(AudioRouter.AudioDevice.SPEAKER_PHONE);
            }
        }
    }

    private void sendCandidatesIfReady() {
        // Both a remote candidate must have arrived and the peer connection must exist before
        // either queue is drained.
        if (!this.remoteReady) {
            return;
        }
        if (this.rtcClient == null) {
            return;
        }
        // On the main thread runOnUiThread runs the action at once, so flushing happens in the
        // same pass when called from UI callbacks.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flushCandidates();
            }
        });
    }

    private void addLocalCandidate(IceCandidate candidate) {
        this.pendingCandidates.add(candidate);
        this.sendCandidatesIfReady();
    }

    private void flushCandidates() {
        // Remote candidates are applied first, keeping only those whose callId matches this call;
        // the list is cleared even of records for other calls.
        for (DataCallServer server : this.remoteCandidates) {
            if (server.callId == this.callId) {
                IceCandidate candidate = new IceCandidate(server.sdpMid, server.sdpMLineIndex, server.sdp);
                this.rtcClient.addRemoteIceCandidate(candidate);
            }
        }
        this.remoteCandidates.clear();
        IntercomApi api = this.initState().retrofit.create(IntercomApi.class);
        // Each local candidate is posted as its own server record under the server's call id, then
        // the queue is cleared; failures only show an error.
        for (IceCandidate candidate : this.pendingCandidates) {
            DataCallServer server = new DataCallServer();
            server.sdpMLineIndex = candidate.sdpMLineIndex;
            server.sdpMid = candidate.sdpMid;
            server.sdp = candidate.sdp;
            retrofit2.Call<ResourceState> call = api.addServer(this.societyId, this.callDescriptor.call.id, server);
            new ApiCallback<ResourceState>(call, this.initState(), this) {
                @Override
                public void onError(int code, String message) {
                    errorReporter.showError(message);
                }

                @Override
                public void onSuccess(ResourceState response) {
                }
            };
        }
        this.pendingCandidates.clear();
    }

    private void removeCandidates(IceCandidate[] removed) {
        IntercomApi api = this.initState().retrofit.create(IntercomApi.class);
        // All removed candidates go to the server in one request, as records carrying the same
        // three fields used when adding them.
        List<DataCallServer> toRemove = new ArrayList<>();
        for (IceCandidate candidate : removed) {
            DataCallServer server = new DataCallServer();
            server.sdpMLineIndex = candidate.sdpMLineIndex;
            server.sdpMid = candidate.sdpMid;
            server.sdp = candidate.sdp;
            toRemove.add(server);
        }
        retrofit2.Call<ResourceState> call = api.removeServers(this.societyId, this.callDescriptor.call.id, toRemove);
        new ApiCallback<ResourceState>(call, this.initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(ResourceState response) {
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and power keys silence the ring, as on a normal phone; the key still reaches the
        // default handler.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_POWER) {
            if (this.ringtone != null) {
                this.ringtone.stop();
                this.ringtone = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onRingTimeout() {
        // A call that already connected is not timed out; timeoutTask is cleared so endCall does
        // not treat it as pending.
        if (this.startedAt > 0) {
            return;
        }
        this.timeoutTask = null;
        this.loadCallerPhoto();
    }

    private void updateTimer() {
        if (this.isFinishing() || this.callEnded || this.isDestroyed()) {
            return;
        }
        Date now = new Date();
        // Elapsed whole seconds since connecting; for 125 seconds, minutes is 2 and seconds 5,
        // shown as "02:05".
        int time = (int)((now.getTime() - this.startedAt) / 1000);
        int minutes = time / 60;
        int seconds = time % 60;
        this.timerText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        // Reschedules itself each second until the call ends or the screen closes.
        this.handler.postDelayed(this.timerTask, 1000);
    }

    private void showError(String error) {
        this.errorReporter.showError(error);
    }

    private void showConnectionFailed() {
        // A connection that came up, or a screen already closing, makes the timeout a no-op.
        if (this.isFinishing() || this.peerConnected || this.isDestroyed()) {
            return;
        }
        this.statusText.setText(R.string.connection_failed);
        // The failure message stays visible for one second before the call is rejected.
        this.handler.postDelayed(() -> abortCall(), 1000L);
    }

    private void abortCall() {
        // Skipped when the screen is already closing, so rejection is not sent twice.
        if (this.isFinishing()) {
            return;
        }
        Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
        this.rejectCall();
    }
}
