package com.branenex.model;

import java.io.Serializable;

/**
 * Typed named value attached to an item; type holds one of the TYPE_ values and value is always
 * kept as a string.
 */
public class ItemAttribute implements Serializable {
  public static final int TYPE_STRING = 0;
  public static final int TYPE_NUMBER = 1;
  public static final int TYPE_AMOUNT = 2;
  public static final int TYPE_DATE = 3;
  public static final int TYPE_BOOLEAN = 4;
  public static final int TYPE_CONTACT = 5;
  public static final int TYPE_EMAIL = 6;
  public static final int TYPE_FILE = 7;
  public static final int TYPE_PHOTO = 8;

  public long id;
  // if non-zero then the id of parent item.
  public long referenceId;
  public int type;
  public String name;
  public String friendlyName;
  /**
   * Visibility and edit flags controlling who may see or change the value.
   */
  public boolean mgmtOnly;
  public boolean ownerOnly;
  public boolean canChange;
  public String value;
  // allows the value to have pre-defined names that can be shown on UI rather than values.
  public String valueName;
  public boolean isHidden;
  /**
   * Text shown around the value for display.
   */
  public String prefix;
  public String suffix;
}
