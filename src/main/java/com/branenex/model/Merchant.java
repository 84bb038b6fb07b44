/*
 * A merchant record with its name, postal address, logo photo id and who added and last changed
 * it, and when.
 */
package com.branenex.model;

import java.util.Date;

public class Merchant {
  public long id;
  public String name;
  public String address1;
  public String address2;
  public String city;
  public String state;
  public String country;
  public String pinCode;
  // used as logo.
  public long photoId;
  public long addedBy;
  public Date addedOn;
  public long modifiedBy;
  public Date modifiedOn;
}
