/*
 * A parcel received at the gate for a flat. It records when it was received and handed over, the
 * recipient, vendor, gate, photo, OTP, and pending and self-received flags.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class MemberParcel implements Serializable {
  public long id;
  public long flatId;
  public long flatSocietyId;
  public String flat;
  public long societyId;
  public Date receivedOn;
  public Date givenOn;
  public long givenTo;
  public String givenToName;
  public long addedBy;
  public long photo;
  public String vendor;
  public long vendorId;
  public int gateNo;
  public long visitorId;
  public String otp;
  public boolean pending;
  public boolean selfReceived;
}
