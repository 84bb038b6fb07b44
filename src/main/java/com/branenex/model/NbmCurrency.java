/*
 * Describes a currency by ISO code, symbol and names for the unit and its hundredth part. The
 * fields have package access and are filled by the one constructor in argument order.
 */
package com.branenex.model;

public class NbmCurrency {
  String isoCode;
  String symbol;
  String shortName;
  String unitName;
  String one100thUnit;

  public NbmCurrency(String isoCode, String symbol, String shortName, String unitName, String one100thUnit) {
    this.isoCode = isoCode;
    this.symbol = symbol;
    this.shortName = shortName;
    this.unitName = unitName;
    this.one100thUnit = one100thUnit;
  }
}
