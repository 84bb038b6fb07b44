package com.branenex.app;

import com.branenex.model.SocietyFacility;

/**
 * Actions performed for a society facility.
 */
interface FacilityActions {
    /**
     * Implemented by the screen that hosts the facility fragments; they save, delete and switch
     * fragments through it.
     */
    void persistFacility();

    void showCurrentProgress();

    void dismiss();

    void closeFragment();

    void confirmDelete();

    void showDetailsFragment();

    SocietyFacility getFacility();

    void setFilter(String queryString);

    void showSlotsFragment();
}
