package app.api;

/**
 * Turns raw bytes into a string form.
 */
public interface ByteEncoder {
    String encode(byte[] bytes);
}
