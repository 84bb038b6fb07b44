/*
 * Turns apartment member details into list rows that each read "name (role)". setMembers replaces
 * the whole item list and then asks for a redraw on the UI thread. getView reuses recycled row
 * views through a holder kept in the view's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.ApartmentMemberDetail;

import java.util.ArrayList;
import java.util.List;

class ApartmentMemberAdapter extends BaseItemAdapter<ApartmentMemberAdapter.MemberItem> {
    ApartmentMemberAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Discards earlier items. Each row's role label comes from DialogUtils, built from the
     * member's type and subtype. Posting notifyDataSetChanged to the UI thread lets a caller on
     * another thread use this method.
     */
    void setMembers(List<ApartmentMemberDetail> members) {
        items = new ArrayList<>();
        for (ApartmentMemberDetail d : members) {
            MemberItem m = new MemberItem();
            m.detail = d;
            m.name = d.userInfo.name;
            m.role = DialogUtils.memberTypeLabel(activity, d.memberInfo.memberType, d.memberInfo.subType);
            items.add(m);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Caches the single text view of the platform's simple_list_item_1 row, so recycled rows skip
     * findViewById.
     */
    static class MemberViewHolder {
        final TextView textView;

        public MemberViewHolder(View view) {
            textView = (TextView) view.findViewById(android.R.id.text1);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView.getText() + "'";
        }
    }

    static class MemberItem {
        String name;
        String role;
        ApartmentMemberDetail detail;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberItem item = (MemberItem) getItem(position);
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        // For example, a member named Asha with the label Owner is shown as "Asha (Owner)".
        holder.textView.setText(item.name + " (" + item.role + ")");
        return convertView;
    }
}
