/*
 * Receives push messages and turns each data map into a Notification model plus a typed payload.
 * The payload is parsed by NotificationDispatcher, which may also handle it first. Anything it
 * leaves is routed by dispatchNotification on NotificationType to a builder that posts a system
 * notification under a tag made of a type prefix and an entity id. Visitor and call notifications
 * that need a photo are sent through a main-looper Handler to VisitorPhotoTask or CallerPhotoTask,
 * whose Glide targets call back into showVisitorDetailNotification or showCallNotification. Posted
 * tags such as "visitor"+id and "intercom"+id are later searched to cancel those notifications,
 * and NotificationStore keeps earlier lines so chat and society notifications stack as inbox
 * lists.
 */
package com.branenex.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;
import com.branenex.model.DataCall;
import com.branenex.model.HelpDeskTicket;
import com.branenex.model.MemberParcel;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.PaymentGroup;
import com.branenex.model.PaymentReminderRequest;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyBillNotification;
import com.branenex.model.SocietyMeeting;
import com.branenex.model.SocietyNotice;
import com.branenex.model.SocietyPoll;
import com.branenex.model.SocietyStaff;
import com.branenex.model.Visitor;

import app.api.ApiSession;
import app.api.PermissionCache;

import java.util.Date;
import java.util.List;
import java.util.Map;

import preference.PreferenceStore;

public class FirebaseNotificationService extends FirebaseMessagingService {

    /**
     * Copies the string fields of the push data into a new Notification. The "body" field is a
     * JSON object parsed by Gson into a string-to-string map stored as tokens. A missing numeric
     * or type field makes parseLong, parseInt or valueOf throw, and onMessageReceived catches
     * that.
     */
    private Notification buildNotification(Map<String, String> data) {
        final Notification notification = new Notification();
        notification.tokens = new GsonBuilder().create().fromJson(data.get("body"), new TypeToken<Map<String, String>>() {
        }.getType());
        notification.addedBy = Long.parseLong(data.get("addedBy"));
        notification.addedByName = data.get("addedByName");
        notification.notificationType = NotificationType.valueOf(data.get("notificationType"));
        notification.societyId = Long.parseLong(data.get("societyId"));
        notification.title = data.get("title");
        notification.message = data.get("message");
        // Partial is true only when the field parses to exactly 1, so "0" and "2" both give false.
        notification.partial = Integer.parseInt(data.get("partial")) == 1;
        // The nbmId key is optional; without it the id keeps whatever default Notification gives
        // it.
        if (data.containsKey("nbmId"))
            notification.id = Long.parseLong(data.get("nbmId"));
        // The addedDate field is epoch milliseconds, turned straight into a Date.
        long timeMillis = Long.parseLong(data.get("addedDate"));
        notification.addedDate = new Date(timeMillis);
        return notification;
    }

    /**
     * Shows a visitor alert with two targets. Tapping it opens VisitorActivity. A full-screen
     * intent opens the same activity with visitorAlert set, so it can appear over the lock screen.
     */
    private void showVisitorAlertNotification(Visitor visitor, Notification notification) {
        Intent intent = new Intent(this, VisitorActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("visitorId", visitor.id);
        // A per-visitor action makes Intent.filterEquals differ between visitors, so their
        // PendingIntents with the same request code 1 don't overwrite each other.
        intent.setAction("com.branenex.app.VISITOR_VIEW_" + visitor.id);
        // FLAG_IMMUTABLE exists only from API 23, hence the version branch. FLAG_ONE_SHOT lets the
        // intent be sent just once.
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "7")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        // The full-screen intent uses request code 2 and its own action, so it stays separate from
        // the content intent above.
        Intent fullIntent = new Intent(this, VisitorActivity.class);

        fullIntent.putExtra("societyId", notification.societyId);
        fullIntent.putExtra("visitorId", visitor.id);
        fullIntent.putExtra("visitorAlert", true);
        fullIntent.setAction("com.branenex.app.VISITOR_ALERT_" + visitor.id);
        PendingIntent fullPendingIntent;
        // Below API 23 the flags are 0, so this intent is neither immutable nor one-shot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            fullPendingIntent = PendingIntent.getActivity(this, 2, fullIntent
                    , 0
            );
        else {
            fullPendingIntent = PendingIntent.getActivity(this, 2, fullIntent
                    , PendingIntent.FLAG_IMMUTABLE
            );
        }
        notificationBuilder.setFullScreenIntent(fullPendingIntent, true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // When the NotificationManager service is unavailable, nothing is posted.
        if (notificationManager == null)
            return;
        // The tag "valert" differs from the "visitor" tag used for arrivals. Notifications are
        // keyed by tag and id together, so an alert and an arrival for the same visitor can both
        // be shown.
        notificationManager.notify("valert" + visitor.id, (int) visitor.id, notificationBuilder.build());
    }

    /**
     * Posts a notification for an expense order on channel "1". Tapping it opens
     * ExpenseOrderActivity with the order and society ids, using request code 10 and an action
     * unique to the order.
     */
    private void showExpenseOrderNotification(ShallowReference reference, Notification notification) {
        Intent intent = new Intent(this, ExpenseOrderActivity.class);
        intent.putExtra("orderId", reference.id);
        intent.putExtra("societyId", notification.societyId);
        intent.setAction("com.branenex.app.EXP_ODR_VIEW_" + reference.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 10, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 10, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // Posting again with the same "expodr" tag and id replaces the earlier notification for
        // that order.
        notificationManager.notify("expodr" + reference.id, (int) reference.id, notificationBuilder.build());
    }

    /**
     * Unlike most builders here, this takes societyId from the PaymentGroup itself rather than
     * from the Notification. It also passes the group's apartmentId to GroupPaymentActivity.
     */
    private void showPaymentGroupNotification(PaymentGroup group, Notification notification) {
        Intent intent = new Intent(this, GroupPaymentActivity.class);
        intent.putExtra("societyId", group.societyId);
        intent.putExtra("groupId", group.id);
        intent.putExtra("apartmentId", group.apartmentId);
        intent.setAction("com.branenex.app.PAYMENT_GROUP_VIEW_" + group.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 7, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(this, 7, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("paymentGrp" + group.id, (int) group.id, notificationBuilder.build());
    }

    /**
     * Posts a poll notification on channel "1" that opens ViewSocietyPollActivity, using request
     * code 8 and one tag per poll.
     */
    private void showPollNotification(SocietyPoll poll, Notification notification) {
        Intent intent = new Intent(this, ViewSocietyPollActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("pollId", poll.id);
        intent.setAction("com.branenex.app.POLL_VIEW_" + poll.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 8, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 8, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("poll" + poll.id, (int) poll.id, notificationBuilder.build());
    }

    /**
     * Posts a help-desk ticket notification on channel "1" that opens HelpDeskTicketActivity,
     * using request code 5 and one tag per ticket.
     */
    private void showHelpDeskNotification(HelpDeskTicket ticket, Notification notification) {
        Intent intent = new Intent(this, HelpDeskTicketActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("ticketId", ticket.id);
        intent.setAction("com.branenex.app.HELPDESK_VIEW_" + ticket.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("helpdesk" + ticket.id, (int) ticket.id, notificationBuilder.build());
    }

    /**
     * Posts a meeting notification on channel "6" whose expanded text is HTML. It serves the
     * Meeting, MeetingUpdated and MeetingReminder types, all under one tag per meeting id.
     */
    private void showMeetingNotification(SocietyMeeting meeting, Notification notification) {
        Intent intent = new Intent(this, SocietyMeetingActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("meetingId", meeting.id);
        intent.setAction("com.branenex.app.MEETING_VIEW_" + meeting.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_ONE_SHOT);
        String bigText = notification.message;
        // The agenda is appended only when it is non-empty. For example, message "Meeting at 6"
        // with agenda "Budget" gives "Meeting at 6<p></p>Agenda:<br/>Budget", which
        // DialogUtils.fromHtml then converts for display.
        if (meeting.agenda != null && !meeting.agenda.isEmpty())
            bigText = bigText + "<p></p>Agenda:<br/>" + meeting.agenda;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "6")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(DialogUtils.fromHtml(bigText)));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("meeting" + meeting.id, (int) meeting.id, notificationBuilder.build());
    }

    /**
     * Posts a notice notification on channel "3". Its expanded HTML text starts with a bold
     * prefix, followed by the subject and then the body when there is one.
     */
    private void showNoticeNotification(SocietyNotice notice, Notification notification) {
        Intent intent = new Intent(this, SocietyNoticeActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("noticeId", notice.id);
        intent.setAction("com.branenex.app.NOTICE_VIEW_" + notice.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_ONE_SHOT);
        String text;
        // An important notice with subject "Water cut" gives "<b>Notice - Imp: </b> Water cut"; a
        // normal one gives "<b>Notice - </b>Water cut".
        if (notice.important) {
            text = "<b>Notice - Imp: </b> " + notice.subject;
        } else
            text = "<b>Notice - </b>" + notice.subject;
        if (notice.message != null && !notice.message.isEmpty())
            text = text + "<p></p>" + notice.message;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "3")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(DialogUtils.fromHtml(text)))
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("notice" + notice.id, (int) notice.id, notificationBuilder.build());
    }

    /**
     * Used for the Payment, PaymentVerification, PaymentRejected and PaymentApproved types. The
     * billId serves as the paymentId extra, in the action, and as the notification id under the
     * "payment" tag, so each of these updates for a bill replaces the last.
     */
    private void showBillNotification(SocietyBillNotification billNotification, Notification notification) {
        Intent intent = new Intent(this, SocietyBillActivity.class);
        intent.putExtra("societyId", billNotification.societyId);
        intent.putExtra("paymentId", billNotification.billId);
        intent.setAction("com.branenex.app.PAYMENT_VIEW_" + billNotification.billId);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("payment" + billNotification.billId, (int) billNotification.billId, notificationBuilder.build());
    }

    /**
     * Opens MyBillsActivity with only the societyId. The request's lastBillId keys both the action
     * and the "bill_reminder" tag, so there is one reminder per last bill.
     */
    private void showBillReminderNotification(PaymentReminderRequest request, Notification notification) {
        Intent intent = new Intent(this, MyBillsActivity.class);
        intent.putExtra("societyId", request.societyId);
        intent.setAction("com.branenex.app.MY_BILLS_VIEW_" + request.lastBillId);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 9, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 9, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("bill_reminder" + request.lastBillId, (int) request.lastBillId, notificationBuilder.build());
    }

    /**
     * Removes a visitor's arrival notification once an approval message arrives. It only does so
     * from API 23, since getActiveNotifications needs it. It looks for the first active
     * notification tagged "visitor"+id and cancels it only when the flatId stored in its extras
     * equals the visitor's flatId.
     */
    private void cancelVisitorNotification(Visitor visitor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            if (statusBarNotifications != null) {
                String tag = "visitor" + visitor.id;
                for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                    if (statusBarNotification.getTag().compareTo(tag) == 0
                            && statusBarNotification.getNotification().extras != null) {
                        android.app.Notification savedNotification = statusBarNotification.getNotification();
                        // Only the approval and ring-staff branches of
                        // showVisitorDetailNotification store flatId. Bundle.getLong returns 0
                        // when the key is absent, so other arrival notifications are cancelled
                        // only for a visitor whose flatId is 0.
                        long flatId = savedNotification.extras.getLong("flatId");
                        if (flatId == visitor.flatId) {
                            notificationManager.cancel(tag, (int) visitor.id);
                        }
                        // The search stops at the first tag match, whether or not the flatId
                        // matched.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Defers the call notification to the main thread. CallerPhotoTask starts a Glide load there,
     * and Glide requires into() on the main thread, while this service receives messages off it.
     */
    private void scheduleCallNotification(final DataCall call, final Notification notification) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CallerPhotoTask(this, call, notification));
    }

    /**
     * Opens ViewVisitorActivity for the visitor linked to the parcel, with the parcel's
     * flatSocietyId as society. It serves both ParcelOTP and ParcelTaken under one "parcel" tag
     * per parcel id.
     */
    private void showParcelNotification(MemberParcel parcel, Notification notification) {
        Intent intent = new Intent(this, ViewVisitorActivity.class);
        intent.putExtra("visitorId", parcel.visitorId);
        intent.putExtra("societyId", parcel.flatSocietyId);
        intent.setAction("com.branenex.app.PARCEL_VIEW_" + parcel.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 14, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "4")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("parcel" + parcel.id, (int) parcel.id, notificationBuilder.build());
    }

    /**
     * Posts a patrolling reminder on channel "4" that opens PatrollingActivity, using request code
     * 16 and one tag per patrolling id.
     */
    private void showPatrolNotification(ShallowReference reference, Notification notification) {
        Intent intent = new Intent(this, PatrollingActivity.class);
        intent.putExtra("patrollingId", reference.id);
        intent.putExtra("societyId", notification.societyId);
        intent.setAction("com.branenex.app.PATROL_VIEW_" + reference.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 16, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 16, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "4")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("patrol" + reference.id, (int) reference.id, notificationBuilder.build());
    }

    /**
     * Builds one stacked notification per chat group. It reads the lines stored so far for the
     * society and group, shows the newest four plus the incoming message, and stores that message
     * so the next one stacks on top. From API 24 it adds a direct-reply action aimed at
     * NotificationReceiver.
     */
    private void showChatNotification(ChatMessage message, NotificationStore notificationStore, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // The stored lines are read before the new message is inserted, so this list does not yet
        // contain it.
        List<String> messages = notificationStore.getMessages(notification.societyId, message.groupId);
        Intent intent = new Intent(this, ViewChatGroupActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("chatGroupId", message.groupId);
        intent.setAction("com.branenex.app.CHAT_VIEW_" + message.groupId);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 15, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 15, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "2")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent);
        // RemoteInput direct reply is available from API 24, so older devices get no reply action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteInput remoteInput = new RemoteInput.Builder("chat_reply")
                    .setLabel(getString(R.string.message))
                    .build();
            Intent replyIntent = new Intent();
            replyIntent.setAction("com.branenex.INSTANT_REPLY");
            replyIntent.putExtra("societyId", notification.societyId);
            replyIntent.putExtra("groupId", message.groupId);
            replyIntent.setClass(this, NotificationReceiver.class);
            // The reply intent has to stay mutable so the system can add the typed text.
            PendingIntent replyActionPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getBroadcast(this, (int) (message.id + 1000L + 90L),
                    replyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.getBroadcast(this, (int) (message.id + 1000L + 90L),
                    replyIntent, PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat,
                            "REPLY", replyActionPendingIntent)
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true)
                            .build();
            notificationBuilder.addAction(action);
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // With more than 100 stored lines, the method returns here, before storing the message or
        // posting anything.
        if (messages.size() > 100) {
            return;
        }
        int index = messages.size();
        int messageCount = index > 4 ? index - 4 : 0;
        for (int i = messageCount; i < index; i++) {
            inboxStyle.addLine(messages.get(i));
        }
        // The message is stored before the count is raised, so the next chat message in this group
        // will list it among the earlier lines.
        notificationStore.insertNotification(notification, notification.societyId, message.id, message.groupId, notification.message);
        inboxStyle.addLine(notification.message);
        // The index now counts the new message too: 7 stored gives a summary of 8. It exceeds 100
        // only when exactly 100 were stored, which shows the "100+" summary.
        if (++index > 100) {
            inboxStyle.setSummaryText(getString(R.string.hundred_plus_notifications));
        } else
            inboxStyle.setSummaryText(String.format(getString(R.string.notification_count), index));
        notificationBuilder.setStyle(inboxStyle);
        // One "ChatGroup" tag per group, so each new message replaces the group's earlier
        // notification instead of adding another.
        notificationManager.notify("ChatGroup" + message.groupId, (int) message.groupId, notificationBuilder.build());
    }

    /**
     * Visitors with a positive visitorPhoto go through VisitorPhotoTask on the main looper, which
     * posts the notification after the thumbnail load ends. Others are posted at once without a
     * large icon.
     */
    private void showVisitorNotification(Visitor visitor, Notification notification) {
        if (visitor.visitorPhoto > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new VisitorPhotoTask(this, visitor, notification));
        } else
            showVisitorDetailNotification(visitor, notification, null);
    }

    /**
     * Posts the arrival notification, called directly or from VisitorPhotoTarget with a bitmap
     * that may be null. It then picks one of three setups. An approval request gets reject and
     * approve actions, a ringtone and a full-screen intent on channel "7". A visitor of type 1
     * rings on channel "8" when the ringStaff token is "true". Everything else just plays the
     * default notification sound on channel "4".
     */
    final void showVisitorDetailNotification(Visitor visitor, Notification notification, Bitmap bitmap) {
        Intent intent = new Intent(this, ViewVisitorActivity.class);
        intent.putExtra("societyId", notification.societyId);
        intent.putExtra("visitorId", visitor.id);
        intent.setAction("com.branenex.app.VISITOR_VIEW_" + visitor.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "4")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setLargeIcon(bitmap)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        // The purpose line is always added. The mobile line, with dial code, and the address line
        // are added only when those fields are non-empty.
        String bigText = notification.message + "\nPurpose: " + visitor.purpose;
        if (visitor.mobile != null && !visitor.mobile.isEmpty())
            bigText = bigText + "\nMobile: " + visitor.dialCode + " " + visitor.mobile;

        if (visitor.address != null && !visitor.address.isEmpty())
            bigText = bigText + "\nAddress: " + visitor.address;
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        // Both approval actions broadcast to NotificationReceiver with the whole visitor and the
        // notification texts as extras. Their request codes, visitor.id + 1062 for reject and +
        // 1061 for approve, keep the two PendingIntents distinct. FLAG_UPDATE_CURRENT refreshes
        // the extras when the same visitor is notified again.
        if (visitor.forApproval) {
            Intent replyIntent = new Intent();
            replyIntent.setAction("com.branenex.REJECT_VISITOR");
            replyIntent.putExtra("visitorId", visitor.id);
            replyIntent.putExtra("flatId", visitor.flatId);
            replyIntent.putExtra("societyId", notification.societyId);
            replyIntent.putExtra("visitor", visitor);
            replyIntent.putExtra("title", notification.title);
            replyIntent.putExtra("message", notification.message);
            replyIntent.putExtra("partial", notification.partial);
            replyIntent.setClass(this, NotificationReceiver.class);
            PendingIntent replyActionPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getBroadcast(this, (int) (visitor.id + 1000L + 62L),
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getBroadcast(this, (int) (visitor.id + 1000L + 62L),
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(2131231430, "Reject", replyActionPendingIntent);

            Intent allowIntent = new Intent();
            allowIntent.setAction("com.branenex.ALLOW_VISITOR");
            allowIntent.putExtra("visitorId", visitor.id);
            allowIntent.putExtra("flatId", visitor.flatId);
            allowIntent.putExtra("societyId", notification.societyId);
            allowIntent.putExtra("visitor", visitor);
            allowIntent.putExtra("title", notification.title);
            allowIntent.putExtra("message", notification.message);
            allowIntent.putExtra("partial", notification.partial);
            allowIntent.setClass(this, NotificationReceiver.class);
            // The same variable is reused for the approve action. The reject action above has
            // already taken its own PendingIntent, so reassigning it here does not affect that
            // action.
            replyActionPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getBroadcast(this, (int) (visitor.id + 1000L + 61L),
                    allowIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getBroadcast(this, (int) (visitor.id + 1000L + 61L),
                    allowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.check_circle, "Approve", replyActionPendingIntent);
            // Rings on the ring stream with maximum priority. The pattern {1000, 1000} waits one
            // second, then vibrates for one second.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            notificationBuilder.setSound(soundUri, AudioManager.STREAM_RING);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setVibrate(new long[]{1000, 1000});
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
            Intent fullIntent = new Intent(this, ViewVisitorActivity.class);

            fullIntent.putExtra("societyId", notification.societyId);
            fullIntent.putExtra("visitorId", visitor.id);
            fullIntent.putExtra("onLock", true);
            fullIntent.putExtra("notifyTitle", notification.title);
            fullIntent.putExtra("notifyMessage", notification.message);
            // The VISITOR_VIEW_FULL_ action keeps this full-screen intent apart from the
            // VISITOR_VIEW_ content intent for the same visitor.
            fullIntent.setAction("com.branenex.app.VISITOR_VIEW_FULL_" + visitor.id);
            PendingIntent fullPendingIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                fullPendingIntent = PendingIntent.getActivity(this, 2, fullIntent
                        , 0
                );
            else {
                fullPendingIntent = PendingIntent.getActivity(this, 2, fullIntent
                        , PendingIntent.FLAG_IMMUTABLE
                );
            }
            notificationBuilder.setFullScreenIntent(fullPendingIntent, true);

            // Replaces the channel "4" given to the builder's constructor with channel "7".
            notificationBuilder.setChannelId("7");
            // The flatId stored here is what cancelVisitorNotification compares before cancelling.
            Bundle bundle = new Bundle();
            bundle.putLong("flatId", visitor.flatId);
            notificationBuilder.addExtras(bundle);
        } else if (visitor.type == 1) {
            // The ringStaff value comes from the tokens map parsed out of the message body, and it
            // is compared ignoring case.
            String ringStaff = notification.tokens.get("ringStaff");
            if (ringStaff != null && ringStaff.compareToIgnoreCase("true") == 0) {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                notificationBuilder.setSound(soundUri, AudioManager.STREAM_RING);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                notificationBuilder.setVibrate(new long[]{1000, 1000});
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

                Intent fullIntent = new Intent(this, ViewVisitorActivity.class);

                fullIntent.putExtra("societyId", notification.societyId);
                fullIntent.putExtra("visitorId", visitor.id);
                fullIntent.putExtra("onLock", true);
                fullIntent.putExtra("notifyTitle", notification.title);
                fullIntent.putExtra("notifyMessage", notification.message);
                // This full-screen intent has the same action as the content intent. It still gets
                // its own PendingIntent because its request code is 11 rather than 1, and the
                // request code is part of a PendingIntent's identity.
                fullIntent.setAction("com.branenex.app.VISITOR_VIEW_" + visitor.id);
                PendingIntent fullPendingIntent;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    fullPendingIntent = PendingIntent.getActivity(this, 11, fullIntent
                            , PendingIntent.FLAG_ONE_SHOT
                    );
                else {
                    fullPendingIntent = PendingIntent.getActivity(this, 11, fullIntent
                            , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                    );
                }
                notificationBuilder.setFullScreenIntent(fullPendingIntent, true);

                // Ringing staff arrivals use channel "8" and also store flatId so the notification
                // can be cancelled on approval.
                notificationBuilder.setChannelId("8");
                Bundle bundle = new Bundle();
                bundle.putLong("flatId", visitor.flatId);
                notificationBuilder.addExtras(bundle);
            } else {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(soundUri);
            }
        } else {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(soundUri);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        // The "visitor"+id tag and id are what cancelVisitorNotification looks for.
        notificationManager.notify("visitor" + visitor.id, (int) visitor.id, notificationBuilder.build());
    }

    /**
     * Posts a staff notification on channel "1" that opens StaffActivity. It uses request code 6,
     * which showBillNotification also uses; the different action keeps the two PendingIntents
     * apart.
     */
    private void showStaffNotification(SocietyStaff staff, Notification notification) {
        Intent intent = new Intent(this, StaffActivity.class);
        intent.putExtra("staffId", staff.id);
        intent.putExtra("societyId", staff.societyId);
        intent.setAction("com.branenex.app.STAFF_VIEW_" + staff.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "1")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setAutoCancel(true)
                        .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("staff" + staff.id, (int) staff.id, notificationBuilder.build());
    }

    /**
     * Ends a ringing call notification from API 23 on. It finds the active notification tagged
     * "intercom"+call.id, cancels it, and, if the call was not answered, shows a missed-call
     * notification through VisitorApprovalService. With no matching active notification, nothing
     * happens at all, including no missed-call notice.
     */
    private void cancelCallNotification(DataCall call, boolean answered) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;
            StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
            if (statusBarNotifications != null) {
                String tag = "intercom" + call.id;
                for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                    if (statusBarNotification.getTag().compareTo(tag) == 0
                            && statusBarNotification.getNotification().extras != null) {
                        notificationManager.cancel(tag, (int) call.id);
                        if (!answered) {
                            // The photo load is posted to the main looper for the same reason as
                            // scheduleCallNotification: Glide's into() must run on the main
                            // thread.
                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String baseUrl = ApiSession.getInstance().getBaseUrl();
                                    // Same thumbnail URL as CallerPhotoTask, so both the ringing
                                    // and the missed-call notifications use the caller's photo.
                                    String imageUrl = baseUrl + "/rest/users/" + call.callerId + "/photo/thumbnail";
                                    // The missed-call notification is shown either with the loaded
                                    // photo or, when the load fails or is cleared, without one.
                                    RequestManagers.forContext(getApplicationContext())
                                            .asBitmap()
                                            .load(imageUrl)
                                            .into(new CustomTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                    VisitorApprovalService.showMissedCallNotification(getApplicationContext(),
                                                            call.receiverSocietyId,
                                                            call,
                                                            "",
                                                            resource);
                                                }

                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    VisitorApprovalService.showMissedCallNotification(getApplicationContext(),
                                                            call.receiverSocietyId,
                                                            call,
                                                            "",
                                                            null);
                                                }

                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                                    VisitorApprovalService.showMissedCallNotification(getApplicationContext(),
                                                            call.receiverSocietyId,
                                                            call,
                                                            "",
                                                            null);
                                                }
                                            });
                                }
                            });
                        }
                        // Only the first matching notification is handled.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Routes a parsed notification by type. It returns early when no user id is saved, or when the
     * current user added the notification, except for ParcelOTP. It first applies the chat
     * database changes that some types need. Most types then go to their own builder. The rest,
     * such as group, cancelled-meeting or chat-deletion types, fall through to one stacked
     * notification per society.
     */
    private void dispatchNotification(final Notification notification, Object parcel) {
        final long currentUserId = PreferenceStore.getPreferences(this).getLong("currentUserId", 0);
        if (currentUserId == 0)
            return;
        if (notification.addedBy == currentUserId && notification.notificationType != NotificationType.ParcelOTP) {
            return;
        }
        DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
        NotificationStore notificationStore = new NotificationStore(getApplicationContext());

        boolean deleteAll = false;
        if (notification.notificationType == NotificationType.Chat) {
            ChatMessage message = (ChatMessage) parcel;
            ChatDao chatDao = databaseManager.getChatTable();
            // A chat message already in the database is treated as a repeat: it is dropped without
            // a notification and without raising the unread count.
            if (chatDao.messageExists(message.id))
                return;
            chatDao.incrementUnreadCount(message.groupId, notification.societyId);

        } else if (notification.notificationType == NotificationType.ChatGroupDeleted) {
            ChatDao chatDao = databaseManager.getChatTable();
            ChatGroup deletedGroup = (ChatGroup) parcel;
            chatDao.deleteGroup(deletedGroup.id);
        } else if (notification.notificationType == NotificationType.ChatDeleted) {
            deleteAll = true;
            ChatMessage message = (ChatMessage) parcel;
            ChatDao chatDao = databaseManager.getChatTable();
            // A message id of 0 or less means every message of the society is removed; otherwise
            // only that message is removed. Either way, stored notification lines for that id are
            // deleted.
            if (message.id <= 0)
                chatDao.deleteSocietyMessages(message.societyId);
            else
                chatDao.deleteMessage(message);
            notificationStore.deleteByChat(message.id);
        }
        // Channel "1" is kept for every type that reaches the society notification below without
        // changing it, such as ChatDeleted and ChatGroupDeleted.
        String channelId = "1";
        switch (notification.notificationType) {
            case SocietyGroup:
            case ChatGroup: {
                channelId = "2";
                break;
            }
            case Chat: {
                showChatNotification((ChatMessage) parcel, notificationStore, notification);
                return;
            }
            case Notice: {
                showNoticeNotification((SocietyNotice) parcel, notification);
                return;
            }
            case Meeting:
            case MeetingUpdated:
            case MeetingReminder: {
                showMeetingNotification((SocietyMeeting) parcel, notification);
                return;
            }
            case VisitorArrival: {
                showVisitorNotification((Visitor) parcel, notification);
                return;
            }
            case VisitorApproval: {
                cancelVisitorNotification((Visitor) parcel);
                return;
            }
            case HelpDesk: {
                showHelpDeskNotification((HelpDeskTicket) parcel, notification);
                return;
            }
            case MeetingCancelled: {
                channelId = "6";
                break;
            }
            case ParcelOTP:
            case ParcelTaken: {
                showParcelNotification((MemberParcel) parcel, notification);
                return;
            }
            case StaffIdProofAdded: {
                showStaffNotification((SocietyStaff) parcel, notification);
                return;
            }
            case SocietyPoll: {
                showPollNotification((SocietyPoll) parcel, notification);
                return;
            }
            case PaymentGroupApproved: {
                showPaymentGroupNotification((PaymentGroup) parcel, notification);
                return;
            }
            case ExpenseApproval: {
                showExpenseOrderNotification((ShallowReference) parcel, notification);
                return;
            }
            case VisitorAlert: {
                showVisitorAlertNotification((Visitor) parcel, notification);
                return;
            }
            case Payment:
            case PaymentVerification:
            case PaymentRejected:
            case PaymentApproved: {
                showBillNotification((SocietyBillNotification) parcel, notification);
                return;
            }
            case BillReminder: {
                showBillReminderNotification((PaymentReminderRequest) parcel, notification);
                return;
            }
            case VoiceCall: {
                scheduleCallNotification((DataCall) parcel, notification);
                return;
            }
            case DisconnectCall: {
                cancelCallNotification((DataCall) parcel, false);
                return;
            }
            case AnswerCall: {
                cancelCallNotification((DataCall) parcel, true);
                return;
            }
            case PatrollingReminder:
                showPatrolNotification((ShallowReference) parcel, notification);
                return;
        }
        // The society notification needs a non-empty title. A ChatDeleted message can skip that
        // check, because it only rebuilds or clears what is already shown.
        if ((notification.title != null && !notification.title.isEmpty()) || deleteAll) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null)
                return;
            // Society-level lines are stored under group id 0, apart from the per-group chat
            // lines.
            List<String> messages = notificationStore.getMessages(notification.societyId, 0);
            // When a deletion leaves no stored lines, the society notification is removed instead
            // of posted empty.
            if (deleteAll && messages.isEmpty()) {
                notificationManager.cancel("Society" + notification.societyId, (int) notification.societyId);
                return;
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("societyId", notification.societyId);
            // Request code 0 with no action makes every society notification share one
            // PendingIntent. FLAG_UPDATE_CURRENT puts the latest societyId into it.
            PendingIntent pendingIntent =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.notification_logo)
                            .setContentTitle(notification.title)
                            .setContentText(notification.message)
                            .setAutoCancel(true)
                            .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                            .setSound(soundUri)
                            .setContentIntent(pendingIntent);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // As in showChatNotification, more than 100 stored lines ends the method before
            // anything is stored or posted.
            if (messages.size() > 100) {
                return;
            }
            int index = messages.size();
            int messageCount = index > 4 ? index - 4 : 0;
            for (int i = messageCount; i < index; i++) {
                inboxStyle.addLine(messages.get(i));
            }
            // On a deletion nothing is inserted and no line is added, so the notification shows
            // only what remains. For example, 3 remaining lines give a summary count of 3.
            if (!deleteAll) {
                notificationStore.insertNotification(notification, notification.societyId, 0, 0, notification.message);
                inboxStyle.addLine(notification.message);
                ++index;
            }
            if (index > 100) {
                inboxStyle.setSummaryText(getString(R.string.hundred_plus_notifications));
            } else
                inboxStyle.setSummaryText(String.format(getString(R.string.notification_count), index));
            notificationBuilder.setStyle(inboxStyle);
            // One notification per society, keyed by the "Society" tag and the society id,
            // replaced each time.
            notificationManager.notify("Society" + notification.societyId, (int) notification.societyId, notificationBuilder.build());
        }
    }

    /**
     * Posts the ringing call notification, called by CallerPhotoTarget with the caller photo or
     * null. It offers a content intent, a Reject broadcast, an Answer action that opens
     * CalleeActivity with autoAnswer, and a full-screen intent flagged onLock. The
     * "intercom"+call.id tag and the callId extra are what cancelCallNotification relies on.
     */
    final void showCallNotification(DataCall call, Notification notification, Bitmap imageBitmap) {
        // While a call is in progress the call is rejected straight away and shown as missed
        // instead of ringing.
        if (PermissionCache.callInProgress) {
            Intent intent = new Intent();
            intent.setAction("com.branenex.REJECT_CALL");
            intent.putExtra("societyId", call.receiverSocietyId);
            intent.putExtra("callId", call.id);
            intent.putExtra("callerName", call.callerName);
            intent.setClass(this, NotificationReceiver.class);
            // The explicit class sends this broadcast straight to NotificationReceiver, the same
            // target the Reject action uses.
            sendBroadcast(intent);
            VisitorApprovalService.showMissedCallNotification(this, call.receiverSocietyId, call, notification.title, imageBitmap);
            return;
        }
        Intent intent = new Intent(this, CalleeActivity.class);
        intent.putExtra("societyId", call.receiverSocietyId);
        intent.putExtra("callId", call.id);
        intent.putExtra("callerId", call.callerId);
        intent.putExtra("callerName", call.callerName);
        intent.putExtra("callerDetails", call.callerDetails);
        intent.setAction("com.branenex.app.DATA_CALL_" + call.id);
        PendingIntent pendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ?
                        PendingIntent.getActivity(this, 12, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getActivity(this, 12, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "9")
                        .setSmallIcon(R.drawable.notification_logo)
                        .setContentTitle(notification.title)
                        .setContentText(notification.message)
                        .setLargeIcon(imageBitmap)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message));
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        notificationBuilder.setSound(soundUri, AudioManager.STREAM_RING);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        Intent rejectIntent = new Intent();
        rejectIntent.setAction("com.branenex.REJECT_CALL");
        rejectIntent.putExtra("societyId", call.receiverSocietyId);
        rejectIntent.putExtra("callId", call.id);
        rejectIntent.putExtra("callerName", call.callerName);
        rejectIntent.setClass(this, NotificationReceiver.class);
        // Request code call.id + 1088 gives each call its own reject PendingIntent.
        notificationBuilder.addAction(2131231430, "Reject",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.getBroadcast(this, (int) (call.id + 1000L + 88L), rejectIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getBroadcast(this, (int) (call.id + 1000L + 88L), rejectIntent, PendingIntent.FLAG_ONE_SHOT)
        );
        Intent answerIntent = new Intent(this, CalleeActivity.class);
        answerIntent.putExtra("societyId", call.receiverSocietyId);
        answerIntent.putExtra("callId", call.id);
        answerIntent.putExtra("callerId", call.callerId);
        answerIntent.putExtra("callerName", call.callerName);
        answerIntent.putExtra("callerDetails", call.callerDetails);
        answerIntent.putExtra("autoAnswer", true);
        answerIntent.setAction("com.branenex.app.DATA_CALL_ANS_" + call.id);
        // Answer reuses request code 12 from the content intent. The DATA_CALL_ANS_ action keeps
        // the two PendingIntents distinct, so the autoAnswer extra is not lost.
        pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.getActivity(this, 12, answerIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getActivity(this, 12, answerIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.addAction(android.R.drawable.sym_action_call, "Answer",
                pendingIntent);
        Intent fullIntent = new Intent(this, CalleeActivity.class);

        fullIntent.putExtra("societyId", call.receiverSocietyId);
        fullIntent.putExtra("callId", call.id);
        fullIntent.putExtra("callerId", call.callerId);
        fullIntent.putExtra("callerName", call.callerName);
        fullIntent.putExtra("callerDetails", call.callerDetails);
        fullIntent.putExtra("onLock", true);
        fullIntent.putExtra("notifyTitle", notification.title);
        fullIntent.putExtra("notifyMessage", notification.message);
        fullIntent.setAction("com.branenex.app.DATA_CALL_FULL_" + call.id);
        PendingIntent fullPendingIntent;
        // Request code 13 with the DATA_CALL_FULL_ action keeps the full-screen intent apart from
        // the other two CalleeActivity intents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            fullPendingIntent = PendingIntent.getActivity(this, 13, fullIntent
                    , 0
            );
        else {
            fullPendingIntent = PendingIntent.getActivity(this, 13, fullIntent
                    , PendingIntent.FLAG_IMMUTABLE
            );
        }
        notificationBuilder.setFullScreenIntent(fullPendingIntent, true);

        // Channel "9" was already given to the builder, so this call sets the same channel again.
        notificationBuilder.setChannelId("9");
        Bundle bundle = new Bundle();
        bundle.putLong("callId", call.id);
        notificationBuilder.addExtras(bundle);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationManager.notify("intercom" + call.id, (int) call.id, notificationBuilder.build());
    }

    /**
     * Entry point for each push message. Any exception from parsing or posting is caught and
     * printed, so one bad message cannot stop the service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Notification notification = buildNotification(remoteMessage.getData());
            Object parcel = NotificationDispatcher.parseParcel(notification);
            // When NotificationDispatcher finds no payload, a plain message notification opening
            // MainActivity is shown, but only when the message is non-empty.
            if (parcel == null) {
                if (notification.message == null || notification.message.isEmpty()) {
                    return;
                }

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("societyId", notification.societyId);
                intent.putExtra("showMessage", notification.message);
                intent.setAction("com.branenex.app.MSG_VIEW_" + notification.id);
                PendingIntent pendingIntent =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) :
                                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                String bigText = notification.message;
                // Long messages are cut for both the short and the expanded text. A 150-character
                // message becomes its first 112 characters plus an ellipsis, 113 characters in
                // all.
                if (bigText.length() > 112)
                    bigText = bigText.substring(0, 112) + "…";
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "1")
                                .setSmallIcon(R.drawable.notification_logo)
                                .setContentTitle(notification.title)
                                .setContentText(bigText)
                                .setAutoCancel(true)
                                .setColor(ContextCompat.getColor(this, R.color.notifyIconBackground))
                                .setSound(soundUri)
                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null)
                    return;
                // Each message without a payload gets its own "other" tag and id.
                notificationManager.notify("other" + notification.id, (int) notification.id, notificationBuilder.build());
                return;
            }


            // A true result from the dispatcher means the message has been handled and no
            // notification is posted here.
            if (NotificationDispatcher.getInstance().handleNotification(notification, parcel))
                return;
            dispatchNotification(notification, parcel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the new messaging token under "firebaseToken" only when it differs from the stored
     * one; this method does nothing else with it.
     */
    @Override
    public void onNewToken(String s) {
        SharedPreferences preferences = PreferenceStore.getPreferences(this);
        String savedToken = preferences.getString("firebaseToken", "");
        if (savedToken != null && !savedToken.isEmpty() && savedToken.compareTo(s) == 0)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("firebaseToken", s);
        // The apply call writes the preference in the background without waiting for it to finish.
        editor.apply();
    }
}
