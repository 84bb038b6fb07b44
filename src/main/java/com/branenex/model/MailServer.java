/*
 * Settings for one outgoing mail server, including transport, port, login, sender and an order
 * value.
 */
package com.branenex.model;

public class MailServer {
  public String server;
  public String transport;
  public String port;
  public String login;
  public String password;
  public String sender;
  public int order;
  public String senderName;
  public boolean debug;
}
