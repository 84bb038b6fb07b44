/*
 * Binds each SocietyReferral to a recycled row showing the referred society, when and by whom it
 * was referred, and a status text with an icon. Contact details are shown only to the user who
 * added the referral, compared against the user id cached at construction. The referral scheme
 * passed in supplies the flat and member targets shown in the registered-status text.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ReferScheme;
import com.branenex.model.SocietyReferral;

import app.api.PermissionCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class ReferralAdapter extends BaseItemAdapter<SocietyReferral> {
    private final ReferScheme referralScheme;
    private final long currentUserId;
    /**
     * A date-only formatter for the default locale, created once per adapter and shared by all
     * rows.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.YEAR_FIELD);

    ReferralAdapter(Activity activity, ReferScheme referralScheme) {
        super(activity);
        this.referralScheme = referralScheme;
        // The current user id is captured once here; later changes to PermissionCache do not
        // affect this adapter.
        currentUserId = PermissionCache.currentUserId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ReferralViewHolder holder;

        SocietyReferral item = getItem(position);
        if (v == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();

            v = inflater.inflate(R.layout.referral_item, parent, false);
            holder = new ReferralViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ReferralViewHolder) v.getTag();
        }
        holder.title.setText(item.referredSociety);
        String message = "Referred on " + dateFormat.format(item.addedOn);
        // The creator sees the referred e-mail and "+dialcode mobile" on separate lines; anyone
        // else sees the creator's name appended to the date line instead.
        if (currentUserId == item.addedBy) {
            message += "\nE-Mail: " + item.referredEmail;
            message += "\nMobile: +" + item.referredDialCode + " " + item.referredMobile;
        } else {
            message += " by " + item.addedByName;
        }
        holder.message.setText(message);
        // Only status codes 0 to 3 are handled; any other value leaves the text and icon that the
        // recycled row already had.
        switch (item.status) {
            case 0:
                holder.statusText.setText("Pending society registration.");
                holder.icon.setImageResource(R.drawable.history);
                break;
            case 1:
                // Shows the society's current flat and member counts next to the scheme targets
                // that must be reached for extra license months.
                holder.statusText.setText("Society Registered. " + item.flatCount + " flats and "
                + item.memberCount + " members added. You will get additional license months when "
                + referralScheme.flatNeeded + " flats and " + referralScheme.memberNeeded + " members added by society.");
                holder.icon.setImageResource(R.drawable.selected_item);
                break;
            case 2:
                holder.statusText.setText("Successfully On-boarded. Congratulations!");
                holder.icon.setImageResource(R.drawable.btn_star_big_on_selected);
                break;
            case 3:
                holder.statusText.setText("Referral Expired");
                holder.icon.setImageResource(R.drawable.clear_red);
                break;
        }
        return v;
    }

    /**
     * Holds the four child views so rows do not repeat findViewById. The referral_item layout must
     * use these platform ids.
     */
    private static class ReferralViewHolder {
        final TextView title;
        final TextView message;
        final TextView statusText;
        final ImageView icon;

        ReferralViewHolder(View view) {
            icon = view.findViewById(android.R.id.icon);
            title = view.findViewById(android.R.id.title);
            message = view.findViewById(android.R.id.text1);
            statusText = view.findViewById(android.R.id.text2);
        }
    }
}
