/*
 * Turns one SocietyImportData into a flat list of review rows for a ListView. The list has up to
 * three sections in a fixed order: blocks, members and apartments. Each section starts with a
 * title row that carries its count. collectMembers joins users and apartment memberships to
 * society members by user id. bindMember then turns each membership's apartment id into a short
 * name through an id-keyed map built in showImportData. getView chooses one of three layouts from
 * the row type and recycles views through a holder kept in the view tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMember;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyImportData;
import com.branenex.model.SocietyImportDataFlat;
import com.branenex.model.SocietyMember;
import com.branenex.model.User;

import java.util.ArrayList;
import java.util.List;

class ImportReviewAdapter extends BaseItemAdapter<ImportReviewAdapter.ReviewItem> {

    /**
     * View types must run from 0 to getViewTypeCount() - 1. These are 0, 1 and 2, against a count
     * of 3.
     */
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_MEMBER = 1;

    /**
     * Row kinds stored in ReviewItem.type. They are separate from the view types: building and
     * apartment rows both use the generic two-line layout.
     */
    private static final int ITEM_TITLE = 1;
    private static final int ITEM_APARTMENT = 3;
    private static final int ITEM_BUILDING = 2;
    private static final int ITEM_MEMBER = 4;


    /**
     * Caches the four text views of the member layout. bindViews runs once, right after inflation,
     * and the holder is reused for every recycle after that.
     */
    private static class MemberViewHolder implements ReviewViewHolder {
        @Override
        public void bindViews(View view) {
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
            mobileNo = (TextView) view.findViewById(R.id.mobileNo);
            email = (TextView) view.findViewById(R.id.email);
        }

        TextView title, detail, mobileNo, email;
    }

    private static class TitleViewHolder implements ReviewViewHolder {
        @Override
        public void bindViews(View view) {
            title = (TextView) view.findViewById(R.id.title);
        }

        TextView title;
    }

    /**
     * One society member joined with its user record and all of its apartment memberships. After
     * collectMembers the membership list is never null, but it may be empty.
     */
    private static class MemberRow {
        User user;
        SocietyMember member;
        List<ApartmentMember> apartmentMembers;
    }

    private static class ItemViewHolder implements ReviewViewHolder {
        @Override
        public void bindViews(View view) {
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
        }

        TextView title, detail;
    }

    /**
     * A common type lets getView create, tag and bind any of the three holders through one code
     * path.
     */
    private interface ReviewViewHolder {
        void bindViews(View view);
    }

    ImportReviewAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Appends to both output lists and does not clear them. Users are indexed by id, so if an id
     * repeats, the later user wins. Each membership is grouped under its userId and also wrapped
     * in an ApartmentMemberDetail. For example, user 5 in apartments 10 and 11 gives userAM[5] =
     * [am10, am11] and two detail entries. A detail's userInfo is null when no user has that id.
     */
    private void collectMembers(SocietyImportData data, List<MemberRow> selfMemberInfo,
                                List<ApartmentMemberDetail> hisApartments) {
        LongSparseArray<User> userMap = new LongSparseArray<>();
        for (User user : data.users) {
            userMap.put(user.id, user);
        }
        List<ApartmentMember> allApartmentMembers = data.apartmentMembers;
        LongSparseArray<List<ApartmentMember>> userAM = new LongSparseArray<>();
        for (ApartmentMember am : allApartmentMembers) {
            List<ApartmentMember> l = userAM.get(am.userId);
            if (l == null) {
                l = new ArrayList<>();
                userAM.put(am.userId, l);
            }
            l.add(am);
            ApartmentMemberDetail detail = new ApartmentMemberDetail();
            detail.memberInfo = am;
            detail.userInfo = userMap.get(am.userId);
            hisApartments.add(detail);
        }

        // One row per society member, in the order of data.societyMembers. A member with no
        // memberships gets an empty list, so bindMember can test isEmpty without a null check.
        for (SocietyMember sm : data.societyMembers) {
            MemberRow row = new MemberRow();
            row.user = userMap.get(sm.userId);
            row.member = sm;
            row.apartmentMembers = userAM.get(sm.userId);
            if (row.apartmentMembers == null) {
                row.apartmentMembers = new ArrayList<>();
            }
            selfMemberInfo.add(row);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ReviewItem item = getItem(position);
        switch (item.type) {
            case ITEM_TITLE: return VIEW_TYPE_TITLE;
            case ITEM_MEMBER: return VIEW_TYPE_MEMBER;
            default: return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, which is 0, 1 and
        // 2.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReviewViewHolder viewHolder;
        ReviewItem item = getItem(position);
        // Inflates only when nothing is recycled, picking the layout and holder from the row kind.
        // The default layout, set just above, covers buildings and apartments.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int id = R.layout.review_socity_import_list_item;
            switch (item.type) {
                case ITEM_TITLE:
                    id = R.layout.review_socity_import_title_list_item;
                    viewHolder = new TitleViewHolder();
                    break;

                case ITEM_MEMBER:
                    id = R.layout.review_socity_import_member_list_item;
                    viewHolder = new MemberViewHolder();
                    break;

                default:
                    viewHolder = new ItemViewHolder();
                    break;
            }
            convertView = inflater.inflate(id, parent, false);
            viewHolder.bindViews(convertView);
            convertView.setTag(viewHolder);
        } else {
            // ListView recycles a view only into a row of the same view type, so the tag holds the
            // holder kind that the cast in the next switch expects.
            viewHolder = (ReviewViewHolder) convertView.getTag();
        }

        // Member rows also read the phone number and email from the user in the row's MemberRow
        // payload. The other kinds show only text and subtitle.
        switch (item.type) {
            case ITEM_TITLE:
                TitleViewHolder title = (TitleViewHolder) viewHolder;
                title.title.setText(item.text);
                break;

            case ITEM_MEMBER:
                MemberViewHolder member = (MemberViewHolder) viewHolder;
                member.title.setText(item.text);
                member.detail.setText(item.subtitle);
                MemberRow row = item.getMemberRow();
                member.mobileNo.setText(PhoneNumbers.formatMobile(row.user));
                member.email.setText(row.user.email);
                break;

            default:
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                itemViewHolder.title.setText(item.text);
                itemViewHolder.detail.setText(item.subtitle);
                break;
        }
        return convertView;
    }

    /**
     * Builds the whole list afresh. A section is left out entirely when it is empty. For example,
     * 2 buildings, no members and 3 apartments give "Blocks, total: 2", two building rows,
     * "Apartments, total: 3" and three apartment rows, 7 items in all.
     */
    void showImportData(SocietyImportData importData) {
        List<ReviewItem> items = new ArrayList<>();
        if (!importData.buildings.isEmpty()) {
            ReviewItem header = new ReviewItem();
            header.bindTitle("Blocks, total: " + importData.buildings.size());
            items.add(header);
            for (SocietyBuilding b : importData.buildings) {
                ReviewItem buildingItem = new ReviewItem();
                buildingItem.bindBuilding(b);
                items.add(buildingItem);
            }
        }

        List<MemberRow> selfMemberInfo = new ArrayList<>();
        List<ApartmentMemberDetail> hisApartments = new ArrayList<>();
        collectMembers(importData, selfMemberInfo, hisApartments);

        // Indexes apartments by flat id, so bindMember can turn each membership's apartmentId into
        // a short name.
        LongSparseArray<Apartment> apartmentById = new LongSparseArray<>();
        for (SocietyImportDataFlat i : importData.apartments) {
            apartmentById.put(i.flat.id, i.flat);
        }
        LongSparseArray<SocietyBuilding> blocks = new LongSparseArray<>();
        for (SocietyBuilding b : importData.buildings) {
            blocks.put(b.id, b);
        }
        if (!selfMemberInfo.isEmpty()) {
            ReviewItem header = new ReviewItem();
            header.bindTitle("Members, total: " + selfMemberInfo.size());
            items.add(header);
            for (MemberRow row : selfMemberInfo) {
                ReviewItem memberItem = new ReviewItem();
                memberItem.bindMember(row, apartmentById);
                items.add(memberItem);
            }
        }

        if (!importData.apartments.isEmpty()) {
            ReviewItem header = new ReviewItem();
            header.bindTitle("Apartments, total: " + importData.apartments.size());
            items.add(header);
            for (SocietyImportDataFlat f : importData.apartments) {
                ReviewItem apartmentITem = new ReviewItem();
                apartmentITem.bindApartment(f);
                items.add(apartmentITem);
            }
        }
        // Replaces the item list as a whole, then notifies the ListView so it rebinds every row.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * An inner, non-static class, so bindMember can reach the adapter's activity for the
     * member-type label. payload keeps the object the row was bound from.
     */
    class ReviewItem {
        private Object payload;
        int type;
        String text;
        String subtitle;

        /**
         * Only valid for rows bound through bindMember; any other payload makes this cast throw.
         */
        MemberRow getMemberRow() {
            return (MemberRow) payload;
        }

        /**
         * The text is the user name followed by the member-type label in brackets. The subtitle
         * joins apartment short names with ", " after "Member of: ". For example, memberships in
         * A-101 and A-102 give "Member of: A-101, A-102". With no memberships the subtitle is a
         * fixed placeholder instead.
         */
        void bindMember(MemberRow memberRow, LongSparseArray<Apartment> apartments) {
            type = ITEM_MEMBER;
            payload = memberRow;
            text = memberRow.user.name + " (" +
                    DialogUtils.societyMemberTypeLabel(activity, memberRow.member.memberType) + ")";
            if (!memberRow.apartmentMembers.isEmpty()) {
                subtitle = "Member of: ";
                boolean first = true;
                for (ApartmentMember am : memberRow.apartmentMembers) {
                    Apartment apartment = apartments.get(am.apartmentId);
                    // The first flag puts a separator before every name except the first, so there
                    // is no trailing comma.
                    if (first) {
                        first = false;
                    } else {
                        subtitle = subtitle + ", ";
                    }
                    subtitle = subtitle + apartment.shortName;
                }
            } else {
                subtitle = "<Not member of any apartment>";
            }
        }

        public void bindBuilding(SocietyBuilding building) {
            type = ITEM_BUILDING;
            payload = building;
            text = DialogUtils.buildingLabel(building);
        }

        void bindApartment(SocietyImportDataFlat aimFlatData) {
            type = ITEM_APARTMENT;
            payload = aimFlatData;
            text = aimFlatData.flat.shortName;
        }

        /**
         * The payload is set to the title string itself, so every row has a non-null payload.
         */
        public void bindTitle(String title) {
            type = ITEM_TITLE;
            text = title;
            payload = title;
        }
    }
}
