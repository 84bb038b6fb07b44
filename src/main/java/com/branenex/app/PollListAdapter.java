/*
 * Lists society polls. Each poll is wrapped in a PollItem that works out its top-choice text and
 * end-date text once, when it is created. getTopChoiceText decides whether results are shown,
 * based on the creator, showResult, resultMgmt and the resultsHidden flag. setPolls therefore sets
 * that flag before building the items. getView then only binds the precomputed values to a cached
 * holder and shows or hides each view.
 */
package com.branenex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.PollOption;
import com.branenex.model.SocietyPoll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Poll list adapter
 */
class PollListAdapter extends BaseItemAdapter<PollListAdapter.PollItem> {
    /**
     * An inner class, not a static one, because its constructor calls the adapter's
     * getTopChoiceText, which reads userId and resultsHidden.
     */
    public class PollItem {
        CharSequence endDateText;
        SocietyPoll poll;
        String topChoiceText;

        PollItem(SocietyPoll p, Context context) {
            poll = p;
            topChoiceText = getTopChoiceText(p);
            // With no end time, endDateText stays null and getView hides the end-time view.
            if (p.endTime != null) {
                // Gives a relative time at minute resolution, which switches to the date and time
                // once the end is more than a day away. It is then wrapped in the "ended" or
                // "ends" string, depending on closed.
                CharSequence endTime = DateUtils.getRelativeDateTimeString(context, p.endTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                if (p.closed) {
                    endDateText = context.getString(R.string.poll_ended_date, endTime);
                } else {
                    endDateText = context.getString(R.string.poll_end_date, endTime);
                }
            }
        }
    }

    private final long userId;
    private boolean resultsHidden;

    PollListAdapter(Activity activity, long userId) {
        super(activity);
        this.userId = userId;
    }

    /**
     * Returns null to hide the line, a notice, or the ranking. The creator always gets the
     * ranking. For others, the gate applies only when showResult is non-zero and either resultMgmt
     * is false or resultsHidden is false. In that case, showResult 2 returns null, showResult 1 on
     * an open poll returns the notice, and showResult 1 on a closed poll falls through to the
     * ranking. When the gate does not apply, the ranking is computed as well.
     */
    private String getTopChoiceText(SocietyPoll poll) {
        if (poll.createdBy == userId) {
            ; // Creator can see results any time
        } else if (poll.showResult != 0 && (!poll.resultMgmt || !resultsHidden)) {
            if (poll.showResult != 1) {
                return null;
            } else if (!poll.closed) {  // Voters can see result after poll is closed
                return activity.getString(R.string.result_after_poll_end);
            }
        }

        // Sorting a copy leaves poll.options in its original order. get(0) below needs at least
        // one option.
        final List<PollOption> options = new ArrayList<>(poll.options);
        // Sort in decreasing order of vote share
        Collections.sort(options, new Comparator<PollOption>() {
            @Override
            public int compare(PollOption o1, PollOption o2) {
                return Float.compare(o2.voteShare, o1.voteShare);
            }
        });
        String topChoice;
        // The list is sorted in descending order, so a zero top share means no option has a vote.
        if (options.get(0).voteShare == 0) {
            topChoice = activity.getString(R.string.no_vote_casted);
        } else {
            topChoice = activity.getString(R.string.top_choice_prefix) + String.format(Locale.US, " %s %.1f%%", options.get(0).optionText, options.get(0).voteShare);
            // Appends options that tie with the leader and stops at the first lower share. For
            // example, shares 40, 40 and 20 give "prefix A 40.0%; B 40.0%".
            for (int i = 1; i < options.size(); i++) {
                if (Float.compare(options.get(0).voteShare, options.get(i).voteShare) == 0) {
                    topChoice += String.format(Locale.US, "; %s %.1f%%", options.get(i).optionText, options.get(i).voteShare);
                } else {
                    break;
                }
            }
        }

        return topChoice;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PollListAdapter.PollItem pollItem = (PollListAdapter.PollItem) getItem(position);

        PollListAdapter.PollViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.poll_item, parent, false);
            holder = new PollListAdapter.PollViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PollListAdapter.PollViewHolder) convertView.getTag();
        }

        holder.titleView.setText(pollItem.poll.title);
        if (pollItem.topChoiceText == null) {
            holder.topChoiceView.setVisibility(View.GONE);
        } else {
            holder.topChoiceView.setVisibility(View.VISIBLE);
            holder.topChoiceView.setText(pollItem.topChoiceText);
        }

        if (pollItem.poll.description == null || pollItem.poll.description.isEmpty()) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(pollItem.poll.description);
        }

        if (pollItem.poll.closed) {
            holder.statusMarker.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.statusMarker.setBackgroundColor(Color.GREEN);
        }

        // INVISIBLE rather than GONE keeps the voted icon's space when the user has not voted,
        // while the "not voted" text appears in past or present tense depending on closed.
        if (pollItem.poll.userResponse != null) {
            holder.votedIcon.setVisibility(View.VISIBLE);
            holder.userVoteView.setVisibility(View.GONE);
        } else {
            holder.votedIcon.setVisibility(View.INVISIBLE);
            holder.userVoteView.setVisibility(View.VISIBLE);
            if (pollItem.poll.closed) {
                holder.userVoteView.setText(R.string.me_not_voted_past);
            } else {
                holder.userVoteView.setText(R.string.me_not_voted);
            }
        }

        if (pollItem.poll.mgmtPoll) {
            holder.managementIcon.setVisibility(View.VISIBLE);
        } else {
            holder.managementIcon.setVisibility(View.GONE);
        }

        if (pollItem.endDateText == null) {
            holder.endTimeView.setVisibility(View.GONE);
        } else {
            holder.endTimeView.setVisibility(View.VISIBLE);
            holder.endTimeView.setText(pollItem.endDateText);
        }

        return convertView;
    }

    /**
     * Appends to itemList without resetting resultsHidden, so the new polls use the flag from the
     * last setPolls call. refreshList(false) then updates the list.
     */
    void addPolls(List<SocietyPoll> polls) {
        for (SocietyPoll p : polls) {
            itemList.add(new PollItem(p, activity));
        }

        refreshList(false);
    }

    void setPolls(List<SocietyPoll> polls, boolean showResultOnList) {
        // Must be set before the loop, because each PollItem constructor reads it through
        // getTopChoiceText.
        resultsHidden = !showResultOnList;
        items = new ArrayList<>();
        for (SocietyPoll p : polls) {
            items.add(new PollItem(p, activity));
        }
        notifyDataSetChanged();
    }

    /**
     * The title and both icons use platform ids, and the other views use app ids from the
     * poll_item layout.
     */
    private static class PollViewHolder {
        final TextView titleView;
        final TextView topChoiceView;
        final TextView descriptionView;
        final View votedIcon, managementIcon;
        final View statusMarker;
        final TextView userVoteView;
        final TextView endTimeView;

        PollViewHolder(View view) {
            titleView = (TextView) view.findViewById(android.R.id.title);
            votedIcon = view.findViewById(android.R.id.icon);
            managementIcon = view.findViewById(android.R.id.icon1);
            topChoiceView = (TextView) view.findViewById(R.id.poll_top_choice);
            descriptionView = (TextView) view.findViewById(R.id.description);
            statusMarker = view.findViewById(R.id.statusMarker);
            userVoteView = (TextView) view.findViewById(R.id.user_vote);
            endTimeView = (TextView) view.findViewById(R.id.pollEnd);
        }
    }
}
