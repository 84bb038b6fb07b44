// Stand-in for the legacy voice engine class that the served WebRTC build no longer ships: it keeps
// the software echo canceller choice, which that build's JavaAudioDeviceModule takes by its own
// builder flags.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static volatile boolean useWebRtcBasedAcousticEchoCanceler;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }
}
