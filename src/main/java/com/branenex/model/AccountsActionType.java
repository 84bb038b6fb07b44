/*
 * The two values, Open and Close, that AccountsAction.type can hold.
 */
package com.branenex.model;

public enum AccountsActionType {
    Open,
    Close,
}
