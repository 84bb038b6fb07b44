package com.branenex.model;

import java.util.Date;

/**
 * One scored play of a game by a user, with society, time and rank.
 */
public class GamePlay {
	public long id;
	public long userId;
	public String userName;
	public long gameId;
	public long score;
	public Date createdOn;
	public long societyId;
	public String societyName;
	public int rank;
}
