/*
 * Receives the outcomes of a BaseServiceTask and can pass them down a chain. Each public final
 * method runs its own protected hook first, then forwards the same arguments to next when next is
 * set. The hooks do nothing unless a subclass overrides them.
 */
package app.callback;

import android.util.Log;

public abstract class TaskCallback<T> {
    private TaskCallback<T> next;

    public final void complete() {
        onComplete();
        if (this.next != null) {
            this.next.complete();
        }
    }

    public final void fail(int code, String message) {
        onFail(code, message);
        // fail also logs under the ResidentHub tag, falling back to the code when the message is
        // null or empty, for example "Error Code: 0". Each link in the chain logs again.
        if (message != null && !message.isEmpty()) {
            Log.w("ResidentHub", message);
        } else {
            Log.w("ResidentHub", "Error Code: " + code);
        }
        if (this.next != null) {
            this.next.fail(code, message);
        }
    }

    protected void onComplete() {
    }

    public final void cancel() {
        onCancel();
        if (this.next != null) {
            this.next.cancel();
        }
    }

    public final void warn(int code, String message) {
        onWarn(code, message);
        if (this.next != null) {
            this.next.warn(code, message);
        }
    }

    protected void onFail(int code, String message) {
    }

    protected void onCancel() {
    }

    protected void onWarn(int code, String message) {
    }

    public final void success(T t) {
        onSuccess(t);
        if (this.next != null) {
            this.next.success(t);
        }
    }

    public final void update(T t) {
        onUpdate(t);
        if (this.next != null) {
            this.next.update(t);
        }
    }

    protected void onSuccess(T t) {
    }

    protected void onUpdate(T t) {
    }

}
