package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * No field here is checked or derived; validTillComputed and lastComputedOn are only plain values
 * set elsewhere.
 */
public class SocietyLicense {
	public boolean paidService;

	/**
	 * Specifies whether the service is active or not.
	 */
	@Optional
	public LicenseStatus status;
	
	@Optional
	public String statusMessage;

	/**
	 * Specifies when the service was added to the system or created
	 */
	public Date addedOn;
	public Date validTill;
	public Date lastComputedOn;
	public Date validTillComputed;
	public BigDecimal price;
	public BigDecimal amount;

	/**
	 * An int, so zero is the value when unset.
	 */
	public int maxFlats;

	/**
	 * If set to <code>true</code> specifies being in grace period
	 */
	public boolean gracePeriod;

	/**
	 * If set, specifies when grace period was started
	 */
	public Date graceStartedOn;
	public long societyId;
}
