/*
 * Holds one gate-keeper login, tied to a user and a society, with its login id, password and name,
 * plus boolean and integer switches for gate features such as OTP, approvals, IVR, sharing and
 * exit reminders.
 */
package com.branenex.model;

public class GateKeeperIdentity {
  public long id;
  public long userId;
  public long societyId;
  public String loginId;
  public String password;
  public String name;
  public boolean ringStaffEntry;
  public boolean forceFingerprintExit;
  public boolean enableSharing;
  public boolean enableOtp;
  public boolean enableExpected;
  public int historyDayLimit;
  public boolean enableIVR;
  public boolean enableApproval;
  public boolean showVehicles;
  public boolean hideFlats;
  public int exitReminder;
  public int exitReminderFreq;
  public boolean multiGate;
  public boolean noIntercom;
  public int exitReminderMgmt;
  public int exitReminderMgmtFreq;
}
