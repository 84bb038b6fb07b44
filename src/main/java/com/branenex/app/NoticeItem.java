/*
 * Wraps a SocietyNotice as a RequestState entry with code 10, taking its timestamp from the
 * modified date and its text from subject and message.
 */
package com.branenex.app;

import com.branenex.model.SocietyNotice;

class NoticeItem extends RequestState {
    SocietyNotice notice;
    NoticeItem(SocietyNotice n) {
        code = 10;
        this.notice = n;
        count = R.drawable.action_notice;
        enabled = true;
        timestamp = n.modifiedDate.getTime();
        message = "Notice: " + notice.subject;
        label = notice.message;
    }
}
