/*
 * Declares what a screen showing one society member's details must provide: messages, progress, a
 * flat picker, refresh and its request tracker.
 */
package com.branenex.app;

import com.branenex.model.SocietyMemberDetail;

import app.api.BillDataProvider;

public interface SocietyMemberView {

    void showMessage(String message);

    SocietyMemberDetail getMemberDetail();

    void showProgress();

    void showFlatPicker();

    void refresh();

	BillDataProvider getRequestTracker();

}
