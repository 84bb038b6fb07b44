package com.branenex.model;

/**
 * Kind of item a ledger's linkId refers to.
 */
public enum LedgerLinkType {
    None,
    // value indicates reference  of the item the type references.
    BankAccount
}
