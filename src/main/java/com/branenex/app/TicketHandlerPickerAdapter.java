/*
 * Lists the ticket handlers for a society and category so one can be picked, marks the currently
 * chosen handler, and narrows the list by typed text. The constructor sends the handler request;
 * on success it wraps each handler in a HandlerItem with precomputed flags and icon, keeps them in
 * handlers, and calls filter with empty text to publish the full list. filter rebuilds items from
 * handlers and notifies on the UI thread. getView binds rows and loads photos for type 0 and type
 * 2 handlers.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.TicketHandler;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.RequestTracker;
import app.api.TicketService;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

class TicketHandlerPickerAdapter extends BaseItemAdapter<TicketHandlerPickerAdapter.HandlerItem> {
    /**
     * Also forms the xid parameter of staff photo URLs.
     */
    private final long societyId;
    /**
     * Together with selectedHandlerType this identifies the chosen handler, so a match needs both
     * the id and the type.
     */
    private final long selectedHandlerId;
    private final int selectedHandlerType;
    /**
     * Full unfiltered list; null until the request succeeds.
     */
    private List<HandlerItem> handlers;

    static class ViewHolder {
        final ImageView photoView;
        final ImageView typeIconView;
        final TextView nameView;
        final TextView typeView;
        final TextView mobileView;
        final TextView emailView;

        public ViewHolder(View v) {
            photoView = (ImageView) v.findViewById(R.id.image);
            typeIconView = (ImageView) v.findViewById(android.R.id.icon1);
            nameView = (TextView) v.findViewById(R.id.memberName);
            typeView = (TextView) v.findViewById(R.id.memberType);
            mobileView = (TextView) v.findViewById(R.id.mobileNo);
            emailView = (TextView) v.findViewById(R.id.email);
        }
    }

    /**
     * Built once per handler when the list arrives, so getView and filter reuse these values
     * instead of repeating null and empty checks.
     */
    static class HandlerItem {
        TicketHandler handler;
        boolean selected;
        /**
         * Default image for the handler's type, also used as the placeholder while a photo loads.
         */
        int iconResId;
        String mobile;
        boolean hasMobile;
        boolean hasEmail;
    }

    /**
     * tracker supplies the Retrofit instance for the request; categoryId is used only to select
     * which handlers are fetched.
     */
    TicketHandlerPickerAdapter(RequestTracker tracker, Activity activity, long societyId,
            long selectedHandlerId, int selectedHandlerType, long categoryId) {
        super(activity);
        this.societyId = societyId;
        this.selectedHandlerId = selectedHandlerId;
        this.selectedHandlerType = selectedHandlerType;

        // get list of handlers
        Call<List<TicketHandler>> call = tracker.retrofit.create(TicketService.class)
                .getTicketHandlers(societyId, categoryId);
        // Only success is handled here; until onSuccess runs, handlers stays null and filter does
        // nothing.
        new ApiCallback<List<TicketHandler>>(call, tracker, null) {
            @Override
            public void onSuccess(List<TicketHandler> result) {
                handlers = new ArrayList<>();
                for (TicketHandler h : result) {
                    HandlerItem obj = new HandlerItem();
                    obj.handler = h;
                    obj.mobile = h.mobile;
                    // A null or empty mobile or email counts as absent, so the row hides that
                    // field and filter skips it.
                    obj.hasMobile = (h.mobile != null && !h.mobile.isEmpty());
                    obj.hasEmail = (h.email != null && !h.email.isEmpty());
                    // For example, with selected type 2 and id 15, a handler of type 2 with id 15
                    // is marked, but one of type 0 with id 15 is not.
                    obj.selected = (selectedHandlerType == h.handlerType && selectedHandlerId == h.handlerId);

                    // Type 1 gets the vendor icon, type 2 the staff icon, and every other type,
                    // including 0, the management member icon.
                    switch (h.handlerType) {
                        case 1:
                            obj.iconResId = R.drawable.vendor;
                            break;
                        case 2:
                            obj.iconResId = R.drawable.staff;
                            break;
                        default:
                            obj.iconResId = R.drawable.management_member;
                            break;
                    }
                    handlers.add(obj);
                }

                // apply current filter
                filter("");
            }
        };
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HandlerItem obj = getItem(i);

        ViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.ticket_handler_picker_list_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.nameView.setText(obj.handler.name);
        // INVISIBLE hides the mark but keeps its layout space, whereas the mobile and email views
        // below use GONE and give their space up.
        if (obj.selected) {
            holder.typeIconView.setVisibility(View.VISIBLE);
        } else {
            holder.typeIconView.setVisibility(View.INVISIBLE);
        }
        holder.typeView.setText(obj.handler.description);

        if (obj.hasMobile) {
            holder.mobileView.setVisibility(View.VISIBLE);
            holder.mobileView.setText(obj.mobile);
        } else {
            holder.mobileView.setVisibility(View.GONE);
        }

        if (obj.hasEmail) {
            holder.emailView.setVisibility(View.VISIBLE);
            holder.emailView.setText(obj.handler.email);
        } else {
            holder.emailView.setVisibility(View.GONE);
        }

        // set photo (or default logo)
        RequestManagers.forActivity(activity).clear(holder.photoView);
        // Set straight after clearing, so handlers without a photo, and photo-bearing type 1
        // handlers, still show their type icon.
        holder.photoView.setImageResource(obj.iconResId);
        // Photos are fetched only for type 0, from the users endpoint, and type 2, from the staff
        // endpoint; modifiedOn is passed as the request signature.
        if (obj.handler.hasPhoto) {
            switch (obj.handler.handlerType) {
                case 0: {
                    String url = ApiSession.getInstance().getBaseUrl()
                            + "/rest/users/" + obj.handler.handlerId + "/photo/thumbnail";
                    RequestManagers.forActivity(activity)
                            .load(url)
                            .placeholder(obj.iconResId)
                            .centerCrop()
                            .signature(new LongCacheKey(obj.handler.modifiedOn))
                            .into(holder.photoView);
                    break;
                }

                case 2: {
                    String url = ApiSession.getInstance().getBaseUrl() + "/rest/staff/"
                            + obj.handler.handlerId + "/image/thumbnail?xid=" + societyId;
                    RequestManagers.forActivity(activity)
                            .load(url)
                            .placeholder(obj.iconResId)
                            .centerCrop()
                            .signature(new LongCacheKey(obj.handler.modifiedOn))
                            .into(holder.photoView);
                    break;
                }
            }
        }

        return view;
    }

    /**
     * Filters the list of handlers based on the entered filter text.
     * May update UI
     * @param s filter text
     */
    public void filter(String s) {
        // Calls made before the handler list arrives are ignored, because there is nothing to
        // filter yet.
        if (handlers == null) {
            return;
        }

        // Whitespace-only text shows the whole list. Other text is lowercased but not trimmed, so
        // " ab" matches only where a space comes before "ab".
        if (s.trim().isEmpty()) {
            // no filter applied
            items = handlers;
        } else {
            // A handler matches when the text is a substring of its email, mobile, name or
            // description; email and description are tested only when present. Mobile is compared
            // without lowercasing, so "98" matches any handler whose number contains 98.
            items = new ArrayList<>();
            s = s.toLowerCase();
            for (HandlerItem obj : handlers) {
                if ((obj.hasEmail && obj.handler.email.toLowerCase().contains(s))
                        || (obj.hasMobile && obj.mobile.contains(s))
                        || (obj.handler.name.toLowerCase().contains(s))
                        || (obj.handler.description != null
                                && obj.handler.description.toLowerCase().contains(s))) {
                    items.add(obj);
                }
            }
        }

        // runOnUiThread lets filter be called from any thread, including the one that delivers the
        // request result.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }
}
