/*
 * Deprecated link of a user to a chat group, with society and time.
 */
package com.branenex.model;

import java.util.Date;

@Deprecated
public class ChatGroupSubscription {
	public long id;
	public long groupId;
	public long userId;
	public Date addedOn;
	public long societyId;
}
