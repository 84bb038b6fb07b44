/*
 * All fields are final and set once in the constructor, so an entry never changes; Call<?> accepts
 * calls of any response type.
 */
package requests;

import retrofit2.Call;

/**
 * A call in flight: its own id, the request code of the task it belongs to, and the call itself.
 */
public class PendingCall {
	public final int requestId;
	public final int groupId;
	public final Call<?> call;

	public PendingCall(int requestId, int groupId, Call<?> call) {
		this.requestId = requestId;
		this.groupId = groupId;
		this.call = call;
	}
}
