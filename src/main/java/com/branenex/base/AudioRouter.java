/*
 * Keeps a call's audio on one output by switching the speakerphone flag, and leaves the platform
 * to choose between earpiece and wired headset while the speaker is off. create reads mode,
 * speaker and mute state in the constructor, then start takes focus, enters communication mode,
 * registers for headset broadcasts and applies the default route. Headset events, user choices and
 * regained focus all pass through route, which records activeDevice and tells the listener.
 * release must be the last call: it drops the receiver, writes the saved state back and gives up
 * focus.
 */
package com.branenex.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Routes the audio of a voice call to the earpiece, the speaker or a plugged-in wired headset.
 * While created it holds audio focus in communication mode; release gives back the mode, speaker
 * and microphone state found at creation.
 */
public class AudioRouter {

    /**
     * Only SPEAKER_PHONE turns the speaker on; EARPIECE and WIRED_HEADSET both mean speaker off
     * and differ only in what is reported.
     */
    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE,
        WIRED_HEADSET
    }

    /**
     * Told the active device and the devices that can be selected, whenever the route changes.
     */
    public interface DeviceListener {
        void onDeviceChanged(AudioDevice activeDevice, Set<AudioDevice> availableDevices);
    }

    private final Context context;
    private AudioManager audioManager;
    /**
     * Read as whether an earpiece exists: without the telephony feature the default route is the
     * speaker and EARPIECE is never offered.
     */
    private final boolean hasEarpiece;
    /**
     * Read once in the constructor, before start changes anything, and written back by release.
     */
    private final int savedMode;
    private final boolean savedSpeakerOn;
    private final boolean savedMicrophoneMute;
    /**
     * Another app holding focus for a while may have changed mode or speaker, so both are set
     * again when focus comes back.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // activeDevice is null until start's first route, so a focus change arriving between the
        // focus request and that call is ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN && this.activeDevice != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            route(this.activeDevice);
        }
    };
    private final Set<AudioDevice> availableDevices = EnumSet.noneOf(AudioDevice.class);
    private DeviceListener listener;
    private AudioDevice activeDevice;
    /**
     * The last headset state seen, compared with each broadcast so that a repeated state causes no
     * re-route.
     */
    private boolean headsetPlugged;
    private BroadcastReceiver headsetReceiver;

    private AudioRouter(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.hasEarpiece = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        this.savedMode = audioManager.getMode();
        this.savedSpeakerOn = audioManager.isSpeakerphoneOn();
        this.savedMicrophoneMute = audioManager.isMicrophoneMute();
    }

    /**
     * Takes audio focus for the call and routes it to the headset when one is plugged in, else to
     * the earpiece, or to the speaker on devices without one.
     */
    public static AudioRouter create(Context context) {
        AudioRouter router = new AudioRouter(context.getApplicationContext());
        router.start();
        return router;
    }

    private void start() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing state extra reads as 0, so an intent without it counts as unplugged.
                onHeadsetState(intent.getIntExtra("state", 0) == 1);
            }
        };
        // The headset broadcast is sticky, so the current state arrives right after registering.
        Intent sticky = context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // A null result means no headset broadcast exists yet, which is taken as unplugged. The
        // receiver also gets that sticky intent, and onHeadsetState drops it because the state is
        // unchanged.
        headsetPlugged = sticky != null && sticky.getIntExtra("state", 0) == 1;
        updateAvailable();
        route(defaultDevice());
    }

    /**
     * Notifies at once, so a listener attached after create still learns the current route.
     */
    public void setListener(DeviceListener listener) {
        this.listener = listener;
        notifyListener();
    }

    /**
     * Switches the route. EARPIECE turns the speaker off, so the call goes to the headset when one
     * is plugged in.
     */
    public void selectDevice(AudioDevice device) {
        // Every other choice maps to the default: selecting WIRED_HEADSET with nothing plugged
        // gives EARPIECE, or SPEAKER_PHONE on a device without telephony.
        if (device == AudioDevice.SPEAKER_PHONE) {
            route(AudioDevice.SPEAKER_PHONE);
        } else {
            route(defaultDevice());
        }
    }

    public void release() {
        // Unregistering first keeps a late headset event from re-routing after the saved state is
        // restored; the null check lets a second release skip it.
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        audioManager.setSpeakerphoneOn(savedSpeakerOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
        listener = null;
    }

    private void onHeadsetState(boolean plugged) {
        if (plugged == headsetPlugged) {
            return;
        }
        headsetPlugged = plugged;
        updateAvailable();
        // Plugging a headset moves the call to it; unplugging leaves the speaker on if chosen.
        if (plugged || activeDevice != AudioDevice.SPEAKER_PHONE) {
            route(defaultDevice());
        } else {
            notifyListener();
        }
    }

    private void updateAvailable() {
        // Rebuilt from scratch each time: SPEAKER_PHONE is always offered, plus the headset when
        // plugged, otherwise the earpiece if there is one.
        availableDevices.clear();
        availableDevices.add(AudioDevice.SPEAKER_PHONE);
        if (headsetPlugged) {
            availableDevices.add(AudioDevice.WIRED_HEADSET);
        } else if (hasEarpiece) {
            availableDevices.add(AudioDevice.EARPIECE);
        }
    }

    private AudioDevice defaultDevice() {
        if (headsetPlugged) {
            return AudioDevice.WIRED_HEADSET;
        }
        return hasEarpiece ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    private void route(AudioDevice device) {
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        activeDevice = device;
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null && activeDevice != null) {
            // Listeners get an unmodifiable copy, because availableDevices is cleared and refilled
            // on every headset change.
            listener.onDeviceChanged(activeDevice, Collections.unmodifiableSet(EnumSet.copyOf(availableDevices)));
        }
    }
}
