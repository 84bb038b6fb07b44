/*
 * Whether a member request adds or removes a member.
 */
package com.branenex.model;

public enum ManageMemberAction {
  ADD,
  REMOVE,
}
