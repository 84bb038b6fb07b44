/*
 * Per-merchant settings for app and SMS names, timezone, currency formatting and area unit. It
 * also holds web and store links, app package and hash, link domains, the financial-year start
 * month and local dial code. Mail and SMS server lists, allowed pay modes, support email and
 * social links sit here too. Key and certificate files are given as long ids.
 */
package com.branenex.model;

import java.util.List;

public class MerchantConfig {
  public long merchantId;
  public String appName;
  public String smsAppName;
  public String timezoneId;
  public String currLong;
  public String currAbbrev;
  public String currSymbol;
  public String areaUnit;
  public String webApp;
  public String webSite;
  public String helpUrl;
  public String appShortLink;
  public String currDecimal;
  public String currency;
  public String appStoreUrl;
  public String playStoreUrl;
  public String androidPackage;
  public String appHash;
  public String firebaseShortLinkDomain;
  public String firebaseShortLinkReferrer;
  public int fyStartMonth;
  public int localDialCode;
  public String iosVoipTopic;
  public long firebaseKeyFile;
  public long translateKeyFile;
  public String firebaseWebApiKey;
  public String copyrightNote;
  public List<MailServer> mailServers;
  public List<SmsServer> smsServers;
  public int allowPayModes;
  public String iosVoipCertPassword;
  public long iosVoipCertificate;
  public String supportEmail;
  // social media accounts:
  public String twitterUrl;
  public String linkedInUrl;
  public String facebookUrl;
  public String instagramUrl;
}
