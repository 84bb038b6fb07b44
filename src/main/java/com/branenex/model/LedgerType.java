package com.branenex.model;

// this list only defines special entries that can be handled separately, appropriate for
// automated posting of data.
@Deprecated
public enum LedgerType {
  // regular ledger without any special status or purpose.
  None,
  // corpus fund, ledger in which corpus is received during resale, balance in this is not
  // supposed to be used by user.
  CorpusFund,
  // Cash account where money is received and can be given to users as reimbursements and cheque
  // handling.
  CashAccount,
  // advance against any receivables, created when any money is received to un-allocated receivable.
  Advances,
  // any receivable created when making member bill.
  Receivable,
  /**
   * Ordinal order must stay in step with LedgerTypeCodes; inserting or reordering values here
   * breaks any use of the ordinal as a code.
   */
  Maintenance,
  // ledger for miscellaneous payment or expense/income.
  Miscellaneous,
  // any receivables created for club house revenue.
  ClubHouse,
  /**
   * Maintenance dues and advances held apart from the general receivable and advance ledgers.
   */
  MaintenanceReceivable,
  MaintenanceAdvances,
  // used for handling miscellaneous expenses of society.
  MiscellaneousExpense,
  // used for handling Salary expenses of society.
  SalaryExpenses,
  // used for handling Water Tanker expenses of society.
  WaterTanker,
  // used while making common society bills for recording total charges of common electricity.
  CommonElectricity,
  // used while making monthly collection of sinking fund
  SinkingFund,
  /**
   * Sinking fund dues and advances held apart like maintenance.
   */
  SinkingFundReceivable,
  SinkingFundAdvances,
  // whenever unpaid bills become late payments charges.
  LatePayment,
  // when late payment bill is created, receivable is created for society.
  LatePaymentReceivable,
  // any TDS paid for or any other taxes.
  TaxExpense,
  // discount allowed on payments.
  DiscountAllowed,
  // discount payable for the month.
  DiscountPayable,
  // charges for members not in the society for the month.
  NonOccupancy,
  // created for any unmatched payments.
  SuspenseAccount,
  /**
   * Amounts the society owes.
   */
  Payable,
  // used for handling asset depreciation.
  Depreciation,
  // tax accounts can be auto specified to avoid having to make tax entries.
  // automatic Accounting.
  InputCGST,
  /**
   * State and integrated input tax.
   */
  InputSGST,
  InputIGST,
  // whenever bills with tax are created, tax is added to specified tax.
  OutputCGST,
  /**
   * State and integrated output tax.
   */
  OutputSGST,
  OutputIGST,
  // accounting for taxes can be done quickly for accounting for bills with tax.
  CGSTReceivable,
  /**
   * Receivables for state and integrated tax.
   */
  SGSTReceivable,
  IGSTReceivable,
  // accounting for allocation of bills with tax can be done quickly.
  AdvanceCGST,
  /**
   * Advance state tax; there is no advance integrated tax ledger.
   */
  AdvanceSGST,
  // used to post any numbers that cannot be transferred to member bills.
  RoundOff,
  // used for repair expenses incurred by builder
  RepairExpenses,
  // used to post corpus fund if corpus fund is not integrated with maintenance.
  CorpusReceivable,
  // used if gateway receivable needs to be separated from normal receivable.
  GatewayReceivable,
  // used for handling Facilities cost like Property Tax, AMC etc.
  Facilities,
}
