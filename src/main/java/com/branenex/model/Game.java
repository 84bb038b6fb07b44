package com.branenex.model;

/**
 * Game with scoring kind 0 for basic or 1 for time, the user's society, week and global scores and
 * ranks, and a current player count.
 */
public class Game {
	public static final int SCORE_TYPE_BASIC = 0;
	public static final int SCORE_TYPE_TIME = 1;
	
	public long id;
	public String name;
	public int scoringType;
	public long userSocietyScore;
	public long userWeekScore;
	public long userGlobalScore;
	public int userSocietyRank;
	public int userGlobalRank;
	public int playingCurrently;
	public int userWeekRank;
}
