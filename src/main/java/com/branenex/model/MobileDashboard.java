/*
 * Startup data for a mobile client: society, user, current flat, save flags, change info, API
 * version, payment-gateway test flag and permissions.
 */
package com.branenex.model;

public class MobileDashboard {
  public Society society;
  public long userId;
  public boolean saveSociety;
  public boolean saveFlat;
  public long flatId;
  public String flatNo;
  public SocietyDataChangeInfo changeInfo;
  public int apiVersion;
  public long societyId;
  public boolean testPaymentGateway;
  public PermissionDetails permissions;
}
