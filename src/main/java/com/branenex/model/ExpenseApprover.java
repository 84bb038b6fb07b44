package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One approver's decision on an expense: user, approval, comment and time.
 */
public class ExpenseApprover implements Serializable {
	public long expenseId;
	public long userId;
	public String userName;
	public boolean approved;
	public String comment;
	public Date addedOn;
}
