/*
 * Licence states, from free and trial through grace and licensed to expired.
 */
package com.branenex.model;

public enum LicenseStatus {
  Free,
  Trial,
  Grace,
  Licensed,
  Expired,
}
