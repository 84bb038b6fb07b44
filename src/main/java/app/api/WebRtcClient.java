/*
 * Runs an audio-only WebRTC peer connection and reports its progress through WebRtcEvents. Each
 * public operation is queued on one worker thread, so factory setup, connection creation, SDP
 * negotiation and teardown run one at a time in the order they were submitted. The expected order
 * is: construct, initialize, connect, then either offer, or setRemoteDescription followed by
 * answer. Next comes exchanging ICE candidates through the add and remove methods and the events,
 * and finally close. SDP callbacks from WebRTC are routed back onto the worker, while ICE events
 * pass through a second single-thread executor in PeerObserver.
 */
package app.api;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebRtcClient {

    // Models on which the hardware echo canceller and noise suppressor are not used;
    // WebRTC's own echo canceller is enabled instead.
    public static final Set<String> AEC_PROBLEM_MODELS = new HashSet<String>() {{
        add("Pixel");
        add("Pixel XL");
        add("Moto G5");
        add("Moto G (5S) Plus");
        add("Moto G4");
        add("TA-1053");
        add("Mi A1");
        add("Mi A2");
        add("E5823");
        add("Redmi Note 5");
        add("Redmi Note 5 Pro");
        add("FP2");
        add("MI 5");
    }};

    public final Context context;
    public final WebRtcEvents events;

    public PeerConnectionFactory peerConnectionFactory;
    public PeerConnection peerConnection;
    public AudioSource audioSource;
    public AudioTrack audioTrack;
    public MediaConstraints audioConstraints;
    public MediaConstraints offerConstraints;
    public SessionDescription localDescription;
    /**
     * True after createOffer, and false after createAnswer or a new peer connection.
     * checkReadyState uses it to decide which set completes the local side.
     */
    public boolean offering;
    /**
     * Set by handleFailure on the first error, after which the connection and SDP steps do
     * nothing. Only initFactory clears it.
     */
    public boolean failed;
    /**
     * Kept so that a mute requested before connect is applied when the track is created.
     */
    public boolean audioEnabled = true;

    public final SdpHandler sdpHandler = new SdpHandler();
    /**
     * One thread runs every queued operation, so tasks never overlap and run in submission order.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    public final PeerObserver peerObserver = new PeerObserver();

    public interface WebRtcEvents {
        void onFactoryReady();

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onLocalDescriptionReady(SessionDescription sessionDescription);

        void onConnected();

        void onDisconnected();

        void onFailed();

        void onClosed();

        void onError(String errorMessage);
    }

    /**
     * Queues the process-wide WebRTC initialization first, so it runs before the initFactory task
     * that a later initialize call places behind it.
     */
    public WebRtcClient(Context context, WebRtcEvents events) {
        this.context = context;
        this.events = events;

        workerExecutor.execute(() -> PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()));
    }

    /**
     * Factory creation is queued, and onFactoryReady signals when it is done. Because close nulls
     * the factory, initialize can be called again after close.
     */
    public void initialize(PeerConnectionFactory.Options options) {
        if (peerConnectionFactory != null) {
            throw new IllegalStateException("PeerConnectionFactory has already been constructed");
        }
        workerExecutor.execute(() -> initFactory(options));
    }

    public void connect() {
        workerExecutor.execute(this::connectInternal);
    }

    public void offer() {
        workerExecutor.execute(this::createOffer);
    }

    public void answer() {
        workerExecutor.execute(this::createAnswer);
    }

    public void setRemoteDescription(SessionDescription sessionDescription) {
        workerExecutor.execute(() -> applyRemoteDescription(sessionDescription));
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        workerExecutor.execute(() -> addIceCandidate(candidate));
    }

    public void removeRemoteIceCandidate(IceCandidate candidate) {
        workerExecutor.execute(() -> removeIceCandidate(candidate));
    }

    public void setAudioEnabled(boolean enabled) {
        workerExecutor.execute(() -> applyAudioEnabled(enabled));
    }

    public void close() {
        workerExecutor.execute(this::dispose);
    }

    /**
     * Builds the audio device module with record and track error callbacks that point back into
     * this client, and picks hardware or WebRTC echo cancelling by device model. It then creates
     * the factory. Clearing failed first lets a client rebuilt after an error work again.
     */
    private void initFactory(PeerConnectionFactory.Options options) {
        failed = false;

        AudioErrorCallbacks.RecordErrorCallback recordErrorCallback =
                new AudioErrorCallbacks.RecordErrorCallback(this);
        AudioErrorCallbacks.TrackErrorCallback trackErrorCallback =
                new AudioErrorCallbacks.TrackErrorCallback(this);
        JavaAudioDeviceModule.Builder audioBuilder = JavaAudioDeviceModule.builder(context)
                .setAudioRecordErrorCallback(recordErrorCallback)
                .setAudioTrackErrorCallback(trackErrorCallback);
        // Build.MODEL must equal a set entry exactly: "Pixel XL" matches, but any other spelling
        // of the model does not.
        if (AEC_PROBLEM_MODELS.contains(Build.MODEL)) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            audioBuilder.setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false);
        } else {
            audioBuilder.setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true);
        }
        AudioDeviceModule audioDeviceModule = audioBuilder.createAudioDeviceModule();

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();
        audioDeviceModule.release();
        // Fired after the field is assigned, so a listener that calls connect here finds the
        // factory in place.
        events.onFactoryReady();
    }

    /**
     * Constraints are rebuilt before each peer connection. Any exception from either step becomes
     * a single onError through reportError.
     */
    private void connectInternal() {
        try {
            createConstraints();
            createPeerConnection();
        } catch (Exception e) {
            // The error is queued, so onError arrives after this task ends.
            reportError("Failed to create peer connection: " + e.getMessage());
        }
    }

    public final void createConstraints() {
        audioConstraints = new MediaConstraints();
        offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
                "true"));
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                "false"));
    }

    /**
     * Returns quietly if no factory exists or an error was reported, so connect before initialize
     * yields no connection and no error. Because both are queued on the worker, calling connect
     * right after initialize is fine.
     */
    public final void createPeerConnection() {
        if (peerConnectionFactory == null || failed) {
            return;
        }
        // The ICE servers are one STUN entry plus the TURN relay over both UDP and TCP, the last
        // two sharing one set of credentials.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        final String TURN_SERVER_URL = "turn:turn.relay.example:25";
        final String TURN_USERNAME = "<turn-username>";
        final String TURN_PASSWORD = "<turn-password>";
        iceServers.add(PeerConnection.IceServer.builder("stun:turn.relay.example:25")
                .createIceServer());
        iceServers.add(PeerConnection.IceServer.builder(TURN_SERVER_URL + "?transport=udp")
                .setUsername(TURN_USERNAME)
                .setPassword(TURN_PASSWORD)
                .createIceServer());
        iceServers.add(PeerConnection.IceServer.builder(TURN_SERVER_URL + "?transport=tcp")
                .setUsername(TURN_USERNAME)
                .setPassword(TURN_PASSWORD)
                .createIceServer());
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // With TCP candidates enabled and continual gathering, onIceCandidate can keep firing
        // after the first batch, so the signalling side must accept late candidates.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        // DTLS-SRTP is always on in this WebRTC build, which has no enableDtlsSrtp switch.
        // Under Unified Plan the track is attached with addTrack and stream labels, not addStream.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, peerObserver);
        // A fresh connection starts in answering mode until createOffer sets offering.
        offering = false;

        List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
        PeerConnection connection = peerConnection;

        // The track starts in the stored audioEnabled state and is then attached under the single
        // stream label.
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        audioTrack.setEnabled(audioEnabled);
        connection.addTrack(audioTrack, mediaStreamLabels);
    }

    /**
     * Both SDP requests send their result to sdpHandler. The offering flag records which side this
     * client plays.
     */
    private void createOffer() {
        if (peerConnection != null && !failed) {
            offering = true;
            peerConnection.createOffer(sdpHandler, offerConstraints);
        }
    }

    /**
     * Uses the same constraints as the offer. WebRTC needs a remote offer to be set first, and a
     * setRemoteDescription queued earlier on the worker is applied before this. Otherwise
     * onCreateFailure reports an error.
     */
    private void createAnswer() {
        if (peerConnection != null && !failed) {
            offering = false;
            peerConnection.createAnswer(sdpHandler, offerConstraints);
        }
    }

    // Sets the remote description with the Opus average bitrate limited to 48000.
    private void applyRemoteDescription(SessionDescription sessionDescription) {
        if (peerConnection == null || failed) {
            return;
        }
        String description = sessionDescription.description;
        // Lines are split on CRLF, and the rebuilt text ends every line, including the last, with
        // CRLF.
        String[] lines = description.split("\r\n");
        int opusPayloadLineIndex = -1;
        String opusPayloadType = null;
        final String OPUS_CODEC = "opus";
        // Finds the first opus rtpmap line. For example, "a=rtpmap:111 opus/48000/2" gives payload
        // type 111 and that line's index.
        Pattern opusRegex = Pattern.compile("^a=rtpmap:(\\d+) " + OPUS_CODEC
                + "(/\\d+)+[\r]?$");
        for (int i = 0; i < lines.length; i++) {
            Matcher opusMatcher = opusRegex.matcher(lines[i]);
            if (opusMatcher.matches()) {
                opusPayloadType = opusMatcher.group(1);
                opusPayloadLineIndex = i;
                break;
            }
        }
        boolean fmtpLineExists = false;
        if (opusPayloadType != null) {
            // Looks for an fmtp line for that payload that starts with a key=number pair. For
            // example, "a=fmtp:111 minptime=10;useinbandfec=1" matches and becomes "a=fmtp:111
            // minptime=10;useinbandfec=1; maxaveragebitrate=48000".
            Pattern fmtpRegex = Pattern.compile("^a=fmtp:"
                    + opusPayloadType
                    + " \\w+=\\d+.*[\r]?$");
            for (int i = 0; i < lines.length; i++) {
                Matcher fmtpMatcher = fmtpRegex.matcher(lines[i]);
                if (fmtpMatcher.matches()) {
                    lines[i] = lines[i] + "; maxaveragebitrate=48000";
                    fmtpLineExists = true;
                    break;
                }
            }
            StringBuilder modifiedSdp = new StringBuilder();
            // If no matching fmtp line exists, a new line "a=fmtp:111 maxaveragebitrate=48000" is
            // inserted directly after the rtpmap line.
            for (int i = 0; i < lines.length; i++) {
                modifiedSdp.append(lines[i]).append("\r\n");
                if (!fmtpLineExists && i == opusPayloadLineIndex) {
                    modifiedSdp.append("a=fmtp:" + opusPayloadType + " maxaveragebitrate=48000").append("\r\n");
                }
            }
            description = modifiedSdp.toString();
        }
        // With no opus line, the text passes through unchanged. The description type is always
        // kept.
        SessionDescription finalSdp = new SessionDescription(sessionDescription.type, description);
        peerConnection.setRemoteDescription(sdpHandler, finalSdp);
    }

    /**
     * Candidates are dropped without notice when there is no connection yet or after close. Unlike
     * the SDP steps, the candidate steps ignore failed.
     */
    private void addIceCandidate(IceCandidate candidate) {
        if (peerConnection != null) {
            peerConnection.addIceCandidate(candidate);
        }
    }

    private void removeIceCandidate(IceCandidate candidate) {
        if (peerConnection != null) {
            peerConnection.removeIceCandidates(new IceCandidate[]{candidate});
        }
    }

    /**
     * Stores the flag even when no track exists, so createPeerConnection applies it later.
     */
    private void applyAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (audioTrack != null) {
            audioTrack.setEnabled(enabled);
        }
    }

    /**
     * Releases the connection, the audio source and the factory, nulling each so a later
     * initialize and connect can start over. It then stops the tracer and reports onClosed. failed
     * is left as it is until initFactory runs.
     */
    public final void dispose() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        localDescription = null;
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        events.onClosed();
    }

    /**
     * Reports only the first error, and later errors are dropped until initFactory clears failed.
     * Running on the worker keeps the check and the set on one thread.
     */
    private void handleFailure(String message) {
        if (!failed) {
            events.onError(message);
            failed = true;
        }
    }

    /**
     * Callable from any thread. The failure is handled after the tasks already queued.
     */
    public final void reportError(final String message) {
        workerExecutor.execute(() -> handleFailure(message));
    }

    /**
     * Receives WebRTC's SDP results and hands the follow-up work to the worker. A created
     * description leads to setLocalDescription, and each successful set triggers a readiness
     * check.
     */
    public class SdpHandler implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // Allows one local description per connection; dispose clears it, so a client that is
            // closed and connected again can create a new one.
            if (localDescription != null) {
                reportError("Multiple SDP create.");
                return;
            }
            String description = sessionDescription.description;

            // The copy keeps the same type and text. It is stored for checkReadyState to report,
            // and its application is queued so it runs in order with the other worker tasks.
            SessionDescription localSdp = new SessionDescription(sessionDescription.type, description);
            localDescription = localSdp;
            workerExecutor.execute(() -> applyLocalDescription(localSdp));
        }

        @Override
        public void onSetSuccess() {
            // Called after both the local set and the remote set; checkReadyState decides which
            // one completes the local side.
            workerExecutor.execute(this::checkReadyState);
        }

        @Override
        public void onCreateFailure(String error) {
            reportError("Failed to create session: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("Invalid session. error: " + error);
        }

        /**
         * Skips the set if close ran or an error was reported between creation and this task.
         */
        private void applyLocalDescription(SessionDescription sdp) {
            if (peerConnection != null && !failed) {
                peerConnection.setLocalDescription(sdpHandler, sdp);
            }
        }

        // The offer is ready while no remote answer is set yet; the answer once it is set locally.
        private void checkReadyState() {
            if (peerConnection != null && !failed) {
                // For example, as offerer, setting the local offer reports it, and setting the
                // remote answer later finds a remote description and reports nothing. As answerer,
                // setting the remote offer finds no local description yet, and setting the local
                // answer reports it.
                if (offering) {
                    if (peerConnection.getRemoteDescription() != null) {
                        return;
                    }
                } else if (peerConnection.getLocalDescription() == null) {
                    return;
                }
                events.onLocalDescriptionReady(localDescription);
            }
        }
    }

    /**
     * Forwards ICE events to WebRtcEvents through its own single thread, so listeners receive them
     * in order and away from the WebRTC callback thread. The other callbacks are ignored.
     */
    public class PeerObserver implements PeerConnection.Observer {
        public final ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            executor.execute(() -> handleIceState(newState));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            executor.execute(() -> sendIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            executor.execute(() -> sendRemovedCandidates(candidates));
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }

        private void sendIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }

        /**
         * Only CONNECTED, DISCONNECTED and FAILED reach the listener. Other states, such as
         * CHECKING or CLOSED, are dropped.
         */
        private void handleIceState(PeerConnection.IceConnectionState state) {
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                events.onConnected();
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onDisconnected();
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                events.onFailed();
            }
        }

        private void sendRemovedCandidates(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }
    }
}
