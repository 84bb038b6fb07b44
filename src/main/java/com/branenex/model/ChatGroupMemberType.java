/*
 * Two member kinds a chat group can hold: a user or a society.
 */
package com.branenex.model;

public enum ChatGroupMemberType {
	User,
	Society,
}
