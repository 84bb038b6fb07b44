/*
 * Turns the JavaAudioDeviceModule error interfaces into one text report per failure, prefixed with
 * the stage (init, start or runtime) and, for start errors, the error code. Each adapter only
 * keeps the client given at construction and forwards to reportError.
 */
package app.api;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Hands the audio device module's record and playback errors to the WebRtcClient, which reports
 * the first error of a session.
 */
public class AudioErrorCallbacks {

    /**
     * Covers microphone capture through AudioRecord: failures while setting it up, while starting
     * it, and while it runs.
     */
    public static class RecordErrorCallback implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        private final WebRtcClient client;

        public RecordErrorCallback(WebRtcClient client) {
            this.client = client;
        }

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            client.reportError("Audio record init error: " + errorMessage);
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            client.reportError("Audio record start error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            client.reportError("Audio record error: " + errorMessage);
        }
    }

    /**
     * Covers playback through AudioTrack, with the same three stages and message pattern as the
     * record side, so reports from both sides read alike.
     */
    public static class TrackErrorCallback implements JavaAudioDeviceModule.AudioTrackErrorCallback {
        private final WebRtcClient client;

        public TrackErrorCallback(WebRtcClient client) {
            this.client = client;
        }

        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            client.reportError("Audio track init error: " + errorMessage);
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            client.reportError("Audio track start error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            client.reportError("Audio track error: " + errorMessage);
        }
    }
}
