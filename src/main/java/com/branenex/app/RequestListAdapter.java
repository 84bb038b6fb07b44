/*
 * Displays RequestState entries, newest first, and removes single entries as they are handled.
 * Each entry's code field identifies its subclass, and every remove method checks that code before
 * casting and comparing the id it is given. Removals edit the shown list directly and redraw
 * through refreshList(false), so they do not reload from the source list; setSortedItems replaces
 * that source, which shows up on the next full notifyDataSetChanged. Timestamps ahead of the
 * device clock are clamped to now both when adding and when setting items.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.RequestMessageType;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class RequestListAdapter extends BaseItemAdapter<RequestState> {
    RequestListAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Inserts only into the shown list and redraws without reload, so a later full refresh drops
     * the entry unless the source list also holds it. Clamping the timestamp to now keeps the
     * relative time text from reading as a future time.
     */
    public void addItemAtTop(RequestState item) {
        itemList.add(0, item);
        long now = new Date().getTime();
        if(item.timestamp > now)
        {
            item.timestamp = now;
        }

        refreshList(false);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        RequestState requestState = getItem(i);
        ViewHolder viewHolder;

        // Inflates only when no recycled row is given and stores the holder in the tag, so later
        // calls reuse the looked-up views.
        if(view == null)
        {
            view = activity.getLayoutInflater().inflate(R.layout.society_request_list_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.title.setText(requestState.message);
        // Enabled entries have their label parsed as HTML; disabled ones show the label text as
        // is.
        if(requestState.enabled) {
            viewHolder.subTitle.setText(DialogUtils.fromHtml(requestState.label));

        } else {
            viewHolder.subTitle.setText(requestState.label);
        }

        // Relative text such as "5 minutes ago", measured against the current time with a
        // resolution of one second.
        CharSequence ago = DateUtils.getRelativeTimeSpanString(requestState.timestamp, new Date().getTime(), DateUtils.SECOND_IN_MILLIS);
        viewHolder.eventTime.setText(ago);

        // A positive count is passed to the icon as the image resource; zero or below falls back
        // to the helpdesk notification drawable.
        if (requestState.count > 0)
            viewHolder.icon.setImageResource(requestState.count);
        else
            viewHolder.icon.setImageResource(R.drawable.helpdesk_notification);

        return view;
    }

    private static class ViewHolder {
        final TextView title;
        final TextView eventTime;
        final TextView subTitle;
        final ImageView icon;

        ViewHolder(View view) {
            title = view.findViewById(R.id.title);
            eventTime = view.findViewById(R.id.eventTime);
            subTitle = view.findViewById(R.id.subTitle);
            icon = view.findViewById(R.id.icon);
        }
    }

    void removeBankAccountRequest()
    {
        removeRequestOfType(RequestMessageType.BankAccount);
    }

    /**
     * Only entries with code 2 are cast to DocumentVerificationItem; the first one with a matching
     * request id is removed, and nothing happens when none matches.
     */
    void removeMembershipRequest(long requestId) {
        int pos = -1;
        int i=0;
        for(RequestState requestState : itemList)
        {
            if(requestState.code == 2) {
                DocumentVerificationItem item = (DocumentVerificationItem) requestState;
                if (item.getRequest().id == requestId) {
                    pos = i;
                    break;
                }
            }

            i++;
        }

        if(pos >= 0)
        {
            itemList.remove(pos);
            refreshList(false);
        }
    }

    void removeVerifyEmailRequest()
    {
        removeRequestOfType(RequestMessageType.VerifyEmail);
    }

    /**
     * Same search over code 7 entries, matched by ticket id.
     */
    void removeJoinRequest(long ticketId) {
        int pos = -1;
        int i=0;
        for(RequestState requestState : itemList)
        {
            if(requestState.code == 7)
            {
                HelpDeskNotification item = (HelpDeskNotification)requestState;
                if(item.getTicket().id == ticketId)
                {
                    pos = i;
                    break;
                }
            }
            i++;
        }

        if(pos >= 0)
        {
            itemList.remove(pos);
            refreshList(false);
        }
    }

    /**
     * Same search over code 1 entries, matched by request id.
     */
    void removeLeaveRequest(long requestId) {
        int pos = -1;
        int i=0;
        for(RequestState requestState : itemList) {
            if (requestState.code == 1) {
                SocietyMemberRequestItem request = (SocietyMemberRequestItem) requestState;
                if (request.getRequest().id == requestId) {
                    pos = i;
                    break;
                }
            }
            i++;
        }

        if(pos >= 0)
        {
            itemList.remove(pos);
            refreshList(false);
        }
    }

    /**
     * Posted to the UI thread, so the removal happens after this method returns. It scans code 11
     * entries for the given message type and removes the first match; breaking right after the
     * remove keeps the index loop from reading shifted positions.
     */
    void removeRequestOfType(final RequestMessageType type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i < itemList.size(); i++) {
                    if(itemList.get(i).code == 11) {
                        if (((RequestMessageItem)itemList.get(i)).getRequest().type ==
                                type) {
                            itemList.remove(i);
                            refreshList(false);
                            break;
                        }
                    }
                }
            }
        });
    }

    void removeVerifyMobileRequest()
    {
        removeRequestOfType(RequestMessageType.VerifyMobile);
    }

    /**
     * A non-zero groupId removes the first code 10 notice with that id and returns. Zero removes
     * every code 10 entry through the iterator, so removing during the walk does not throw
     * ConcurrentModificationException, and it redraws only if something was removed.
     */
    void removeGroupRequests(long groupId) {
        if(groupId != 0) {
            int pos=-1;
            int i=0;
            for (RequestState requestState : itemList) {
                if (requestState.code == 10) {
                    NoticeItem noticeItem = (NoticeItem) requestState;
                    if (noticeItem.notice.id == groupId) {
                        pos = i;
                        break;
                    }
                }

                i++;
            }

            if(pos >=0) {
                itemList.remove(pos);
                refreshList(false);
            }

            return;
        }

        // remove all
        boolean isRemoved=false;
        for (Iterator<RequestState> iterator = itemList.iterator(); iterator.hasNext(); ) {
            RequestState requestState = iterator.next();
            if (requestState.code == 10) {
                iterator.remove();
                isRemoved = true;
            }
        }

        if(isRemoved) {
            refreshList(false);
        }
    }

    /**
     * Matches code 12 entries by the group id inside their payment detail.
     */
    void removeGroupRequest(long groupId) {
        int pos = -1;
        int i=0;
        for(RequestState requestState : itemList)
        {
            if(requestState.code == 12) {
                PaymentRequestNotice request = (PaymentRequestNotice)requestState;
                if(request.getPaymentDetail().group.id == groupId)
                {
                    pos = i;
                    break;
                }
            }
            i++;
        }

        if(pos >=0)
        {
            itemList.remove(pos);
            refreshList(false);
        }
    }

    /**
     * Matches code 3 entries by bill id.
     */
    void removeInviteRequest(long billId) {
        int pos=-1;
        int i=0;
        for(RequestState requestState : itemList) {
            if (requestState.code == 3) {
                SocietyBillItem2 billItem = (SocietyBillItem2) requestState;
                if (billItem.getBill().id == billId) {
                    pos = i;
                    break;
                }
            }
            i++;
        }

        if(pos >=0) {
            itemList.remove(pos);
            refreshList(false);
        }
    }

    /**
     * Matches code 8 entries by request id.
     */
    void removeTransferRequest(long requestId) {
        int pos=-1;
        int i=0;
        for(RequestState requestState : itemList) {
            if (requestState.code == 8) {
                MemberRequestInfo requestInfo = (MemberRequestInfo) requestState;
                if (requestInfo.getRequest().id == requestId) {
                    pos = i;
                    break;
                }
            }

            i++;
        }

        if(pos >=0) {
            itemList.remove(pos);
            refreshList(false);
        }
    }

    /**
     * Matches code 9 entries by poll id; removing then breaking keeps the index loop valid.
     */
    void removeRequestById(long voteId) {
        for(int i=0; i < itemList.size(); i++) {
            if(itemList.get(i).code == 9) {
                if (((PollNotification)itemList.get(i)).getPoll().id == voteId) {
                    itemList.remove(i);
                    refreshList(false);
                    break;
                }
            }
        }
    }


    /**
     * Stores the given list itself as the source, so the clamping and sorting below change the
     * caller's list and its entries in place. The shown rows only follow after the next full
     * notifyDataSetChanged.
     */
    void setSortedItems(List<RequestState> items) {
        this.items = items;
        long now = new Date().getTime();

        for(RequestState requestState : items)
        {
            if(requestState.timestamp > now)
                requestState.timestamp = now;
        }

        // newest first
        Collections.sort(this.items, new Comparator<RequestState>() {
            // The larger timestamp sorts first. Comparing instead of subtracting avoids
            // overflowing int on the long difference, and Collections.sort is stable, so equal
            // timestamps keep their input order.
            public int compare(RequestState one, RequestState other) {
                long c1 = one.timestamp;
                long c2 = other.timestamp;
                if (c1 > c2) return -1;
                if (c1 < c2) return 1;
                return 0;
            }
        });
    }
}
