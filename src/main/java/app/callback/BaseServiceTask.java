/*
 * Runs one server call per AsyncTask and reports its outcome to a TaskCallback in two phases.
 * Subclasses implement request() and either set result or mark succeeded. doInBackground then
 * calls update, fail or complete on the worker thread. onPostExecute repeats the outcome as
 * success, warn or cancel on the main thread, then dismisses the progress indicator that
 * onPreExecute showed.
 */
package app.callback;

import android.os.AsyncTask;

import app.api.ApiException;
import app.api.BillDataProvider;

import java.io.IOException;

public abstract class BaseServiceTask extends AsyncTask<Void, Void, Boolean> {


    protected final int requestCode;
    protected Object result;
    private final TaskCallback<Object> listener;
    private BillDataProvider progressIndicator;
    private String errorMessage;
    private int errorCode;
    /**
     * Subclasses set this when their call has no body worth keeping, so a null result still counts
     * as success.
     */
    boolean succeeded;

    public BaseServiceTask(int requestCode, TaskCallback listener, BillDataProvider progressIndicator) {
        this.listener = listener;
        this.requestCode = requestCode;
        this.progressIndicator = progressIndicator;
    }

    private Boolean validateResult() {
        // This runs only when request() threw nothing. For example, a null result with succeeded
        // false and no message yields code 10003 and "Server returned null data".
        if (succeeded || result != null) {
            return true;
        } else {
            if (errorMessage == null || errorMessage.isEmpty()) {
                errorMessage = "Server returned null data";
                errorCode = 10003;
            }
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean isError = false;
        try {
            request();
        } catch (ApiException e) {
            errorCode = e.getServiceErrorCode();
            errorMessage = e.getMessage();
            isError = true;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            isError = true;
        }
        if (!isError) {
            isError = !validateResult();
        }
        if (isError) {
            // error code 10009 is reported as completion instead of a failure
            if (errorCode != 10009) {
                listener.fail(errorCode, errorMessage);
            } else {
                listener.complete();
            }
        } else {
            listener.update(result);
        }
        return !isError;

    }

    protected abstract void request() throws ApiException, IOException;

    @Override
    protected void onPostExecute(Boolean done) {
        if (done) {
            listener.success(result);
        } else {
            // error code 10009 is reported as a cancellation instead of a warning
            if (errorCode != 10009) {
                listener.warn(errorCode, errorMessage);
            } else {
                listener.cancel();
            }
        }

        if (progressIndicator != null) {
            progressIndicator.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressIndicator != null) {
            progressIndicator.showCurrentProgress();
        }
    }
}
