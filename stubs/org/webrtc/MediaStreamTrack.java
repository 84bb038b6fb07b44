// Stand-in for WebRTC's media track: an id and an enabled flag; no media flows through it.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always true; WebRTC returns the native result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
