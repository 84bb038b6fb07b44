/*
 * Keeps the calls an ApiCallback has in flight so that cancelAll can cancel them together. It also
 * carries the Retrofit used to parse error bodies. The list is not synchronized.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;

public class RequestTracker {
    public final List<Call<?>> pendingCalls = new ArrayList<>();
    public Retrofit retrofit;
    public ApiSession loadingDialog;

    public void track(Call<?> call) {
        pendingCalls.add(call);
    }

    public void cancelAll() {
        for (Call<?> call : pendingCalls) {
            call.cancel();
        }
        pendingCalls.clear();
    }

    public void untrack(Call<?> call) {
        pendingCalls.remove(call);
    }
}
