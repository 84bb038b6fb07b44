// Stand-in for the fingerprint reader's driver library (a USB device), which no registry serves: events of the reader.
package fingerprint;

/** Told on the main thread when the reader is attached or removed, or reports an error. */
public interface FingerprintListener {

    void onSensorAttached(int vendorId, int productId, boolean permissionGranted);

    void onSensorDetached();

    /** A listener that shows no reader errors leaves this as it is. */
    default void onError(String message) {
    }
}
