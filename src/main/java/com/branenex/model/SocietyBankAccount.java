/*
 * Bank account record for a society: bank, holder, number, IFSC, UPI ids, online payment channel
 * flags, KYC state and account type. The copy constructor builds a field-by-field copy of another
 * account.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SocietyBankAccount implements Serializable {
	/**
	 * accountType holds one of these codes; zero, the int default, is TYPE_CURRENT.
	 */
	public static final int TYPE_CURRENT = 0;
	public static final int TYPE_SAVINGS = 1;
	public static final int TYPE_OVERDRAFT = 2;
	
	public long id;
	public long societyId;
	
	public long ledgerId;
	
	public String bankName;
	
	public String accountHolder;
	public String accountNumber;
	public String ifscCode;
	
	public String upiId;
	
	public boolean onlineDefault;
	public boolean forPaytm;
	public boolean forMobikwik;
	
	public boolean kycDone;
	public boolean overDraft;
	
	@Deprecated
	public BigDecimal onlineAmount;
	
	public long addedBy;
	public Date addedOn;

	public boolean forUPI;

	public int accountType;
	
	public String upiMId;
	
	public long kycFileId;

	public SocietyBankAccount() { }
	
	/**
	 * Copies every instance field from account, including the deprecated onlineAmount; Date and
	 * BigDecimal references are shared, not cloned, so changing the copied addedOn Date also
	 * changes the source. A null account throws NullPointerException, and a field added to the
	 * class must be added here or copies will lose it.
	 */
	public SocietyBankAccount(SocietyBankAccount account) {
		this.id = account.id;
		
		this.societyId = account.societyId;
		this.ledgerId = account.ledgerId;
		
		this.accountHolder = account.accountHolder;
		this.accountNumber = account.accountNumber;
		this.ifscCode = account.ifscCode;
		
		this.bankName = account.bankName;
		
		this.onlineDefault = account.onlineDefault;
		this.forPaytm = account.forPaytm;
		this.forMobikwik = account.forMobikwik;
		this.forUPI = account.forUPI;
		
		this.kycDone = account.kycDone;
		
		this.overDraft = account.overDraft;
		
		this.onlineAmount = account.onlineAmount;
		
		this.addedBy = account.addedBy;
		this.addedOn = account.addedOn;
		
		this.accountType = account.accountType;
		
		this.kycFileId = account.kycFileId;
		
		this.upiId = account.upiId;
		this.upiMId = account.upiMId;
	}
}
