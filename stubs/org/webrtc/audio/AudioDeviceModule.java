// Stand-in for WebRTC's audio device module: the device's audio input and output.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
