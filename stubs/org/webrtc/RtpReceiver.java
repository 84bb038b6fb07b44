// Stand-in for WebRTC's RTP receiver, named by PeerConnection.Observer.
package org.webrtc;

public class RtpReceiver {
}
