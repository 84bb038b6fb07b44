// Stand-in for WebRTC's data channel, named by PeerConnection.Observer.
package org.webrtc;

public class DataChannel {
}
