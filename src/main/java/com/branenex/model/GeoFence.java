/*
 * A circular geofence for a society: a centre point, a radius in metres, an on/off flag and who
 * added it.
 */
package com.branenex.model;

import java.util.Date;

public class GeoFence {
  public long id;
  public long societyId;
  public double latitude;
  public double longitude;
  public int radiusMeter;
  public boolean enabled;
  public long addedBy;
  public Date addedOn;
}
