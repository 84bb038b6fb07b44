/*
 * Ways a late charge applies: none, or once, daily or monthly, as fixed or percent.
 */
package com.branenex.model;

public enum LatePaymentRule {
  None,
  OnceFixed,
  OncePercent,
  DailyFixed,
  DailyPercent,
  MonthlyFixed,
  MonthlyPercent
}
