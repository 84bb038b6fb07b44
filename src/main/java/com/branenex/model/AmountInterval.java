/*
 * Pairs a point in time with an amount, plus an index.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class AmountInterval {
    public Date eventTime;
    public BigDecimal amount;
    public int index;
    
    public AmountInterval() {}

    /**
     * Stores startTime as eventTime and leaves index at its default of 0.
     */
    public AmountInterval(Date startTime, BigDecimal amount) {
        super();
        this.eventTime = startTime;
        this.amount = amount;
    }
}
