/*
 * Serializable record of an amount and a discount tied to one flat and one schedule.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class AdvancePaymentBucket implements Serializable {
    public static final int TYPE_SCHEDULE = 0;
    public static final int TYPE_IMPORT = 1;
    
    public long flatId;
    public long scheduleId;
    public BigDecimal amount;
    public BigDecimal discount;
    /**
     * Holds TYPE_SCHEDULE (0) or TYPE_IMPORT (1); nothing here checks the value.
     */
    public int type;
}
