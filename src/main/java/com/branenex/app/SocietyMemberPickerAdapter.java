/*
 * Builds a searchable list of society members for a picker, where each row shows a name,
 * apartments, optional contact details and a photo. The constructor starts three independent
 * loads: apartment memberships from the API, the member list from the local member table, and the
 * apartment map from the apartment table. Each callback stores its result and calls populateItems,
 * which waits until all three are present, merges them into allItems and shows them unfiltered.
 * filterItems then narrows the visible items by a search phrase.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.bumptech.glide.signature.ObjectKey;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.RequestTracker;
import app.callback.TaskCallback;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

class SocietyMemberPickerAdapter extends BaseItemAdapter<SocietyMemberPickerAdapter.SocietyMemberItem> {
    /**
     * This field and the two below stay null until their load completes; populateItems checks all
     * three before building any rows.
     */
    private LongSparseArray<Apartment> apartments;
    /**
     * Apartment memberships grouped per user and looked up by the member's user id in
     * populateItems.
     */
    private LongSparseArray<List<ApartmentMemberDetail>> apartmentMembers;
    private List<SocietyMemberDetail> members;
    /**
     * Full unfiltered row list; items holds the subset currently shown and is the same list when
     * the filter is blank.
     */
    private List<SocietyMemberItem> allItems;
    private final DialogHostFragment owner;
    /**
     * Zero means no user is singled out.
     */
    private final long excludedUserId;
    /**
     * Inverted from the constructor's hideContacts flag; when false, email and mobile are left out
     * of both the rows and the search.
     */
    private final boolean showContacts;

    SocietyMemberPickerAdapter(RequestTracker tracker, Activity activity,
                               DialogHostFragment owner, long societyId,
                               boolean adminsOnly, long excludedUserId,
                               boolean hideContacts) {
        super(activity);

        this.owner = owner;
        this.excludedUserId = excludedUserId;
        this.showContacts = !hideContacts;

        ApartmentService service = tracker.loadingDialog.createService(ApartmentService.class);
        Call<List<ApartmentMemberDetail>> async = service.getSocietyApartmentMembers(societyId);

        new ApiCallback<List<ApartmentMemberDetail>>(async, tracker, null) {
            @Override
            public void onSuccess(List<ApartmentMemberDetail> apartmentMemberList) {
                // Get the apartments for each society member
                apartmentMembers = DialogUtils.groupMembersByUser(apartmentMemberList);

                // Update display
                populateItems();
            }
        };

        DatabaseManager dbm = newMemberService();
        MemberRepository dao = dbm.getMemberTable();

        dao.loadMembers(tracker, societyId, new TaskCallback<List<SocietyMemberDetail>>() {
            @Override
            protected void onUpdate(List<SocietyMemberDetail> societyMembers) {
                // When a user id is given, that member is taken out of the loop and reinserted at
                // position 0, so it appears first and is kept even if adminsOnly would filter it
                // out. With adminsOnly, the other members are limited to Manager and Admin.
                // Example: members [A, B(matching id), C] with adminsOnly false become [B, A, C].
                if(excludedUserId != 0 || adminsOnly) {
                    List<SocietyMemberDetail> newList = new ArrayList<>();
                    SocietyMemberDetail selectedDetail = null;

                    for (SocietyMemberDetail smb : societyMembers) {
                        if (excludedUserId != 0 && smb.userInfo.id == excludedUserId) {
                            selectedDetail = smb;
                            continue;
                        }

                        if (adminsOnly) {
                            SocietyMemberType type = smb.memberInfo.memberType;

                            if (type == SocietyMemberType.Manager ||
                                    type == SocietyMemberType.Admin) {
                                newList.add(smb);
                            }
                        } else {
                            newList.add(smb);
                        }

                    }

                    if (selectedDetail != null) {
                        newList.add(0, selectedDetail);
                    }

                    members = newList;
                } else {
                    // No filtering is needed, so the loaded list is used as is.
                    members = societyMembers;
                }

                populateItems();
            }

            @Override
            protected void onWarn(int status, String message) {
            }
        });

        dbm.getApartmentTable().loadApartmentMap(tracker, societyId,false, new TaskCallback<LongSparseArray<Apartment>>() {
            @Override
            protected void onUpdate(LongSparseArray<Apartment> update) {
                apartments = update;
                populateItems();

            }

            @Override
            protected void onWarn(int status, String message) {
            }
        });
    }

    /**
     * Opens a DatabaseManager on the owner fragment's activity, giving access to both the member
     * and the apartment tables.
     */
    private DatabaseManager newMemberService() {
        return new DatabaseManager(owner.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SocietyMemberItem item = getItem(position);
        View view = convertView;
        MemberViewHolder viewHolder;

        if(view == null) {
            view = activity.getLayoutInflater()
                    .inflate(R.layout.society_member_picker_list_item, parent, false);

            viewHolder = new MemberViewHolder(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (MemberViewHolder)view.getTag();
        }

        viewHolder.nameView.setText(item.name);

        if(item.hasApartments) {
            viewHolder.apartmentView.setVisibility(View.VISIBLE);
            viewHolder.apartmentView.setText(item.apartmentText);
        } else {
            viewHolder.apartmentView.setVisibility(View.GONE);
        }

        if(item.hasMobile) {
            viewHolder.mobileView.setVisibility(View.VISIBLE);
            viewHolder.mobileView.setText(item.mobile);
        } else {
            viewHolder.mobileView.setVisibility(View.GONE);
        }

        if(item.hasEmail) {
            viewHolder.emailView.setVisibility(View.VISIBLE);
            viewHolder.emailView.setText(item.email);
        } else {
            viewHolder.emailView.setVisibility(View.GONE);
        }

        // The photo is fetched by user id. The signature built from the user's modified time makes
        // the image cache treat an updated profile as a new image rather than reuse the old
        // thumbnail.
        String uri = ApiSession.getInstance().getBaseUrl() +
                "/rest/users/" + item.detail.userInfo.id + "/photo/thumbnail";

        RequestManagers.forActivity(activity)
                .load(uri)
                .signature(new ObjectKey(
                        item.detail.userInfo.modifiedOn.getTime()))
                .into(viewHolder.photo);

        return view;
    }

    /**
     * Rebuilds items from allItems. A blank phrase restores every row. Otherwise a row stays when
     * its apartment text or name contains the phrase, ignoring case, or, with contacts shown, when
     * its email or mobile does; the mobile is matched without case folding. Does nothing before
     * the first populateItems.
     */
    public void filterItems(String phrase) {
        if(allItems == null) {
            return;
        }

        // trim is used only for the blank test, so a non-blank phrase keeps its spaces when
        // matching; " 12" only matches text with a space before 12.
        if(phrase.trim().isEmpty()) {
            items = allItems;
        } else {
            items = new ArrayList<>();

            phrase = phrase.toLowerCase();

            for(SocietyMemberItem item : allItems) {
                if((item.hasApartments &&
                        item.apartmentText.toLowerCase().contains(phrase)) ||
                        item.name.toLowerCase().contains(phrase)) {
                    items.add(item);
                } else if(showContacts && ((item.hasEmail &&
                        item.email.toLowerCase().contains(phrase)) ||
                        (item.hasMobile &&
                                item.mobile.contains(phrase)))) {
                    items.add(item);
                }
            }
        }

        // runOnUiThread lets this be reached from any thread, such as a load callback, while the
        // change notification still runs on the UI thread.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * One display row; the has flags decide whether each optional text view is shown and whether
     * that field takes part in search.
     */
    static class SocietyMemberItem {
        boolean hasApartments;
        boolean hasMobile, hasEmail;

        String mobile;
        String email;
        String apartmentText;
        public String name;
        public SocietyMemberDetail detail;
    }

    /**
     * Runs after each of the three loads and returns early until all have arrived, so arrival
     * order does not matter and the last load to finish builds the rows.
     */
    private void populateItems() {
        if(members == null || apartments == null || apartmentMembers == null) {
            return;
        }

        allItems = new ArrayList<>();

        // Combine the information into display items
        for (SocietyMemberDetail member : members) {
            SocietyMemberItem item = new SocietyMemberItem();

            item.name = member.userInfo.name;

            if(showContacts) {
                // Values containing "*" are left out. An empty email is stored, but hasEmail stays
                // false, so it is neither shown nor searched.
                if (member.userInfo.email != null && !member.userInfo.email.contains("*")) {
                    item.email = member.userInfo.email;
                    item.hasEmail = !item.email.isEmpty();
                }

                // Only a non-empty mobile without "*" is formatted and flagged for display.
                if (member.userInfo.mobile != null && !member.userInfo.mobile.contains("*") &&
                        !member.userInfo.mobile.isEmpty()) {
                    item.mobile = PhoneNumbers.formatMobile(member.userInfo);
                    item.hasMobile = true;
                }
            }

            item.detail = member;

            // A member with no apartment memberships gets no apartment text, and the apartment
            // line is hidden.
            List<ApartmentMemberDetail> details = apartmentMembers.get(member.userInfo.id);

            if(details != null && !details.isEmpty()) {
                item.apartmentText = DialogUtils.apartmentNames(details, apartments);
                item.hasApartments = true;
            }

            allItems.add(item);
        }

        // A blank phrase points items at allItems and refreshes the list, showing every row.
        filterItems("");
    }

    static class MemberViewHolder {
        final ImageView photo;
        final TextView nameView;
        final TextView apartmentView;
        final TextView mobileView;
        final TextView emailView;

        public MemberViewHolder(View view) {
            // The photo goes into icon, the name into text1 and the apartments into text2; mobile
            // and email use the layout's own ids.
            photo = (ImageView) view.findViewById(android.R.id.icon);
            nameView = (TextView) view.findViewById(android.R.id.text1);
            apartmentView = (TextView) view.findViewById(android.R.id.text2);
            mobileView = (TextView) view.findViewById(R.id.mobileNo);
            emailView = (TextView) view.findViewById(R.id.email);
        }
    }
}
