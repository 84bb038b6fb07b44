/*
 * Declares no fields or methods; ScheduleEvent keeps lists of it.
 */
package com.branenex.model;

public class ScheduleReminder {

}
