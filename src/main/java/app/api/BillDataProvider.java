package app.api;

/**
 * Shows and hides the progress of a request.
 */
public interface BillDataProvider {

    void showCurrentProgress();

    void dismiss();

}
