/*
 * Holds a trial balance in three levels: report totals, groups with their own totals, and
 * per-account records with opening, transaction and closing amounts. Every amount starts at
 * PaymentUtils.AmountZero and every list starts empty, so totals can be added to without null
 * checks. The report also carries the society, settings, bill settings, image file and file suffix
 * used for output.
 */
package com.branenex.model;

import com.branenex.utils.PaymentUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TrialBalanceReport {
	
	/**
	 * Opening and closing amounts each keep one amount plus a boolean for its side, while
	 * transactions keep separate debit and credit totals along with flags for whether each side
	 * occurred.
	 */
	public static class TrialBalanceRecord {
		public BigDecimal openingAmount = PaymentUtils.AmountZero;
		public boolean isOpeningDebit;
		public BigDecimal transactionDebit = PaymentUtils.AmountZero;
		public BigDecimal transactionCredit = PaymentUtils.AmountZero;
		public BigDecimal closingAmount = PaymentUtils.AmountZero;
		public boolean isClosingDebit;
		public boolean hasDebitTransaction;
		public boolean hasCreditTransaction;
		public String name;
	}
	
	/**
	 * Unlike a record, a group splits opening and closing into separate debit and credit columns,
	 * and it owns the list of its records.
	 */
	public static class TrialBalanceGroup {
		public BigDecimal closingDebit = PaymentUtils.AmountZero;
		public BigDecimal closingCredit = PaymentUtils.AmountZero;
		public BigDecimal openingDebit = PaymentUtils.AmountZero;
		public BigDecimal openingCredit = PaymentUtils.AmountZero;
		public BigDecimal transactionDebit = PaymentUtils.AmountZero;
		public BigDecimal transactionCredit = PaymentUtils.AmountZero;
		public String name;
		public List<TrialBalanceRecord> records = new ArrayList<TrialBalanceReport.TrialBalanceRecord>();
	}
	
	public String title;
	public String rangeTitle;
	public BigDecimal closingDebit = PaymentUtils.AmountZero;
	public BigDecimal closingCredit = PaymentUtils.AmountZero;
	public BigDecimal transactionDebit = PaymentUtils.AmountZero;
	public BigDecimal transactionCredit = PaymentUtils.AmountZero;
	public BigDecimal openingDebit = PaymentUtils.AmountZero;
	public BigDecimal openingCredit = PaymentUtils.AmountZero;
	public BigDecimal ioeOpening = PaymentUtils.AmountZero;
	public List<TrialBalanceGroup> groupRecords = new ArrayList<TrialBalanceReport.TrialBalanceGroup>();
	public boolean isSameDay;
	public File societyImage;
	public Society society;
	public SocietySettings settings;
	public String fileSuffix;
	public BillSettings billSettings;
	
}
