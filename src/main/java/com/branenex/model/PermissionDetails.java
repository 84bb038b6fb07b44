/*
 * Serializable pair holding a society's permissions and its features.
 */
package com.branenex.model;

import java.io.Serializable;

public class PermissionDetails implements Serializable {

	public SocietyPermissions permissions;
	public SocietyFeatures features;
}
