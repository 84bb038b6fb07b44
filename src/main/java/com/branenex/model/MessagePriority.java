/*
 * Three message priority levels: low, normal and high.
 */
package com.branenex.model;

public enum MessagePriority {
  LOW,
  NORMAL,
  HIGH,
}
