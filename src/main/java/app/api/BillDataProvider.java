package app.api;

/**
 * Told once whether bill data finished or was cancelled.
 */
public interface BillDataProvider {

    void onCompleted();

    void onCancelled();

}
