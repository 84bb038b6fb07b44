/*
 * Checked exception carrying a service error code and an HTTP status code alongside the message
 * passed to Exception.
 */
package app.api;

public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int serviceErrorCode;
    private final int httpErrorCode;

    public ApiException(int serviceErrorCode, int httpErrorCode, String message) {
        super(message);

        this.serviceErrorCode = serviceErrorCode;
        this.httpErrorCode = httpErrorCode;
    }

    public int getServiceErrorCode() {
        return this.serviceErrorCode;
    }
}
