/*
 * Wraps either a visitor or a member gate entry as one search hit. type records which of the two
 * fields each constructor filled.
 */
package com.branenex.model;

public class VisitorSearchResult {
	public static final int TYPE_VISITOR = 0;
	public static final int TYPE_MEMBER = 1;

	public int type;
	public Visitor visitor;
	public MemberGateEntry member;

	/**
	 * Leaves type at 0, which reads as TYPE_VISITOR even though visitor is still null.
	 */
	public VisitorSearchResult() {
	}

	public VisitorSearchResult(Visitor v) {
		this.visitor = v;
		this.type = TYPE_VISITOR;
	}

	public VisitorSearchResult(MemberGateEntry member) {
		this.member = member;
		this.type = TYPE_MEMBER;
	}
}
