/*
 * Vehicle categories. Unknown comes first, so its ordinal is 0.
 */
package com.branenex.model;

public enum VehicleType {
	Unknown,
	TwoWheeler,
	FourWheeler
}
