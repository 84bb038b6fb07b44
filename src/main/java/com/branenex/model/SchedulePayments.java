/*
 * Wraps a list of SocietyBill objects in its payments field, which starts null.
 */
package com.branenex.model;

import java.util.List;

public class SchedulePayments {

	public List<SocietyBill> payments;
}
