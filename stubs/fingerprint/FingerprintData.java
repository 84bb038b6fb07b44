// Stand-in for the fingerprint reader's driver library (a USB device), which no registry serves: one captured fingerprint.
package fingerprint;

/** Filled by {@link FingerprintScanner#capture}: the fingerprint image as the reader gave it. */
public class FingerprintData {

    private byte[] image;

    public FingerprintData() {
    }

    void setImage(byte[] image) {
        this.image = image;
    }

    /** The encoded fingerprint image, or null before a successful capture. */
    public byte[] getImage() {
        return image;
    }
}
