/*
 * Groups a Society with its license, stats and a last-used date.
 */
package com.branenex.model;

import java.util.Date;

public class AdminSocietyInfo {
    public Society society;
    public SocietyLicense license;
    public SocietyStats stats;
    public Date lastUsed;
}
