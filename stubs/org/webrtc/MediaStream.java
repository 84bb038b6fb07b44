// Stand-in for WebRTC's remote media stream, named by PeerConnection.Observer.
package org.webrtc;

public class MediaStream {
}
