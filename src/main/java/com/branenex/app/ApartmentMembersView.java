/*
 * Contract for a screen listing an apartment's members: loading, error and retry states, member
 * rows, closing, saving, and access to the shown apartment.
 */
package com.branenex.app;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMemberDetail;

import java.util.List;

interface ApartmentMembersView extends UserCallback {
    void showError(String message);

    void showRetry();

    void showCurrentProgress();

    void showMembers(List<ApartmentMemberDetail> data);

    void refresh();

    void dismiss();

    void hideLoading();

    Apartment getApartment();

    void saveFlat();
}
