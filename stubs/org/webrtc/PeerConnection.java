// Stand-in for WebRTC's peer connection (the native media engine runs only on a device). It
// does the signaling a real one does: writes an audio offer, or an answer to the remote offer,
// checks the order of local and remote descriptions, gathers one host candidate once the local
// description is set, and reports ICE connected once both descriptions and a remote candidate
// are in. No media flows. Callbacks come on the factory's signaling thread.
package org.webrtc;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public IceTransportsType iceTransportsType;
        public KeyType keyType;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private final Observer observer;
    private final ExecutorService signalingThread;
    private final List<String> trackLines = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = token(4), icePwd = token(24), fingerprint = fingerprint();
    private volatile SessionDescription localDescription, remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(Observer observer, ExecutorService signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /**
     * Returns nothing and uses only the first stream id, so an empty list throws here; WebRTC's
     * addTrack returns an RtpSender and accepts any number of stream ids.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        trackLines.add("a=msid:" + streamIds.get(0) + " " + track.id());
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signal(() -> {
            if (trackLines.isEmpty() && !constraints.isTrue("OfferToReceiveAudio"))
                sdpObserver.onCreateFailure("Offer has no media to send or receive");
            else
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write("0", "111", "actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signal(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
                return;
            }
            String offer = remoteDescription.description;
            // Only an opus rtpmap counts as a shared codec here; WebRTC negotiates any codec both
            // sides support.
            Matcher opus = Pattern.compile("(?m)^a=rtpmap:(\\d+) opus/").matcher(offer);
            if (!offer.contains("m=audio") || !opus.find())
                sdpObserver.onCreateFailure("Offer has no audio section with a codec in common");
            else
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        write(mid(remoteDescription), opus.group(1), "active")));
        });
    }

    /**
     * The signaling state that setting the description leads to: an offer from STABLE to the
     * offering state, an answer from the answering state back to STABLE; null in any other state
     * or for a description that isn't SDP.
     */
    private SignalingState nextState(SessionDescription sdp, SignalingState offered, SignalingState answering) {
        // PRANSWER and ROLLBACK always get null here, so setting them fails; WebRTC accepts them
        // in the matching states.
        if (!sdp.description.startsWith("v=0"))
            return null;
        return sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE ? offered
                : sdp.type == SessionDescription.Type.ANSWER && signalingState == answering ? SignalingState.STABLE : null;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signal(() -> {
            SignalingState next = nextState(sdp, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            changeSignaling(next);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // One loopback host candidate on a random port is all that is gathered, and the
            // configured ICE servers play no part; WebRTC gathers from the device's interfaces and
            // its STUN and TURN servers.
            String port = String.valueOf(1024 + random.nextInt(64511));
            observer.onIceCandidate(new IceCandidate(mid(sdp), 0, "candidate:1 1 udp 2122260223 "
                    + InetAddress.getLoopbackAddress().getHostAddress() + " " + port + " typ host generation 0 ufrag " + iceUfrag));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signal(() -> {
            SignalingState next = nextState(sdp, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            changeSignaling(next);
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * Any candidate text is taken and nothing is returned; WebRTC's addIceCandidate parses it and
     * returns whether it was added.
     */
    public void addIceCandidate(IceCandidate candidate) {
        signal(() -> {
            remoteCandidates.add(candidate.sdp);
            checkConnected();
        });
    }

    public void removeIceCandidates(IceCandidate[] candidates) {
        signal(() -> {
            for (IceCandidate candidate : candidates)
                remoteCandidates.remove(candidate.sdp);
        });
    }

    public void dispose() {
        // Queued with no observer calls, and later tasks are dropped; WebRTC's dispose closes and
        // frees the connection before returning.
        signal(() -> {
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
        });
    }

    private void signal(Runnable task) {
        signalingThread.execute(() -> {
            if (!closed)
                task.run();
        });
    }

    private void changeSignaling(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /** Without a network to check, a pair is taken as working once both sides are described. */
    private void checkConnected() {
        // CONNECTED follows at once with no connectivity checks, and COMPLETED, DISCONNECTED or
        // FAILED never come; WebRTC checks candidate pairs over the network.
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private String write(String mid, String opusType, String setup) {
        String direction = trackLines.isEmpty() ? "recvonly" : "sendrecv";
        StringBuilder sdp = new StringBuilder();
        for (String line : new String[]{"v=0", "o=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
                "a=group:BUNDLE " + mid, "m=audio 9 UDP/TLS/RTP/SAVPF " + opusType, "c=IN IP4 0.0.0.0",
                "a=ice-ufrag:" + iceUfrag, "a=ice-pwd:" + icePwd, "a=fingerprint:sha-256 " + fingerprint, "a=setup:" + setup,
                "a=mid:" + mid, "a=" + direction, "a=rtcp-mux", "a=rtpmap:" + opusType + " opus/48000/2",
                "a=fmtp:" + opusType + " minptime=10;useinbandfec=1"})
            sdp.append(line).append("\r\n");
        for (String line : trackLines)
            sdp.append(line).append("\r\n");
        return sdp.toString();
    }

    private static String mid(SessionDescription sdp) {
        Matcher mid = Pattern.compile("(?m)^a=mid:(\\S+)").matcher(sdp.description);
        return mid.find() ? mid.group(1) : "0";
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++)
            token.append(chars.charAt(random.nextInt(chars.length())));
        return token.toString();
    }

    /**
     * Random bytes, not a hash of any certificate; WebRTC's fingerprint is a hash of its DTLS
     * certificate.
     */
    private static String fingerprint() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++)
            hex.append(i > 0 ? ":" : "").append(String.format("%02X", random.nextInt(256)));
        return hex.toString();
    }
}
