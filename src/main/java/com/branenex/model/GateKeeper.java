package com.branenex.model;

/**
 * Gate staff login: user, society, name, login id and password.
 */
public class GateKeeper {
	public long id;
	public long userId;
	public long societyId;
	public String name;
	public String loginId;
	public String password;
}
