/*
 * Maps ledger group names to numeric ids held in static fields.
 */
package com.branenex.model;

public class WellKnownLedgerGroupIds {
	/**
	 * These fields are static but not final, so any code can reassign them at runtime and every
	 * later reader sees the new value. Because they are not compile-time constants, they also
	 * cannot serve as switch case labels.
	 */
	public static long FundsUtilization = 27;
	public static long CurrentLiabilities = 9;
	public static long CurrentAssets = 3;
	public static long IndirectExpenses = 14;
	public static long IncomeRevenue = 16;
	public static long AccountsPayable = 11;
	public static long AccountsReceivables = 5;
	public static long Advances = 13;
	public static long BankAccounts = 4;
	public static long CashInHand = 17;
	public static long Deposits = 25;
	public static long DirectExpenses = 15;
	public static long DutiesAndTaxes = 19;
	public static long FixedAssets = 1;
	public static long Investments = 2;
	public static long Provisions = 12;
	public static long ReservesAndSurplus = 8;
	public static long LoansLiability = 7;
	public static long ShareCapital = 24;
	public static long SuspenseAccount = 18;
	/**
	 * The two hidden groups use negative ids, below the positive range of every other entry here.
	 */
	public static long ExpenditureHidden = -1;
	public static long IncomeHidden = -2;
	public static long InputTaxCredit = 23;
	public static long TaxesNonGST = 22;
	public static long LatePayment = 20;
	public static long MembersContribution = 28;
	public static long SundryDebtors = 29;
	public static long SundryCreditors = 30;
}
