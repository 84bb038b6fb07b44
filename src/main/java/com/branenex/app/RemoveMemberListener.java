/*
 * Turns a confirmed "remove member" dialog into a delete request. The listener builds the member's
 * REST path from the activity's society id and the membership's group and id, then passes itself
 * to a RemoveMemberRequest.
 */
package com.branenex.app;

import com.branenex.model.SocietyGroupMembership;

class RemoveMemberListener implements DialogUtils.MessageListener {
    final SocietyGroupDetailsActivity activity;
    final SocietyGroupMembership membership;
    /**
     * Index into activity.members; RemoveMemberRequest removes this entry on success.
     */
    final int position;

    RemoveMemberListener(SocietyGroupDetailsActivity activity, SocietyGroupMembership membership, int position){
        this.activity = activity;
        this.membership = membership;
        this.position = position;
    }

    @Override
    public void onAcknowledged() {
        String requestUrl = "rest/societies/" + activity.societyId + "/groups/" + membership.groupId
                + "/members/" + membership.id;
        new RemoveMemberRequest(this, requestUrl, activity.initState(), activity);
    }
}
