package com.branenex.app;

/**
 * Callbacks for showing progress and fetching a value during a member action.
 */
interface MemberActionListener {
    void showProgress(String msg);
    void hideProgress();
    Object fetchValue(String msg);
}
