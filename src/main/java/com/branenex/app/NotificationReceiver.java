/*
 * Receives notification action broadcasts and relays them to VisitorApprovalService, copying the
 * extras each action needs. Reject-call actions carry the society and call ids, and instant
 * replies carry the society and group ids plus the text typed into the notification. Every other
 * action is treated as a visitor notification and carries the visitor, flat, title and message. A
 * broadcast with no action is dropped without starting the service.
 */
package com.branenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Forward the notification action and its extras to the visitor approval service
        Intent serviceIntent = new Intent(context, VisitorApprovalService.class);
        serviceIntent.setAction(intent.getAction());

        if (intent.getAction() != null)
        {
            // Action names are compared ignoring case.
            if (intent.getAction().equalsIgnoreCase("com.branenex.REJECT_CALL"))
            {
                serviceIntent.putExtra("societyId", intent.getLongExtra("societyId", 0));
                serviceIntent.putExtra("callId", intent.getLongExtra("callId", 0));
            }
            else if (intent.getAction().equalsIgnoreCase("com.branenex.INSTANT_REPLY"))
            {
                serviceIntent.putExtra("societyId", intent.getLongExtra("societyId", 0));
                serviceIntent.putExtra("groupId", intent.getLongExtra("groupId", 0));

                // The reply text comes from the RemoteInput results under "chat_reply"; with no
                // results or no text, the message extra is left out.
                Bundle res = RemoteInput.getResultsFromIntent(intent);

                if (res != null)
                {
                    CharSequence inputString = res.getCharSequence("chat_reply");

                    if (inputString != null)
                        serviceIntent.putExtra("message", inputString.toString());
                }
            }
            else
            {
                // Missing long extras are forwarded as 0.
                serviceIntent.putExtra("visitorId", intent.getLongExtra("visitorId", 0));
                serviceIntent.putExtra("flatId", intent.getLongExtra("flatId", 0));
                serviceIntent.putExtra("visitor", intent.getSerializableExtra("visitor"));
                serviceIntent.putExtra("title", intent.getStringExtra("title"));
                serviceIntent.putExtra("message", intent.getStringExtra("message"));
            }

            // From Android O onward, a receiver that starts a service for background work uses
            // startForegroundService; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(serviceIntent);
            }
            else
            {
                context.startService(serviceIntent);
            }
        }
    }
}
