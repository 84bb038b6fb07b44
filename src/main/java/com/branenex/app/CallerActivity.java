/*
 * Drives an outgoing intercom audio call. onCreate reads the caller, callee and society ids from
 * the intent, takes a proximity wake lock and starts a WebRTC client once microphone permission is
 * granted. The local offer is posted to the server, and the returned call id keys every push
 * notification handled in onNotification: an answer supplies the remote description, candidate
 * messages add or remove ICE candidates, and a disconnect ends the call. Local and remote ICE
 * candidates are buffered in two lists until the answer arrives. A main-thread Handler drives a
 * one-second call timer and the ring timeouts, and releaseCall tears everything down, including
 * the static PermissionCache.callInProgress flag.
 */
package com.branenex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.branenex.base.AudioRouter;
import com.branenex.model.DataCall;
import com.branenex.model.DataCallDescriptor;
import com.branenex.model.DataCallServer;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.ResourceState;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.PermissionCache;
import app.api.StringPair;
import app.api.WebRtcClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import retrofit2.Call;

/**
 * Serves as the WebRTC event sink and as the click listener for the end, mute and speaker buttons.
 * WebRTC callbacks may arrive off the main thread, so most of them move to it with runOnUiThread
 * before touching views or the candidate lists.
 */
public class CallerActivity extends BaseActivity implements WebRtcClient.WebRtcEvents, View.OnClickListener {
    private long societyId;
    private long callerFlatId;
    private long receiverId;
    private long receiverSocietyId;
    private long receiverFlatId;
    /**
     * Server id of this call. It is zero until the start request succeeds or an id is restored
     * from saved state, and notifications carrying a different call id are ignored.
     */
    private long callId;
    private WebRtcClient webRtcClient;
    private PowerManager.WakeLock wakeLock;
    private TextView nameView;
    private TextView detailsView;
    private TextView statusView;
    private TextView timerView;
    private ImageView muteButton;
    private ImageView speakerButton;
    private MediaPlayer ringtonePlayer;
    /**
     * Set only when the answer is fetched. Non-null means the callee answered, which allows the
     * candidate exchange and chooses between the busy and the disconnected handling.
     */
    private DataCallDescriptor descriptor;
    private boolean muted;
    /**
     * Set by hangUp or by a disconnect notification, so the request in hangUp goes out at most
     * once and the timer stops rescheduling itself.
     */
    private boolean ended;
    /**
     * Wall-clock millis of the first connection; zero means not yet connected.
     */
    private long startTime = 0;
    private final Handler handler = new Handler();
    /**
     * Kept as fields so that handler.removeCallbacks can match the same instances that were
     * posted.
     */
    private Runnable timerTick;
    private Runnable ringTimeout;
    private AudioRouter audioRouter;
    private boolean speakerOn = false;
    private ErrorHandler errorHandler;
    /**
     * answered picks the message shown on timeout, and connected makes onRingTimeout stop acting
     * once media flows.
     */
    private boolean answered = false;
    private boolean connected = false;

    /**
     * Releases every call resource and nulls each one, so calling this again is harmless. When a
     * client exists it does not finish the activity; onClosed finishes it when the client reports
     * closing. Only with no client does forceFinish call finish directly. onDestroy passes false
     * because the activity is already going away.
     */
    private void releaseCall(boolean forceFinish) {
        PermissionCache.callInProgress = false;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }

        if (audioRouter != null) {
            audioRouter.release();
            audioRouter = null;
        }

        if (timerTick != null) {
            // Removing the tick stops updateTimer from rescheduling itself.
            handler.removeCallbacks(timerTick);
            timerTick = null;
        }

        if (webRtcClient != null) {
            webRtcClient.close();
            webRtcClient = null;
        } else if (forceFinish) {
            finish();
        }
    }

    /**
     * The ended guard means only the first call releases audio routing and sends a request to this
     * call's intercom URL. With forceFinish the remaining teardown runs on both success and error,
     * so a failed request still closes the screen. With false, the caller does its own release.
     */
    private void hangUp(boolean forceFinish) {
        if (ended)
            return;

        if (audioRouter != null) {
            audioRouter.release();
            audioRouter = null;
        }

        // Set before the request is sent, so repeated taps return at the guard above.
        ended = true;

        String url = "rest/societies/" + societyId + "/intercom/" + callId;

        new ApiTask(url, initState(), CallerActivity.this) {
            @Override
            protected void onError(int statusCode, String error) {
                if (forceFinish)
                    releaseCall(true);
            }

            @Override
            protected void onSuccess() {
                if (forceFinish)
                    releaseCall(true);
            }
        };
    }

    /**
     * Shows the time elapsed since startTime as minutes and seconds and reposts itself every
     * second until the activity is finishing or destroyed, or the call has ended. Example: 125,400
     * ms elapsed gives 125 s, so min 2 and sec 5, shown as 02:05. Minutes do not wrap at an hour,
     * so 3,725 s shows 62:05.
     */
    private void updateTimer() {
        if (isFinishing() || ended || isDestroyed())
            return;

        long now = new Date().getTime();
        int elapsed = (int) ((now - startTime) / 1000);
        int min = elapsed / 60;
        int sec = elapsed % 60;
        timerView.setText(String.format(Locale.US, "%02d:%02d", min, sec));

        handler.postDelayed(timerTick, 1000L);
    }

    /**
     * Runs two seconds after onRingTimeout has shown its status. It hangs up without finishing,
     * then toasts either the callee's name or a connection failure, depending on whether an answer
     * arrived. Finally it releases the call and finishes.
     */
    private void onNoAnswerTimeout() {
        hangUp(false);
        if (!isFinishing()) {
            if (!answered)
                Toast.makeText(this, "No answer from " + nameView.getText(), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            releaseCall(true);
        }
    }

    /**
     * Fires 30 s after startCall, or 10 s after an answer was received. If media has not connected
     * by then, it shows the reason and schedules the hang-up two seconds later so the message
     * stays visible.
     */
    private void onRingTimeout() {
        if (isFinishing() || connected || isDestroyed())
            return;
        if (answered)
            statusView.setText(R.string.connection_failed);
        else
            statusView.setText(R.string.no_answer);
        handler.postDelayed(this::onNoAnswerTimeout, 2000L);
    }

    /**
     * Hold candidates gathered locally and candidates received from the server until an answer
     * descriptor exists. Both lists are touched only on the main thread.
     */
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();

    /**
     * Runs on the main thread from onIceCandidate. The candidate is sent at once only if the
     * answer has already arrived; otherwise it waits in the list.
     */
    private void queueLocalCandidate(IceCandidate candidate) {
        localCandidates.add(candidate);
        scheduleFlush();
    }

    /**
     * Reports withdrawn local candidates in a single request, copying each candidate's mid, line
     * index and SDP into a DataCallServer. onIceCandidatesRemoved calls this only once descriptor
     * exists, so descriptor.call.id is available.
     */
    private void sendRemovedCandidates(IceCandidate[] candidates) {
        IntercomApi intercomApi = initState().retrofit.create(IntercomApi.class);
        List<DataCallServer> list = new ArrayList<>();
        for (IceCandidate candidate : candidates) {
            DataCallServer dataCallServer = new DataCallServer();
            dataCallServer.sdp = candidate.sdp;
            dataCallServer.sdpMid = candidate.sdpMid;
            dataCallServer.sdpMLineIndex = candidate.sdpMLineIndex;
            list.add(dataCallServer);
        }
        Call<ResourceState> b = intercomApi.removeServers(societyId, descriptor.call.id, list);
        new ApiCallback<ResourceState>(b, initState(), CallerActivity.this) {
            @Override
            public void onError(int statusCode, String error) {
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(ResourceState body) {
            }
        };
    }

    /**
     * Marks the call in progress, stops any ringing or reconnect tone, and starts the timer only
     * on the first connection. A later reconnection keeps the original startTime, so the timer
     * continues counting.
     */
    private void onCallConnected() {
        PermissionCache.callInProgress = true;
        if (muted)
            statusView.setText(R.string.muted);
        else
            statusView.setText(R.string.call_connected);

        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }

        if (startTime <= 0) {
            startTime = new Date().getTime();
            handler.postDelayed(timerTick, 1000);
        }
    }

    /**
     * The shared flag separates a drop after the call connected, which plays the reconnect tone,
     * from a failure before the call ever connected.
     */
    private void onCallReconnecting() {
        if (PermissionCache.callInProgress) {
            playRingtone(R.raw.call_reconnecting);
            statusView.setText("Re-Connecting...");
        } else {
            statusView.setText(R.string.call_disconnected);
        }
    }

    private void onConnectionLost() {
        if (PermissionCache.callInProgress) {
            statusView.setText("Connection Lost...");
            playRingtone(R.raw.number_busy);
        } else {
            statusView.setText("Failed to establish connection");
        }
    }

    private void showError(String message) {
        errorHandler.showError(message);
    }

    /**
     * Handles both directions. First it hands every buffered remote candidate to the client, whose
     * remote description is set by then. Then it posts each local candidate to the server in its
     * own request. Both lists are cleared afterwards, so each candidate is sent once; only
     * failures are reported, through errorHandler.
     */
    private void flushLocalCandidates() {
        for (IceCandidate candidate : remoteCandidates) {
            webRtcClient.addRemoteIceCandidate(candidate);
        }
        remoteCandidates.clear();

        IntercomApi intercomApi = initState().retrofit.create(IntercomApi.class);

        for (IceCandidate candidate : localCandidates) {
            DataCallServer dataCallServer = new DataCallServer();
            dataCallServer.sdp = candidate.sdp;
            dataCallServer.sdpMid = candidate.sdpMid;
            dataCallServer.sdpMLineIndex = candidate.sdpMLineIndex;
            Call<ResourceState> b = intercomApi.addServer(societyId, descriptor.call.id, dataCallServer);
            new ApiCallback<ResourceState>(b, initState(), CallerActivity.this) {
                @Override
                public void onError(int statusCode, String error) {
                    errorHandler.showError(error);
                }

                @Override
                public void onSuccess(ResourceState body) {
                }
            };
        }
        localCandidates.clear();
    }

    /**
     * Replaces any current tone with a looping player for the given raw resource, so the ringing,
     * reconnecting and busy tones never overlap.
     */
    private void playRingtone(int resId) {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }
        ringtonePlayer = MediaPlayer.create(this, resId);
        ringtonePlayer.setLooping(true);
        ringtonePlayer.start();
    }

    // Candidates are exchanged only once the call descriptor and the client exist.
    private void scheduleFlush() {
        if (descriptor == null) {
            return;
        }
        if (webRtcClient != null) {
            runOnUiThread(this::flushLocalCandidates);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Queueing on the main thread keeps localCandidates from being touched by the client's
        // thread.
        runOnUiThread(() -> queueLocalCandidate(candidate));
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        // Before the answer arrives, the call id inside descriptor is unavailable, so removals are
        // dropped rather than sent.
        if (descriptor == null) {
            return;
        }
        runOnUiThread(() -> sendRemovedCandidates(candidates));
    }

    /**
     * Requires RECORD_AUDIO. Without it, the method requests the permission and returns, and
     * onRequestPermissionsResult calls it again once the permission is granted. With permission,
     * it creates and initializes the client, arms the 30 s ring timeout, and starts audio routing;
     * onFactoryReady later connects and offers.
     */
    private void startCall() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    39
            );
            return;
        }

        webRtcClient = new WebRtcClient(getApplicationContext(), this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        webRtcClient.initialize(options);

        handler.postDelayed(ringTimeout, 30_000);

        audioRouter = AudioRouter.create(getApplicationContext());
        // The listener may fire off the main thread, so the icon update is posted to the main
        // thread. speakerOn follows the device actually selected, not the button tap.
        audioRouter.setListener(new AudioRouter.DeviceListener() {
            @Override
            public void onDeviceChanged(AudioRouter.AudioDevice activeDevice, Set<AudioRouter.AudioDevice> availableDevices) {
                CallerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeDevice == AudioRouter.AudioDevice.SPEAKER_PHONE) {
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
    }

    @Override
    public void onLocalDescriptionReady(SessionDescription sdp) {
        StringPair pair = new StringPair();
        pair.value1 = sdp.type.canonicalForm();
        pair.value2 = sdp.description;
        Gson gson = new GsonBuilder().create();
        DataCallDescriptor dataCallDescriptor = new DataCallDescriptor();
        dataCallDescriptor.descriptor = gson.toJson(pair);
        DataCall dataCall = new DataCall();
        dataCallDescriptor.call = dataCall;
        dataCall.societyId = societyId;
        dataCall.callerFlatId = callerFlatId;
        dataCall.receiverId = receiverId;
        dataCall.receiverSocietyId = receiverSocietyId;
        dataCall.receiverFlatId = receiverFlatId;
        IntercomApi intercomApi = initState().retrofit.create(IntercomApi.class);
        Call<DataCall> b = intercomApi.startCall(societyId, dataCallDescriptor);
        new ApiCallback<DataCall>(b, initState(), null) {
            @Override
            public void onError(int statusCode, String error) {
                // One specific status code shows a connection-failure message; any other code
                // clears the status line before the error is shown.
                if (statusCode == 500052)
                    statusView.setText("Failed to connect...");
                else
                    statusView.setText("");
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(DataCall body) {
                if (ended || isFinishing() || isDestroyed())
                    return;
                playRingtone(R.raw.phone_ringing);
                callId = body.id;
                nameView.setText(body.receiverName);
                detailsView.setText("(" + body.receiverDetails + ")");
            }
        };
    }

    @Override
    public void onError(String message) {
        runOnUiThread(() -> showError(message));
    }

    @Override
    public void onFactoryReady() {
        // connect always runs, but an offer is created only while no server id exists for this
        // call.
        webRtcClient.connect();
        if (callId <= 0) {
            webRtcClient.offer();
        }
    }

    @Override
    public void onClosed() {
        // The activity finishes only once the client reports it has closed; this is how
        // releaseCall ends the screen when a client exists.
        runOnUiThread(CallerActivity.this::finish);
    }

    @Override
    public void onConnected() {
        // Set immediately, so onRingTimeout stops acting even before onCallConnected runs on the
        // main thread.
        connected = true;
        runOnUiThread(() -> onCallConnected());
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(() -> onCallReconnecting());
    }

    @Override
    public void onFailed() {
        runOnUiThread(() -> onConnectionLost());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == android.R.id.icon1) {
            // Cleared before hangUp, so the shared flag is already off while the request is
            // pending.
            PermissionCache.callInProgress = false;
            hangUp(true);
        } else if (id == R.id.mute && webRtcClient != null) {
            if (muted) {
                webRtcClient.setAudioEnabled(true);
                muteButton.setImageResource(R.drawable.mic);
                if (PermissionCache.callInProgress)
                    statusView.setText(R.string.call_connected);
            } else {
                webRtcClient.setAudioEnabled(false);
                muteButton.setImageResource(R.drawable.mic_muted);
                if (PermissionCache.callInProgress)
                    statusView.setText(R.string.muted);
            }
            // The flag flips after the branch, so the branch tests the state before the tap: a
            // muted call is unmuted, and an unmuted call is muted.
            muted = !muted;
        } else if (id == R.id.speaker && audioRouter != null) {
            // Only the device is requested here; speakerOn and the icon change when the router's
            // listener reports the new device.
            if (speakerOn)
                audioRouter.selectDevice(AudioRouter.AudioDevice.EARPIECE);
            else
                audioRouter.selectDevice(AudioRouter.AudioDevice.SPEAKER_PHONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller);

        Intent intent = getIntent();

        nameView = findViewById(android.R.id.text1);
        detailsView = findViewById(android.R.id.text2);
        statusView = findViewById(R.id.status);
        timerView = findViewById(R.id.timer);
        muteButton = findViewById(R.id.mute);
        speakerButton = findViewById(R.id.speaker);

        ImageView profileImageView = findViewById(android.R.id.icon);
        ImageView societyImageView = findViewById(android.R.id.button2);
        ImageView endCallButton = findViewById(android.R.id.icon1);

        errorHandler = new ErrorHandler(this);

        // Absent id extras default to zero.
        societyId = intent.getLongExtra("societyId", 0);
        callerFlatId = intent.getLongExtra("flatId", 0);
        receiverId = intent.getLongExtra("receiverId", 0);
        receiverSocietyId = intent.getLongExtra("receiverSocietyId", 0);
        receiverFlatId = intent.getLongExtra("receiverFlatId", 0);
        String receiverName = intent.getStringExtra("receiverName");
        String receiverDetails = intent.getStringExtra("receiverDetails");
        boolean cancelNotification = intent.getBooleanExtra("clearNotification", false);

        nameView.setText(receiverName);
        detailsView.setText("(" + receiverDetails + ")");

        if (cancelNotification) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                long callId = intent.getLongExtra("callId", 0);
                // The notification is cancelled by the tag "intercom" plus the call id, together
                // with that id narrowed to int.
                notificationManager.cancel("intercom" + callId, (int) callId);
            }
        }

        RequestManagers.forActivity(this).load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + receiverId + "/photo").into(profileImageView);
        RequestManagers.forActivity(this).load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/image").placeholder(R.drawable.select_society_block).into(societyImageView);

        endCallButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);

        timerTick = this::updateTimer;
        ringTimeout = this::onRingTimeout;

        // Restoring callId means onFactoryReady will not create a second offer for the same call.
        if (savedInstanceState != null)
            callId = savedInstanceState.getLong("callId");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The proximity lock turns the screen off while the phone is near the ear. With reference
        // counting off, a single release frees the lock. The acquire timeout of 30 × 60 × 1000 ms,
        // or 30 minutes, limits how long it can be held.
        if (wakeLock == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.example.intercom:inCall");
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire(30 * 60 * 1000L);
        startCall();
    }

    @Override
    protected void onDestroy() {
        // Passes false so teardown does not call finish on an activity already being destroyed. It
        // then sends a local broadcast with action "action" and code 89.
        releaseCall(false);
        Intent intent = new Intent("action");
        intent.putExtra("code", 89);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code used in startCall. On denial no client was ever created, so
        // releaseCall finishes the screen directly after the toast.
        if (requestCode == 39) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCall();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CallerActivity.this, getString(R.string.mic_permission), Toast.LENGTH_LONG).show();
                        releaseCall(true);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a positive server id is saved. On restore, an absent key reads as 0, which lets
        // onFactoryReady offer again.
        if (callId > 0)
            outState.putLong("callId", callId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onNotification(final Notification n, Object o) {
        if (n.notificationType == NotificationType.AnswerCall) {
            DataCall dataCall = (DataCall) o;
            if (dataCall.id == callId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ringtonePlayer != null) {
                            ringtonePlayer.stop();
                            ringtonePlayer = null;
                        }
                        // receiver has answered, get answer from server
                        IntercomApi intercomApi = initState().retrofit.create(IntercomApi.class);
                        // The notification carries only the call id, so the full descriptor
                        // holding the answer SDP is fetched.
                        Call<DataCallDescriptor> b = intercomApi.getCall(societyId, callId);
                        new ApiCallback<DataCallDescriptor>(b, initState(), CallerActivity.this) {
                            @Override
                            public void onError(int statusCode, String error) {
                                errorHandler.showError(error);
                            }

                            @Override
                            public void onSuccess(final DataCallDescriptor body) {
                                Gson gson = new GsonBuilder().create();
                                StringPair pair = gson.fromJson(body.descriptor, StringPair.class);
                                SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(pair.value1), pair.value2);
                                // Reverses the JSON packing used for the offer: value1 is the SDP
                                // type's canonical form and value2 is the SDP text.
                                webRtcClient.setRemoteDescription(sdp);
                                statusView.setText("Negotiating...");
                                answered = true;
                                descriptor = body;
                                // The 30 s ring timeout is replaced by a 10 s window for the
                                // connection to complete. scheduleFlush then releases the
                                // candidates buffered while waiting, now that descriptor is set.
                                handler.removeCallbacks(ringTimeout);
                                handler.postDelayed(ringTimeout, 10_000);
                                scheduleFlush();
                            }
                        };
                    }
                });
                return true;
            }
        } else if (n.notificationType == NotificationType.DisconnectCall) {
            DataCall dataCall = (DataCall) o;
            if (dataCall.id == callId) {
                // Set here, before the main-thread runnable runs, so hangUp and the timer stop at
                // once.
                ended = true;
                PermissionCache.callInProgress = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // receiver has disconnected
                        if (descriptor == null) {
                            // No answer descriptor means the callee never answered, so this is
                            // handled as busy: the busy tone plays for three seconds before
                            // teardown.
                            Toast.makeText(CallerActivity.this, "Recipient is busy...", Toast.LENGTH_SHORT).show();
                            statusView.setText(R.string.callee_busy);
                            playRingtone(R.raw.number_busy);
                            Runnable r = this::releaseAfterBusy;
                            handler.postDelayed(r, 3000);
                        } else {
                            Toast.makeText(CallerActivity.this, "Call Disconnected", Toast.LENGTH_SHORT).show();
                            releaseCall(true);
                            Runnable r = this::releaseAfterDisconnect;
                            handler.postDelayed(r, 2000);
                        }
                    }

                    private void releaseAfterBusy() {
                        releaseCall(true);
                    }

                    private void releaseAfterDisconnect() {
                        releaseCall(true);
                    }
                });
            }
        } else if (n.notificationType == NotificationType.CallServer) {
            final DataCallServer dataCallServer = (DataCallServer) o;
            // Remote candidates are buffered rather than added at once, because scheduleFlush
            // passes them to the client only after the answer is set.
            if (callId > 0 && dataCallServer.callId == callId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IceCandidate iceCandidate = new IceCandidate(dataCallServer.sdpMid, dataCallServer.sdpMLineIndex, dataCallServer.sdp);
                        remoteCandidates.add(iceCandidate);
                        scheduleFlush();
                    }
                });
            }
        } else if (n.notificationType == NotificationType.CallServerRemoved) {
            final DataCallServer dataCallServer = (DataCallServer) o;
            // Removals go straight to the client, but only after the answer has arrived and only
            // while the client still exists.
            if (descriptor != null && dataCallServer.callId == descriptor.call.id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webRtcClient == null)
                            return;
                        IceCandidate iceCandidate = new IceCandidate(dataCallServer.sdpMid, dataCallServer.sdpMLineIndex, dataCallServer.sdp);
                        webRtcClient.removeRemoteIceCandidate(iceCandidate);
                    }
                });
            }
        }

        return false;
    }
}
