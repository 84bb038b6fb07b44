// Stand-in for WebRTC's audio source: the device microphone isn't opened here.
package org.webrtc;

public class AudioSource {
    /**
     * Empty here; WebRTC frees the native source.
     */
    public void dispose() {
    }
}
