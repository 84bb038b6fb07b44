/*
 * Wraps a help-desk ticket as a RequestState entry: fixed code 7, the ticket's modification time
 * as timestamp, a drawable id in count, and message and label text built from the ticket's id,
 * subject, member name and optional details.
 */
package com.branenex.app;

import com.branenex.model.HelpDeskTicket;

class HelpDeskNotification extends RequestState {
    private HelpDeskTicket ticket;
    HelpDeskNotification(HelpDeskTicket ticket) {
        this.code = 7;
        this.timestamp = ticket.modifiedDate.getTime();
        this.count = R.drawable.helpdesk_notification;
        this.ticket = ticket;
        this.message = "Ticket#" + ticket.id + " " + ticket.subject;
        this.label = "By: " + this.ticket.memberName;
        if(ticket.details != null)
            this.label += "\n" + ticket.details;
    }

    HelpDeskTicket getTicket() { return ticket; }
}
