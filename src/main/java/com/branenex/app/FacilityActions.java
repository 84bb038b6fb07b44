package com.branenex.app;

import com.branenex.model.SocietyFacility;

/**
 * Actions performed for a society facility.
 */
interface FacilityActions {
    /**
     * Implemented by screens that show a facility's data and its loading, error and empty states.
     */
    void refresh();

    void showCurrentProgress();

    void dismiss();

    void reload();

    void showError();

    void showEmptyState();

    SocietyFacility getFacility();

    void setFilter(String queryString);

    void clearFilter();
}
