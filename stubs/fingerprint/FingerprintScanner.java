// Stand-in for the fingerprint reader (a USB device) and its driver library, which no registry serves: reports only what a test or the user feeds it.
package fingerprint;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no hardware. The reader is one per device, so its state is fed through static calls:
 * {@link #attachSensor}, {@link #detachSensor}, {@link #placeFinger} and {@link #reportError}.
 * Every open scanner's listener hears of attach, detach and errors; a {@link #capture} takes the
 * finger that is placed.
 */
public class FingerprintScanner {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_DEVICE = -1;
    public static final int ERROR_PERMISSION_DENIED = -2;
    public static final int ERROR_NOT_INITIALIZED = -3;
    public static final int ERROR_CANCELLED = -4;
    public static final int ERROR_DEVICE = -5;
    /** No finger was placed within the timeout. */
    public static final int ERROR_TIMEOUT = -1318;
    /** The placed finger gave no readable image. */
    public static final int ERROR_BAD_IMAGE = -1324;

    private static final Object lock = new Object();
    private static final List<FingerprintScanner> openScanners = new ArrayList<>();
    private static boolean sensorAttached;
    private static boolean sensorPermitted;
    private static byte[] placedFinger;
    private static String sensorError;

    private final Handler mainHandler;
    private FingerprintListener listener;
    private boolean initialized;
    private boolean cancelled;

    public FingerprintScanner(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        synchronized (lock) {
            openScanners.add(this);
        }
    }

    /** The reader is plugged in; permissionGranted tells whether the app may use it. */
    public static void attachSensor(int vendorId, int productId, boolean permissionGranted) {
        for (FingerprintScanner scanner : update(true, permissionGranted, null)) {
            scanner.notifyListener(l -> l.onSensorAttached(vendorId, productId, permissionGranted));
        }
    }

    /** The reader is unplugged; a capture in progress ends with {@link #ERROR_NO_DEVICE}. */
    public static void detachSensor() {
        for (FingerprintScanner scanner : update(false, false, null)) {
            scanner.notifyListener(FingerprintListener::onSensorDetached);
        }
    }

    /** The reader fails; a capture in progress ends with {@link #ERROR_DEVICE}. */
    public static void reportError(String message) {
        for (FingerprintScanner scanner : update(sensorAttached, sensorPermitted, message)) {
            scanner.notifyListener(l -> l.onError(message));
        }
    }

    /** A finger is placed on the reader; image is the encoded image the reader gives for it. */
    public static void placeFinger(byte[] image) {
        synchronized (lock) {
            placedFinger = image;
            lock.notifyAll();
        }
    }

    private static List<FingerprintScanner> update(boolean attached, boolean permitted, String error) {
        synchronized (lock) {
            sensorAttached = attached;
            sensorPermitted = permitted;
            sensorError = error;
            if (!attached) {
                placedFinger = null;
            }
            lock.notifyAll();
            return new ArrayList<>(openScanners);
        }
    }

    private void notifyListener(ListenerCall call) {
        mainHandler.post(() -> {
            FingerprintListener current = listener;
            if (current != null) {
                call.run(current);
            }
        });
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    /** Opens the reader: 0 when it is attached and may be used, otherwise an error code. */
    public int initialize() {
        synchronized (lock) {
            if (!sensorAttached) {
                return ERROR_NO_DEVICE;
            }
            if (!sensorPermitted) {
                return ERROR_PERMISSION_DENIED;
            }
            initialized = true;
            sensorError = null;
            return ERROR_NONE;
        }
    }

    /**
     * Takes the finger placed on the reader into data. With waitForFinger it waits up to
     * timeoutMillis for one; returns 0 or an error code.
     */
    public int capture(FingerprintData data, int timeoutMillis, boolean waitForFinger) {
        byte[] image;
        synchronized (lock) {
            if (!initialized) {
                return ERROR_NOT_INITIALIZED;
            }
            cancelled = false;
            long deadline = System.currentTimeMillis() + timeoutMillis;
            while (waitForFinger && placedFinger == null && sensorAttached && sensorError == null && !cancelled) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return ERROR_CANCELLED;
                }
            }
            if (cancelled) {
                return ERROR_CANCELLED;
            }
            if (!sensorAttached) {
                return ERROR_NO_DEVICE;
            }
            if (sensorError != null) {
                return ERROR_DEVICE;
            }
            if (placedFinger == null) {
                return ERROR_TIMEOUT;
            }
            image = placedFinger;
            placedFinger = null;
        }
        if (BitmapFactory.decodeByteArray(image, 0, image.length) == null) {
            return ERROR_BAD_IMAGE;
        }
        data.setImage(image);
        return ERROR_NONE;
    }

    /** Ends a capture in progress with {@link #ERROR_CANCELLED}. */
    public void stop() {
        synchronized (lock) {
            cancelled = true;
            lock.notifyAll();
        }
    }

    /** Closes the reader for this scanner; it hears of no more events. */
    public void release() {
        synchronized (lock) {
            cancelled = true;
            initialized = false;
            openScanners.remove(this);
            lock.notifyAll();
        }
        listener = null;
    }

    public String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case ERROR_NONE:
                return "No error";
            case ERROR_NO_DEVICE:
                return "No fingerprint reader attached";
            case ERROR_PERMISSION_DENIED:
                return "No permission to use the fingerprint reader";
            case ERROR_NOT_INITIALIZED:
                return "Fingerprint reader not initialized";
            case ERROR_CANCELLED:
                return "Capture cancelled";
            case ERROR_DEVICE:
                synchronized (lock) {
                    return sensorError != null ? sensorError : "Fingerprint reader error";
                }
            case ERROR_TIMEOUT:
                return "No finger placed in time";
            case ERROR_BAD_IMAGE:
                return "Fingerprint image could not be read";
            default:
                return "Unknown error";
        }
    }

    private interface ListenerCall {
        void run(FingerprintListener listener);
    }
}
