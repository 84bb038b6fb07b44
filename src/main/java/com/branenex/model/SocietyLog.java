/*
 * Audit log entry for one change in a society. The CATEGORY_*, ACTION_* and TYPE_* codes classify
 * the change, referenceId and referenceType point at the changed record, and the recovery fields
 * record whether the change was undone and by whom. The shorter constructors chain down to the
 * full one, filling groupId with 0 and hidden with false when these are not given.
 */
package com.branenex.model;

import java.util.Date;

public class SocietyLog {
	/**
	 * Category codes start at 1, so a category left at the default 0 matches none of them.
	 */
	public static final int CATEGORY_OTHER = 1;
	public static final int CATEGORY_ACCOUNTS = 2;
	public static final int CATEGORY_FLAT = 3;
	public static final int CATEGORY_DIRECTORY = 4;
	public static final int CATEGORY_SETTINGS = 5;
	public static final int CATEGORY_VISITOR = 6;
	public static final int CATEGORY_COMMUNICATION = 7;
	public static final int CATEGORY_FACILITY = 8;
	public static final int CATEGORY_DOCUMENTS = 9;
	
	/**
	 * Action codes also start at 1, so a default action of 0 matches no constant.
	 */
	public static final int ACTION_OTHER = 1;
	public static final int ACTION_ADD = 2;
	public static final int ACTION_MODIFY = 3;
	public static final int ACTION_REMOVE = 4;
	public static final int ACTION_VIEW = 5;
	public static final int ACTION_ERROR = 6;
	
	/**
	 * Reference type codes 1 to 18, meant for referenceType.
	 */
	public static final int TYPE_OTHER = 1;
	public static final int TYPE_BILL = 2;
	public static final int TYPE_EXPENSE = 3;
	public static final int TYPE_FLAT = 4;
	public static final int TYPE_MEMBER = 5;
	public static final int TYPE_LEDGER = 6;
	public static final int TYPE_SETTINGS = 7;
	public static final int TYPE_SCHEDULE = 8;
	public static final int TYPE_BILL_IMPORT = 9;
	public static final int TYPE_JOURNAL = 10;
	public static final int TYPE_STAFF = 11;
	public static final int TYPE_VISITOR = 12;
	public static final int TYPE_MEETING = 13;
	public static final int TYPE_NOTICE = 14;
	public static final int TYPE_POLL = 15;
	public static final int TYPE_FACILITY = 16;
	public static final int TYPE_REPOSITORY = 17;
	public static final int TYPE_SMS = 18;

	public long id;
	public long societyId;
	public long groupId;
	
	public boolean hidden;
	public int category;
	public int action;
	public long referenceId;
	public int referenceType;
	public String message;
	public long changedBy;
	public Date changedOn;
	public boolean canRecover;
	public boolean recovered;
	public long recoveryId;
	public long recoveredBy;
	public Date recoveredOn;

	/**
	 * Display names that sit beside the changedBy and recoveredBy ids; no constructor fills them.
	 */
	public String changedByName;
	public String recoveredByName;

	/**
	 * Leaves every field at its default, including a category and action of 0.
	 */
	public SocietyLog() {
	}

	/**
	 * Delegates with groupId 0, and the next constructor sets hidden to false; for example new
	 * SocietyLog(5, CATEGORY_FLAT, ACTION_ADD, 42, TYPE_FLAT, msg) yields groupId 0 and hidden
	 * false.
	 */
	public SocietyLog(long societyId, int category, int action,
			long referenceId, int referenceType, String message) {
		this(societyId, 0, category, action, referenceId, referenceType, message);
	}

	public SocietyLog(long societyId, long groupId, int category, int action,
			long referenceId, int referenceType, String message) {
		this(societyId, groupId, false, category, action, referenceId,
				referenceType, message);
	}

	/**
	 * Full constructor; id, changedBy, changedOn and all recovery fields stay at their defaults
	 * for the caller to set.
	 */
	public SocietyLog(long societyId, long groupId, boolean hidden,
			int category, int action, long referenceId, int referenceType,
			String message) {
		this.societyId = societyId;
		this.groupId = groupId;
		this.hidden = hidden;
		this.category = category;
		this.action = action;
		this.referenceId = referenceId;
		this.referenceType = referenceType;
		this.message = message;
	}
}
