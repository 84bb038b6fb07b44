/*
 * Routes incoming notifications to registered screen listeners, and turns a notification's JSON
 * "parcel" token into a typed model object. parseParcel picks the model class from the
 * notification type and decodes the token with Gson. handleNotification, when enabled, hands the
 * notification and its parcel to every live listener, then returns true or false depending on the
 * type. Listeners live in one shared set on a lazily created single instance. A listener whose
 * activity is finishing or destroyed is dropped during the next dispatch instead of being called.
 * Nothing is dispatched until setEnabled(true) has been called.
 */
package com.branenex.app;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.branenex.base.DateConverter;
import com.branenex.model.ApartmentDocumentRequest;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;
import com.branenex.model.DataCall;
import com.branenex.model.DataCallServer;
import com.branenex.model.FlatDocVerifyRequest;
import com.branenex.model.HelpDeskTicket;
import com.branenex.model.ManageSocietyMemberRequest;
import com.branenex.model.MemberParcel;
import com.branenex.model.Notification;
import com.branenex.model.PaymentGroup;
import com.branenex.model.PaymentGroupDetail;
import com.branenex.model.PaymentReminderRequest;
import com.branenex.model.RequestProcessed;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyBillNotification;
import com.branenex.model.SocietyDataChanged;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyMeeting;
import com.branenex.model.SocietyNotice;
import com.branenex.model.SocietyPoll;
import com.branenex.model.SocietyStaff;
import com.branenex.model.Visitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationDispatcher {
    /**
     * Created on the first getInstance call and kept in this static field, so every caller shares
     * one dispatcher and one listener set.
     */
    private static NotificationDispatcher instance;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and that listener is called
     * once per dispatch.
     */
    private final Set<NotificationListener> listeners = new HashSet<>();

    /**
     * Starts false, so handleNotification ignores every notification until setEnabled(true) is
     * called.
     */
    private boolean enabled;

    private NotificationDispatcher() { }

    public static NotificationDispatcher getInstance() {
        if (instance == null) {
            instance = new NotificationDispatcher();
        }

        return instance;
    }

    /**
     * Every read of the listener set goes through this method, which is synchronized on the
     * dispatcher.
     */
    private synchronized Set<NotificationListener> getListeners() {
        return listeners;
    }

    /**
     * Calls each listener whose activity is still alive and collects the others for removal. An
     * exception thrown by one listener is swallowed, so the remaining listeners still receive the
     * notification.
     */
    private void dispatchToListeners(Notification notification, Object parcel) {
        List<NotificationListener> deadListeners = new ArrayList<>();

        for(NotificationListener nl : getListeners()) {
            if(nl.getActivity().isFinishing() || nl.getActivity().isDestroyed()) {
                deadListeners.add(nl);
            } else {
                try {
                    nl.onNotification(notification, parcel);
                } catch(Exception ex) {
                    // Ignore
                }
            }
        }

        // Removal waits until after the loop because removing from the HashSet while iterating it
        // with for-each would throw ConcurrentModificationException.
        for(NotificationListener nl : deadListeners) {
            getListeners().remove(nl);
        }
    }

    /**
     * Decodes the JSON in the notification's "parcel" token into the model class tied to its type.
     * For example, a Chat or ChatDeleted notification yields a ChatMessage, and a PaymentApproved
     * one yields a SocietyBillNotification. Returns null when the token is absent or the type has
     * no case below. Malformed JSON makes Gson throw to the caller.
     */
    static Object parseParcel(Notification notification) {
        String parcelJson = notification.tokens.get("parcel");

        if(parcelJson == null) {
            return null;
        }

        // Dates inside parcels are read by DateConverter rather than by Gson's default date
        // handling.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateConverter()).create();

        switch(notification.notificationType) {
            case Meeting:
            case MeetingCancelled:
            case MeetingReminder:
            case MeetingUpdated:
                return gson.fromJson(parcelJson, SocietyMeeting.class);
            case Chat:
            case ChatDeleted:
                return gson.fromJson(parcelJson, ChatMessage.class);
            case ChatGroup:
            case ChatGroupDeleted:
                return gson.fromJson(parcelJson, ChatGroup.class);
            case VisitorArrival:
            case VisitorApproval:
            case VisitorAlert:
                return gson.fromJson(parcelJson, Visitor.class);
            // These unrelated types all decode to the same ShallowReference shape.
            case VisitorUpdated:
            case PatrollingReminder:
            case PaymentUpdated:
            case AddedToSociety:
            case RemovedFromSociety:
            case ScheduleRunCompleted:
            case License:
            case ExpenseApproval:
                return gson.fromJson(parcelJson, ShallowReference.class);
            case ParcelOTP:
            case ParcelTaken:
                return gson.fromJson(parcelJson, MemberParcel.class);
            case Notice:
                return gson.fromJson(parcelJson, SocietyNotice.class);
            case HelpDesk:
                return gson.fromJson(parcelJson, HelpDeskTicket.class);
            case Payment:
            case PaymentVerification:
            case PaymentRejected:
            case PaymentApproved:
                return gson.fromJson(parcelJson, SocietyBillNotification.class);
            case StaffIdProofAdded:
                return gson.fromJson(parcelJson, SocietyStaff.class);
            case SocietyPoll:
                return gson.fromJson(parcelJson, SocietyPoll.class);
            case CallServer:
            case CallServerRemoved:
                return gson.fromJson(parcelJson, DataCallServer.class);
            case VoiceCall:
            case DisconnectCall:
            case AnswerCall:
                return gson.fromJson(parcelJson, DataCall.class);
            case BillReminder:
                return gson.fromJson(parcelJson, PaymentReminderRequest.class);
            case ManageMember:
            case SocietyJoin:
                return gson.fromJson(parcelJson, ManageSocietyMemberRequest.class);
            case RequestComplete:
                return gson.fromJson(parcelJson, RequestProcessed.class);
            case DocumentVerified:
            case DocumentVerification:
                return gson.fromJson(parcelJson, FlatDocVerifyRequest.class);
            case SocietyGroup:
                return gson.fromJson(parcelJson, SocietyGroup.class);
            case SocietyDataChanged:
                return gson.fromJson(parcelJson, SocietyDataChanged.class);
            case ApartmentDocument:
                return gson.fromJson(parcelJson, ApartmentDocumentRequest.class);
            case PaymentGroupVerification:
                return gson.fromJson(parcelJson, PaymentGroupDetail.class);
            case PaymentGroupApproved:
            case PaymentGroupRejected:
                return gson.fromJson(parcelJson, PaymentGroup.class);
        }

        return null;
    }

    /**
     * Returns false without calling any listener while disabled. Otherwise every live listener
     * sees the notification first, and only then is the result chosen: false for the types listed
     * in the switch below, true for every other type.
     */
    boolean handleNotification(Notification notification, Object parcel) {
        if(!enabled) {
            return false;
        }

        // This outer catch covers failures outside the per-listener try, such as getActivity
        // returning null, so the type check below still runs.
        try {
            dispatchToListeners(notification, parcel);
        } catch(Exception ex) {
            // Ignore
        }

        switch(notification.notificationType) {
            case Meeting:
            case MeetingReminder:
            case MeetingCancelled:
            case MeetingUpdated:
            case SocietyPoll:
            case HelpDesk:
            case Notice:
            case BillReminder:
            case Payment:
            case PaymentVerification:
            case PaymentRejected:
            case ChatDeleted:
            case StaffIdProofAdded:
            case VisitorAlert:
            case VisitorArrival:
            case VisitorApproval:
            case VoiceCall:
            case DisconnectCall:
            case AnswerCall:
            case ExpenseApproval:
            case ParcelOTP:
            case ParcelTaken:
            case PatrollingReminder:
                return false;
        }

        return true;
    }

    public void addListener(NotificationListener nl) {
        getListeners().add(nl);
    }

    void removeListener(NotificationListener nl) {
        getListeners().remove(nl);
    }

    /**
     * Until this is called with true, handleNotification returns false and notifies nobody.
     */
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Implemented by screens that want notifications. getActivity is checked before every call to
     * decide whether the listener is still alive or should be dropped.
     */
    interface NotificationListener {
        Activity getActivity();

        boolean onNotification(Notification notification, Object parcel);
    }
}
