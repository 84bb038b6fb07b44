/*
 * Payment import totals for one configuration and run, split by payment mode, with received,
 * pending and overall pending amounts and the list of its runs.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.List;

public class ImportConfigSummary {
  public long configId;
  public long runId;
  public String name;
  public BigDecimal cashTotalCurrent;
  public BigDecimal chequeTotalCurrent;
  public BigDecimal onlineTotalCurrent;
  public BigDecimal bankTransferTotalCurrent;

  public BigDecimal receivedAmountCurrent;
  public BigDecimal pendingAmountCurrent;
  public BigDecimal totalPending;
  public List<SocietyPaymentImportRun> runs;
}
