/*
 * Runs short background jobs started from notification actions: approving or rejecting a visitor,
 * sending an instant chat reply, and rejecting an intercom call. It also has static helpers that
 * post the visitor and missed-call notifications whose buttons lead back to those jobs.
 * onStartCommand dispatches on the intent action. On Android O and later, each network job first
 * puts the service in the foreground with a progress notification, then issues a request whose
 * callback ends the command through stopSelfAndForeground with its start id. Notifications are
 * keyed by a tag plus an int id ("visitor", "intercom" or "ChatGroup" followed by the id), and the
 * same pair is used to cancel them.
 */
package com.branenex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.ChatService;
import app.api.RequestTracker;
import app.api.VisitorService;

import com.branenex.model.ChatMessage;
import com.branenex.model.DataCall;
import com.branenex.model.Visitor;

import retrofit2.Call;

public class VisitorApprovalService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Sends the approve (status 1) or reject (status 2) decision for the visitor named in the
	 * intent's extras. The serialized visitor is only used for text: without it the progress
	 * notification reads generically, and a failed request cannot re-post the visitor prompt. If
	 * visitorId or flatId is missing or not positive (both default to 0), no request is made and
	 * the command stops at once.
	 */
	private void handleVisitorAction(final Context context, final Intent intent, final boolean allow, final int startId) {
		
		final Visitor visitor = (Visitor)intent.getSerializableExtra("visitor");
		final long visitorId = intent.getLongExtra("visitorId", 0);
		final boolean partial = intent.getBooleanExtra("partial", false);

		String action;
		int status = 0;
		if (allow) {
			action = "Approving ";
			status = 1;
		} else {
			action = "Rejecting ";
			status = 2;
		}
		// On O and later the service must run in the foreground while the request is pending; the
		// visitor id, truncated to int, doubles as the foreground notification id.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String content;
			if (visitor != null) {
				content = action+"entry of "+visitor.name;
			} else {
				content = action+"visitor entry";
			}
			Notification notification = new NotificationCompat.Builder(this, "4")
					.setSmallIcon(R.drawable.notification_logo)
					.setContentTitle(getString(R.string.app_name)).setContentText(content)
					.setColor(ContextCompat.getColor(this, R.color.notifyIconBackground)).build();
			startForeground((int)visitorId, notification);
		}
		final long flatId = intent.getLongExtra("flatId", 0);
		final long societyId = intent.getLongExtra("societyId", 0);
		final String title = intent.getStringExtra("title");
		if (visitorId > 0 && flatId > 0) {
			NotificationManager mNotificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				// This is the same tag and id that showVisitorNotification posts under, so the
				// approval prompt disappears as soon as a decision is taken.
				mNotificationManager.cancel("visitor" + visitorId, (int) visitorId);
			}

			Call call = ApiSession.initialize(context, ApiConfig.getBaseUrl())
					.createService(VisitorService.class)
					.approveVisitor(visitorId, flatId, status);
			// Each tracker field gets its own ApiSession.initialize call with the same context and
			// base URL.
			RequestTracker tracker = new RequestTracker();
			tracker.loadingDialog = ApiSession.initialize(context, ApiConfig.getBaseUrl());
			tracker.retrofit = ApiSession.initialize(context, ApiConfig.getBaseUrl()).getRetrofitClient().getRetrofit();
			// The callback object is not kept; the request's outcome reaches the service only
			// through the two overrides below, and each of them ends this command.
			new ApiCallback<Visitor>(call, tracker, null) {
				@Override
				public void onSuccess(Visitor returnData) {
					if (allow) {
						Toast.makeText(context, "Visitor Approved", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Visitor Rejected", Toast.LENGTH_SHORT).show();
					}
					stopSelfAndForeground(startId);
				}

				@Override
				public void onError(int errorType, String errorMessage) {
					Toast.makeText(context, "Visitor Approval Error: " + errorMessage, Toast.LENGTH_SHORT).show();
					if (visitor != null) {
						// Re-posts the visitor prompt with the error text as its body, so the
						// resident can press Approve or Reject again.
						showVisitorNotification(context, societyId, visitor, title, errorMessage, partial, null);
					}
					stopSelfAndForeground(startId);
				}
			};
		} else {
            stopSelfAndForeground(startId);
        }
	}

	/**
	 * Posts an expandable notification for a visitor, with Reject and Approve buttons that
	 * broadcast to NotificationReceiver and carry every extra handleVisitorAction later reads. It
	 * does nothing if the notification service is unavailable.
	 */
	static void showVisitorNotification(final Context context, final long societyId, final Visitor visitor, 
			final String title, final String text, final boolean partial, final Bitmap largeIcon) {
		final NotificationManager mNotificationManager =
	    		(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager == null) {
			return;
		}
		
		final Intent intent = new Intent(context, ViewVisitorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("societyId", societyId);
		intent.putExtra("visitorId", visitor.id);
		intent.setAction("com.branenex.app.VISITOR_VIEW_"+visitor.id); //without unique action, all notifications open same visitor

        final PendingIntent pIntent;
		// FLAG_IMMUTABLE exists only from API 23, so older versions get the same flags without it;
		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and FLAG_ONE_SHOT
		// allows the tap to be used once.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context, "4")
				.setSmallIcon(R.drawable.notification_logo)
		        .setContentTitle(title)
		        .setContentText(text)
				.setLargeIcon(largeIcon)
				.setAutoCancel(true)
		        .setContentIntent(pIntent);
		
		// For example, text "Guest at gate", purpose "Delivery", dial code "+1", mobile "5550100"
		// and an empty address give "Guest at gate\nPurpose: Delivery\nMobile: +1 5550100".
		String txt = text+
				"\nPurpose: "+visitor.purpose;
		if (visitor.mobile != null && !visitor.mobile.isEmpty()) {
			txt += "\nMobile: "+visitor.dialCode+" "+visitor.mobile;
		}
		if (visitor.address != null && !visitor.address.isEmpty()) {
			txt += "\nAddress: "+visitor.address;
		}
		NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(txt);
        mBuilder.setStyle(bigText);

		// The Reject and Approve intents carry identical extras; only the action tells the
		// receiver which decision was chosen.
		final Intent rejectIntent = new Intent();
		rejectIntent.setAction("com.branenex.REJECT_VISITOR");
		rejectIntent.putExtra("visitorId", visitor.id);
		rejectIntent.putExtra("flatId", visitor.flatId);
		rejectIntent.putExtra("societyId", societyId);
		rejectIntent.putExtra("visitor", visitor);
		rejectIntent.putExtra("title", title);
		rejectIntent.putExtra("message", text);
		rejectIntent.putExtra("partial", partial);
		rejectIntent.setClass(context, NotificationReceiver.class);

		PendingIntent actionReject;
		// Request codes are the visitor id plus 1062 for Reject and plus 1061 for Approve. For
		// example, visitor 5 gets 1067 and 1066, so the two buttons of one notification never
		// share a pending intent. Where codes of neighbouring visitors coincide, the differing
		// actions still keep the intents apart.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			actionReject = PendingIntent.getBroadcast(context, (int) (visitor.id + 1000 + 62), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			actionReject = PendingIntent.getBroadcast(context, (int) (visitor.id + 1000 + 62), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		mBuilder.addAction(R.drawable.ic_action_dialog_cancel, "Reject",actionReject);

		final Intent approveIntent = new Intent();
		approveIntent.setAction("com.branenex.ALLOW_VISITOR");
		approveIntent.putExtra("visitorId", visitor.id);
		approveIntent.putExtra("flatId", visitor.flatId);
		approveIntent.putExtra("societyId", societyId);
		approveIntent.putExtra("visitor", visitor);
		approveIntent.putExtra("title", title);
		approveIntent.putExtra("message", text);
		approveIntent.putExtra("partial", partial);
		approveIntent.setClass(context, NotificationReceiver.class);

		PendingIntent actionApprove;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			actionApprove = PendingIntent.getBroadcast(context, (int) (visitor.id + 1000 + 61), approveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			actionApprove = PendingIntent.getBroadcast(context, (int) (visitor.id + 1000 + 61), approveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		mBuilder.addAction(R.drawable.ic_good,"Approve", actionApprove);

		// Posting again under the same tag and id replaces any earlier notification for this
		// visitor, which is how the error path in handleVisitorAction refreshes it.
		mNotificationManager.notify("visitor"+visitor.id, (int) visitor.id, mBuilder.build());
	}
	
	/**
	 * stopForeground(true) also removes the progress notification, and it is skipped before O
	 * because no foreground was started. stopSelf(startId) stops the service only when startId is
	 * the latest start request, so a command that finishes while a newer one runs leaves the
	 * service up.
	 */
	private void stopSelfAndForeground(int startId) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		stopSelf(startId);
	}

	/**
	 * Posts a missed intercom call notification on channel "1"; tapping it opens the intercom log
	 * for the call's receiverSocietyId. Its Call Back button opens CallerActivity with the
	 * caller's fields supplied as the receiver, and with the societyId argument. The tag
	 * "intercom" plus the call id is the one REJECT_CALL cancels.
	 */
	static void showMissedCallNotification(Context context, long societyId, DataCall dataCall, String appName, Bitmap largeIcon) {
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager == null) {
			return;
		}
		final PendingIntent pIntent;
		Intent showIntent = new Intent(context, IntercomActivity.class);
		showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showIntent.putExtra("societyId", dataCall.receiverSocietyId);
		showIntent.putExtra("showLog", true);
		showIntent.setAction("com.branenex.app.DATA_CALL_" + dataCall.id);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Request code 12 is shared by every missed-call content intent; the per-call action
			// set above keeps them apart.
			pIntent = PendingIntent.getActivity(context, 12, showIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pIntent = PendingIntent.getActivity(context, 12, showIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		}

		String title = appName;
		String message = "Missed call from " + dataCall.callerName + "(" + dataCall.callerDetails + ")";

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "1")
						.setSmallIcon(R.drawable.notification_logo)
						.setContentTitle(title)
						.setContentText(message)
						.setLargeIcon(largeIcon)
						.setAutoCancel(true)
						.setContentIntent(pIntent);

		//add Call Back action button
		final Intent callBackIntent = new Intent(context, CallerActivity.class);
		callBackIntent.putExtra("societyId", societyId);
		callBackIntent.putExtra("callId", dataCall.id);
		callBackIntent.putExtra("receiverId", dataCall.callerId);
		callBackIntent.putExtra("receiverFlatId", dataCall.callerFlatId);
		callBackIntent.putExtra("receiverName", dataCall.callerName);
		callBackIntent.putExtra("receiverDetails", dataCall.callerDetails);
		callBackIntent.putExtra("clearNotification", true);

		PendingIntent actionCallBack;
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Request code from the call id keeps each notification's Call Back pending intent
			// separate; a different target activity keeps it apart from the content intent.
			actionCallBack = PendingIntent.getActivity(context, (int) dataCall.id, callBackIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			actionCallBack = PendingIntent.getActivity(context, (int) dataCall.id, callBackIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		mBuilder.addAction(android.R.drawable.sym_action_call, "Call Back",actionCallBack);

		mNotificationManager.notify("intercom"+dataCall.id, (int) dataCall.id, mBuilder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The value returned by super is START_STICKY on current targets, so the system may
		// restart the service with a null intent, which leaves nothing to do.
		if (intent == null) {
			stopSelfAndForeground(startId);
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if (action != null) {
			switch (action) {
				case "com.branenex.ALLOW_VISITOR":
					handleVisitorAction(getApplicationContext(), intent, true, startId);
					break;
				case "com.branenex.REJECT_VISITOR":
					handleVisitorAction(getApplicationContext(), intent, false, startId);
					break;
				case "com.branenex.INSTANT_REPLY": {
					// The reply text comes in the "message" extra; the target group and society
					// default to 0 when missing.
					String reply = intent.getStringExtra("message");

					if (reply == null || reply.isEmpty()) {
						stopSelfAndForeground(startId);
					} else {
						final ChatMessage message = new ChatMessage();
						message.groupId = intent.getLongExtra("groupId", 0);
						message.message = reply;
						message.societyId = intent.getLongExtra("societyId", 0);

						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
									"1")
									.setSmallIcon(R.drawable.notification_logo)
									.setContentTitle(getString(R.string.app_name))
									.setContentText("Replying to chat message")
									.setColor(ContextCompat.getColor(this, R.color.notifyIconBackground));
							// The group id, truncated to int, serves as the foreground
							// notification id.
							startForeground((int) message.groupId, builder.build());
						}

						RequestTracker tracker = new RequestTracker();
						tracker.loadingDialog = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
						tracker.retrofit = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).getRetrofitClient().getRetrofit();
						// This single tracker is passed to ChatReplySender both as the retry
						// tracker and as the chat tracker, and its session also builds the chat
						// service used here.
						Call<ChatMessage> call = tracker.loadingDialog
								.createService(ChatService.class)
								.sendChatMessage(message.groupId, message, 0);
						new ChatReplySender(this, call, tracker, null, tracker, message, startId);
					}
				}
				break;
				case "com.branenex.REJECT_CALL": {
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					long callId = intent.getLongExtra("callId", 0);
					String callerName = intent.getStringExtra("callerName");
					if (mNotificationManager != null) {
						// Cancels the call notification under the tag and id that
						// showMissedCallNotification uses.
						mNotificationManager.cancel("intercom" + callId, (int) callId);
					}

					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Notification notification = new NotificationCompat.Builder(this, "1")
								.setSmallIcon(R.drawable.notification_logo)
								.setContentTitle(getString(R.string.app_name))
								.setContentText("Rejecting call from "+callerName)
								.setColor(ContextCompat.getColor(this, R.color.notifyIconBackground)).build();
						startForeground((int)callId, notification);
					}

					long societyId = intent.getLongExtra("societyId", 0);
					// For society 7 and call 42 this gives "rest/societies/7/intercom/42",
					// relative to the base URL.
					String url = "rest/societies/" + societyId + "/intercom/"+callId;
					RequestTracker tracker = new RequestTracker();
					tracker.loadingDialog = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
					tracker.retrofit = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).getRetrofitClient().getRetrofit();
					new ApiTask(url, tracker, null) {
						@Override
						protected void onSuccess() {
							Toast.makeText(getApplicationContext(), "Call Rejected", Toast.LENGTH_SHORT).show();
							stopSelfAndForeground(startId);
						}
						@Override
						protected void onError(int errorCode, String errorMessage) {
							// A failed rejection only ends the command; no toast is shown.
							stopSelfAndForeground(startId);
						}
					};
				}
				break;
				default: //unknown action
					stopSelfAndForeground(startId);
					break;
			}
		} else {
			stopSelfAndForeground(startId);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called by ChatReplySender and ReplyCallback when a reply attempt finishes. It cancels the
	 * group's chat notification, deletes the stored notifications for this society and group, and
	 * ends the command for startId.
	 */
	final void dismissChatNotification(long societyId, long groupId, final int startId) {
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.cancel("ChatGroup"+groupId, (int)groupId);
		}
		NotificationStore notificationStore = new NotificationStore(getApplicationContext());
		notificationStore.deleteByTargetAndGroup(societyId, groupId);
		stopSelfAndForeground(startId);
	}
}
