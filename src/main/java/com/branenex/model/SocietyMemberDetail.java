/*
 * Pairs a user's account data with their society membership. The copy constructor deep-copies both
 * parts through their own copy constructors, while the two-argument constructor keeps the
 * references it is given.
 */
package com.branenex.model;

import java.io.Serializable;

public class SocietyMemberDetail implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public User userInfo;
	public SocietyMember memberInfo;

	public SocietyMemberDetail() {
	}

	/**
	 * A null memberInfo in the source throws NullPointerException inside SocietyMember.copy.
	 */
	public void copy(SocietyMemberDetail member) {
		this.userInfo = new User(member.userInfo);
		this.memberInfo = new SocietyMember(member.memberInfo);
	}

	public SocietyMemberDetail(SocietyMemberDetail member) {
		copy(member);
	}
	
	public SocietyMemberDetail(User user, SocietyMember member) {
		this.memberInfo = member;
		this.userInfo = user;
	}
}
