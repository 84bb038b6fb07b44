/*
 * Carries a typed request with a title and message text.
 */
package com.branenex.model;

public class GenericRequestMessage {
  public RequestMessageType type;
  public String title;
  public String message;
}
