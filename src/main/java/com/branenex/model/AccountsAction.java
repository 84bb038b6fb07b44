/*
 * Plain data holder pairing a year with an open or close action type.
 */
package com.branenex.model;

public class AccountsAction {
    public int year;
    public AccountsActionType type;
}
