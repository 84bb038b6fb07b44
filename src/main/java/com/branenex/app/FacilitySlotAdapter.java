/*
 * Lists a full day of fixed-length facility time slots and marks each one bookable or not.
 * populateSlots sorts the used slots, builds the day grid and flags each generated slot that lies
 * inside a used one. getView then renders each slot's 12-hour label, formatted once and cached on
 * its SlotItem, with colours chosen by bookability.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branenex.model.FacilitySlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class FacilitySlotAdapter extends BaseItemAdapter<FacilitySlotAdapter.SlotItem> {

    private final int approvedColor;

    /**
     * Holds the row's two text views so a recycled row skips repeated findViewById calls.
     */
    static class ViewHolder {

        TextView slotTimeView;
        TextView statusView;

        ViewHolder(View view) {
            slotTimeView=view.findViewById(R.id.slotTime);
            statusView=view.findViewById(R.id.status);
        }
    }

    FacilitySlotAdapter(Activity activity) {
        super(activity);
        approvedColor= ContextCompat.getColor(activity,R.color.approvedColor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null) {
            convertView=activity.getLayoutInflater().inflate(R.layout.facility_slot_nb_item,parent,false);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder=(ViewHolder)convertView.getTag();
        }

        SlotItem si=getItem(position);
        // The label is built once and stored on the item, so later binds reuse it.
        if(si.label==null) {
            StringBuilder sb = new StringBuilder();
            String m1;
            int startHour = si.slot.startHour;
            if (startHour >= 12) {
                startHour -= 12;
                m1 = " PM";
            } else {
                m1 = " AM";
            }
            String m2;
            int endHour = si.slot.endHour;
            // Stored end minutes are inclusive, so one is added to show the exclusive end:
            // 09:00–09:29 displays as 09:00 AM - 09:30 AM, and for 23:30–23:59 the minute wraps to
            // 0 and hour 24 wraps to 0, shown as 12:00 AM.
            int min = si.slot.endMinutes + 1;
            if (min >= 60) {
                min = 0;
                endHour++;
                if (endHour >= 24) {
                    endHour = 0;
                }
            }
            if (endHour >= 12) {
                endHour -= 12;
                m2 = " PM";
            } else {
                m2 = " AM";
            }
            // Hour 0 becomes 12 after the AM/PM split, so midnight reads 12 AM and noon, reduced
            // from 12 to 0, reads 12 PM.
            if (startHour == 0) {
                startHour = 12;
            }
            if (endHour == 0) {
                endHour = 12;
            }
            sb.append(String.format(Locale.US, "%02d", startHour)).append(":")
                    .append(String.format(Locale.US, "%02d", si.slot.startMinutes)).append(m1).append(" - ")
                    .append(String.format(Locale.US, "%02d", endHour)).append(":")
                    .append(String.format(Locale.US, "%02d", min)).append(m2);
            si.label=sb.toString();
        }
        holder.slotTimeView.setText(si.label);

        if(si.slot.bookable) {
            convertView.setBackgroundColor(approvedColor);
            holder.statusView.setText("Bookable");
            holder.statusView.setTextColor(Color.WHITE);
            holder.slotTimeView.setTextColor(Color.WHITE);
        }
        else {
            convertView.setBackgroundColor(Color.GRAY);
            holder.statusView.setText("Non-Bookable");
            holder.statusView.setTextColor(Color.BLACK);
            holder.slotTimeView.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    /**
     * Orders by start hour, then start minute; end times are ignored, so two slots starting
     * together compare equal.
     */
    private static int compareSlotStart(FacilitySlot s1,FacilitySlot s2) {
        if(s1.startHour==s2.startHour) {
            if(s1.startMinutes<s2.startMinutes) {
                return -1;
            }
            else if(s1.startMinutes==s2.startMinutes) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else if(s1.startHour<s2.startHour) {
            return -1;
        }

        return 1;
    }

    /**
     * Sorts the caller's usedSlots list in place. slotDuration is in minutes and must be positive,
     * because zero throws ArithmeticException in the division; the day holds 1440/slotDuration
     * slots rounded down, so 50 gives 28 slots, the last running 22:30 to 23:19, and 23:20 onward
     * is left out.
     */
    void populateSlots(int slotDuration,List<FacilitySlot> usedSlots) {
        items=new ArrayList<>();
        Collections.sort(usedSlots,(s1, s2)->compareSlotStart(s1,s2));

        int hour=0;
        int minute=0;
        int slotNumber=0;
        int totalSlots=(60*24)/slotDuration;

        FacilitySlot currentSlot=null;
        int usedSlotIndex=0;
        if(usedSlots.size()>0) {
            currentSlot=usedSlots.get(0);
        }
        while(slotNumber<totalSlots) {
            // minute only grows by slotDuration, so carrying it into hours keeps it under 60: with
            // 45 the starts go 00:00, 00:45, 01:30.
            if(minute>=60) {
                hour+=minute/60;
                minute=minute%60;
            }

            SlotItem si=new SlotItem();
            si.slot=new FacilitySlot();
            si.slot.startHour=hour;
            si.slot.startMinutes=minute;

            // The end is inclusive, one minute before the next start: with 30, the slot starting
            // 00:00 ends at 00:29.
            int min=minute+slotDuration-1;
            si.slot.endHour=hour;
            si.slot.endMinutes=min;
            if(min>=60) {
                si.slot.endHour=hour+(min/60);
                si.slot.endMinutes=min%60;
            }
            si.slot.bookable=true;
            // Moves past every used slot that ended before this slot starts. Only one used slot is
            // checked per generated slot, so used slots that overlap can be skipped.
            while(currentSlot!=null && (currentSlot.endHour<hour || (currentSlot.endHour==hour && currentSlot.endMinutes<minute))) {
                usedSlotIndex++;
                if(usedSlotIndex>=usedSlots.size()) {
                    currentSlot=null;
                }
                else {
                    currentSlot=usedSlots.get(usedSlotIndex);
                }
            }
            // A slot is non-bookable only when it lies wholly inside the current used slot: with a
            // used slot of 10:00–10:59, the 30-minute slots at 10:00 and 10:30 are blocked, while
            // a 45-minute slot of 09:45–10:29 that only partly overlaps stays bookable.
            if(currentSlot!=null && (si.slot.startHour>currentSlot.startHour || (si.slot.startHour==currentSlot.startHour && si.slot.startMinutes>=currentSlot.startMinutes)) && (si.slot.endHour<currentSlot.endHour || (si.slot.endHour==currentSlot.endHour && si.slot.endMinutes<=currentSlot.endMinutes))) {
                si.slot.bookable=false;
            }

            items.add(si);

            slotNumber++;
            minute+=slotDuration;
        }

        // Refreshes the list after items has been replaced.
        notifyDataSetChanged();
    }

    static class SlotItem {
        String label;
        FacilitySlot slot;
    }
}
