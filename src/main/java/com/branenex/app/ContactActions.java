/*
 * Static helpers that start phone and email contact with society members: a member picker for
 * calls, a single-user call path, a dialer launcher and email composers. Each call path either
 * opens a small chooser between the system dialer and the in-app CallerActivity, or starts
 * CallerActivity directly, depending on the moderator flag and the member's hideContact setting.
 * The email paths keep only members with a shareable address, add a "send to all" row when there
 * are several, and pass mailto URIs to installed mail apps. If no dialer or mail app is found, a
 * short toast is shown.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ContactActions {

    /**
     * An empty member list produces only an informational dialog. Otherwise the members are listed
     * through a MemberAdapter and a tapped row leads to the call choice below. maskContact goes to
     * the adapter and is checked again when a row is tapped.
     */
    static void showCallChooser(Activity activity, final long societyId, final boolean moderator, final String flatName, final List<ApartmentMemberDetail> members, boolean maskContact) {
        if (members.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder.setTitle(R.string.no_contact);
            builder.setMessage(R.string.no_member_contact).show();
        } else {
            final MemberAdapter adapter = new MemberAdapter(activity, moderator, maskContact);
            adapter.setSourceItems(members);
            adapter.notifyDataSetChanged();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder.setTitle(activity.getString(R.string.call_flat_member, flatName));
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                // Closes the chooser, then opens the dialer with the member's number as formatted
                // by PhoneNumbers.formatMobile.
                private static void dialMember(Dialog dialog, Activity activity, ApartmentMemberDetail member, View view) {
                    dialog.dismiss();
                    ContactActions.dialPhone(activity, PhoneNumbers.formatMobile(member.userInfo));
                }

                // Closes the chooser, then starts CallerActivity with the society id, the
                // receiver's user id, flat id and name, and the flat name as details.
                private static void callMember(Dialog dialog, Activity activity, long societyId, ApartmentMemberDetail member, String flatName, View view) {
                    dialog.dismiss();
                    Intent intent = new Intent(activity, CallerActivity.class);
                    intent.putExtra("societyId", societyId);
                    intent.putExtra("receiverId", member.userInfo.id);
                    intent.putExtra("receiverFlatId", member.memberInfo.apartmentId);
                    intent.putExtra("receiverName", member.userInfo.name);
                    intent.putExtra("receiverDetails", flatName);
                    activity.startActivity(intent);
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row index, which matches the adapter position.
                    final ApartmentMemberDetail member = (ApartmentMemberDetail) adapter.getItem(which);
                    // A moderator always gets the chooser. Anyone else gets it only when the
                    // member does not hide contact and masking is off. For example, moderator
                    // false, hideContact false and maskContact true give false, so the call goes
                    // straight to CallerActivity.
                    boolean callInApp = (moderator || (!member.userInfo.hideContact && !maskContact));

                    if (callInApp) {
                        View dialView = View.inflate(activity, R.layout.call_selector, null);

                        Dialog chooserDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                                .setView(dialView)
                                .show();

                        // In call_selector, text1 opens the phone dialer and text2 starts the
                        // in-app call.
                        dialView.findViewById(android.R.id.text1).setOnClickListener(view -> dialMember(chooserDialog, activity, member, view));
                        dialView.findViewById(android.R.id.text2).setOnClickListener(view -> callMember(chooserDialog, activity, societyId, member, flatName, view));
                    } else {
                        Intent intent = new Intent(activity, CallerActivity.class);
                        intent.putExtra("societyId", societyId);
                        intent.putExtra("receiverId", member.userInfo.id);
                        intent.putExtra("receiverFlatId", member.memberInfo.apartmentId);
                        intent.putExtra("receiverName", member.userInfo.name);
                        intent.putExtra("receiverDetails", flatName);
                        activity.startActivity(intent);
                    }

                    // This dismisses the member list. The chooser is a separate dialog, so it
                    // stays open until one of its options is picked.
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
     * call. A device with no dialer app gets a toast instead of an uncaught exception.
     */
    static void dialPhone(Context context, String mobile) {
        try {
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_call_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the same decision as the member picker but has no mask flag: moderators, or users
     * whose contact is not hidden, get the dialer-or-in-app chooser. details is optional and is
     * left out of the intent when null.
     */
    static void callUser(Context context, boolean moderator, final long societyId, final User user, final long flatId, final String details) {
        boolean callInApp = moderator || !user.hideContact;
        if (callInApp) {
            View dialView = View.inflate(context, R.layout.call_selector, null);

            Dialog chooserDialog = (new AlertDialog.Builder(context, R.style.AlertDialogTheme))
                    .setView(dialView)
                    .show();

            dialView.findViewById(android.R.id.text1).setOnClickListener(view -> dialAndDismiss(chooserDialog, context, user, view));
            dialView.findViewById(android.R.id.text2).setOnClickListener(view -> callFromDialog(chooserDialog, context, societyId, user, flatId, details, view));
        } else {
            Intent intent = new Intent(context, CallerActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("receiverId", user.id);
            intent.putExtra("receiverFlatId", flatId);
            intent.putExtra("receiverName", user.name);
            if (details != null) {
                intent.putExtra("receiverDetails", details);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Dismisses the chooser, then dials the user's mobile number as formatted by
     * PhoneNumbers.formatMobile.
     */
    private static void dialAndDismiss(Dialog chooserDialog, Context context, User user, View clickedView) {
        chooserDialog.dismiss();
        ContactActions.dialPhone(context, PhoneNumbers.formatMobile(user));
    }

    /**
     * Dismisses the chooser, then starts CallerActivity with the same extras as the direct path in
     * callUser.
     */
    private static void callFromDialog(Dialog chooserDialog, Context context, long societyId, User user, long flatId, String details, View clickedView) {
        chooserDialog.dismiss();
        Intent intent = new Intent(context, CallerActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("receiverId", user.id);
        intent.putExtra("receiverFlatId", flatId);
        intent.putExtra("receiverName", user.name);
        if (details != null) {
            intent.putExtra("receiverDetails", details);
        }
        context.startActivity(intent);
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the choice to apps that handle that scheme. The
     * intent is wrapped in a chooser titled with send_mail.
     */
    static void sendEmail(Context context, String contact) {
        Uri uri = Uri.parse("mailto:" + contact);

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A single contact goes through sendEmail. Otherwise the addresses are joined with commas into
     * one mailto URI; for example, contacts A, B and C give "mailto:A,B,C".
     */
    static void emailAll(Context context, List<String> contacts) {
        if (contacts.size() == 1) {
            sendEmail(context, contacts.get(0));
        } else {
            String to = "";
            for (String contact : contacts) {
                // A comma goes only between entries, never at the start or the end.
                if (!to.isEmpty()) {
                    to += ",";
                }
                to += contact;
            }

            Uri uri = Uri.parse("mailto:" + to);

            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one row per member whose email is non-empty and whose contact is visible or is viewed
     * by a moderator; each row holds the name with the role label, plus the email. If no row is
     * left, an informational dialog is shown. With two or more rows, an extra "send to all" row is
     * placed at the top.
     */
    static void showEmailChooser(Context context, boolean moderator, String flatName, List<ApartmentMemberDetail> members) {
        //noinspection Convert2Diamond
        final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

        for (ApartmentMemberDetail member : members) {
            if (moderator || !member.userInfo.hideContact) {
                if (member.userInfo.email != null && !member.userInfo.email.isEmpty()) {
                    //noinspection Convert2Diamond
                    Map<String, String> entry = new HashMap<String, String>(2);
                    entry.put("name", member.userInfo.name + " - " + DialogUtils.memberTypeLabel(context, member.memberInfo.memberType, member.memberInfo.subType));
                    entry.put("contact", member.userInfo.email);
                    entries.add(entry);
                }
            }
        }

        if (entries.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setTitle(R.string.no_contact);
            builder.setMessage(R.string.no_member_email).show();
        } else {
            // With exactly one row, no "send to all" row is added and the list holds only that
            // member.
            if (entries.size() > 1) {
                //noinspection Convert2Diamond
                Map<String, String> entry = new HashMap<String, String>(2);
                entry.put("name", context.getString(R.string.send_to_all));
                entry.put("contact", context.getString(R.string.send_mail_to_all));
                // This key is checked on click, and only this row carries it.
                entry.put("all", "all");
                entries.add(0, entry);
            }
            // The name key fills text1 and the contact key fills text2 of the two-line system row.
            SimpleAdapter adapter = new SimpleAdapter(context, entries, android.R.layout.simple_list_item_2, new String[]{"name", "contact"}, new int[]{android.R.id.text1, android.R.id.text2});
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
            builder.setTitle(context.getString(R.string.send_mail_to_flat_member, flatName));
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // entries is the same list given to the adapter, so which indexes it directly,
                    // prepended row included.
                    final Map<String, String> entry = entries.get(which);
                    dialog.dismiss();

                    if (entry.get("all") != null) {
                        final List<String> contacts = new ArrayList<String>();

                        // The first entry is the "send to all" row itself
                        int i = 0;
                        // Example: three member rows plus the all row make four entries, and
                        // tapping position 0 collects the addresses at positions 1 to 3. The all
                        // row exists only when there are at least two members, so emailAll always
                        // receives two or more addresses from here.
                        for (Map<String, String> m : entries) {
                            if (i != 0) {
                                contacts.add(m.get("contact"));
                            }
                            i = 1;
                        }

                        emailAll(context, contacts);
                    } else {
                        sendEmail(context, entry.get("contact"));
                    }
                }
            }).show();
        }
    }
}
