/*
 * Declares no fields or methods, so its instances hold no state.
 */
package com.branenex.model;

public class ScheduleDate {

}
