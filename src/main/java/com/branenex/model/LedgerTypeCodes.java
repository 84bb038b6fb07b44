package com.branenex.model;

/**
 * Integer codes for ledger types, kept equal to each LedgerType ordinal so a code and the enum
 * position match, for example Receivable is 4 in both.
 */
public class LedgerTypeCodes {

  // regular ledger without any special status or purpose.
  public static final int None = 0;
  // corpus fund, ledger in which corpus is received during resale, balance in this is not
  // supposed to be used by user.
  public static final int CorpusFund = 1;
  // Cash account where money is received and can be given to users as reimbursements and cheque
  // handling.
  public static final int CashAccount = 2;
  // advance against any receivables, created when any money is received to un-allocated receivable.
  public static final int Advances = 3;
  // any receivable created when making member bill.
  public static final int Receivable = 4;
  /**
   * Maintenance income ledger.
   */
  public static final int Maintenance = 5;
  // ledger for miscellaneous payment or expense/income.
  public static final int Miscellaneous = 6;
  // any receivables created for club house revenue.
  public static final int ClubHouse = 7;
  /**
   * Maintenance dues and advances kept apart from the general ones.
   */
  public static final int MaintenanceReceivable = 8;
  public static final int MaintenanceAdvances = 9;
  // used for handling miscellaneous expenses of society.
  public static final int MiscellaneousExpense = 10;
  // used for handling Salary expenses of society.
  public static final int SalaryExpenses = 11;
  // used for handling Water Tanker expenses of society.
  public static final int WaterTanker = 12;
  // used while making common society bills for recording total charges of common electricity.
  public static final int CommonElectricity = 13;
  // used while making monthly collection of sinking fund
  public static final int SinkingFund = 14;
  /**
   * Sinking fund dues and advances kept apart like maintenance.
   */
  public static final int SinkingFundReceivable = 15;
  public static final int SinkingFundAdvances = 16;
  // whenever unpaid bills become late payments charges.
  public static final int LatePayment = 17;
  // when late payment bill is created, receivable is created for society.
  public static final int LatePaymentReceivable = 18;
  // any TDS paid for or any other taxes.
  public static final int TaxExpense = 19;
  // discount allowed on payments.
  public static final int DiscountAllowed = 20;
  // discount payable for the month.
  public static final int DiscountPayable = 21;
  // charges for members not in the society for the month.
  public static final int NonOccupancy = 22;
  // created for any unmatched payments.
  public static final int SuspenseAccount = 23;
  /**
   * Amounts the society owes.
   */
  public static final int Payable = 24;
  // used for handling asset depreciation.
  public static final int Depreciation = 25;
  // tax accounts can be auto specified to avoid having to make tax entries.
  // automatic Accounting.
  public static final int InputCGST = 26;
  /**
   * State and integrated input tax.
   */
  public static final int InputSGST = 27;
  public static final int InputIGST = 28;
  // whenever bills with tax are created, tax is added to specified tax.
  public static final int OutputCGST = 29;
  /**
   * State and integrated output tax.
   */
  public static final int OutputSGST = 30;
  public static final int OutputIGST = 31;
  // accounting for taxes can be done quickly for accounting for bills with tax.
  public static final int CGSTReceivable = 32;
  /**
   * Receivables for state and integrated tax.
   */
  public static final int SGSTReceivable = 33;
  public static final int IGSTReceivable = 34;
  // accounting for allocation of bills with tax can be done quickly.
  public static final int AdvanceCGST = 35;
  /**
   * Advance state tax; no advance integrated tax code exists.
   */
  public static final int AdvanceSGST = 36;
  // used to post any numbers that cannot be transferred to member bills.
  public static final int RoundOff = 37;
  // used for repair expenses incurred by builder
  public static final int RepairExpenses = 38;
  // used to post corpus fund if corpus fund is not integrated with maintenance.
  public static final int CorpusReceivable = 39;
  // used if gateway receivable needs to be separated from normal receivable.
  public static final int GatewayReceivable = 40;
  // used for handling Facilities cost like Property Tax, AMC etc.
  public static final int Facilities = 41;

  /**
   * Maps a stored code to its enum value. New codes need a case here as well as a new constant and
   * enum value, or they come back as None.
   */
  public static LedgerType toLedgerType(final int code) {
    switch (code) {
      case None:
        return LedgerType.None;
      case CorpusFund:
        return LedgerType.CorpusFund;
      case CashAccount:
        return LedgerType.CashAccount;
      case Advances:
        return LedgerType.Advances;
      case Receivable:
        return LedgerType.Receivable;
      case Maintenance:
        return LedgerType.Maintenance;
      case Miscellaneous:
        return LedgerType.Miscellaneous;
      case ClubHouse:
        return LedgerType.ClubHouse;
      case MaintenanceReceivable:
        return LedgerType.MaintenanceReceivable;
      case MaintenanceAdvances:
        return LedgerType.MaintenanceAdvances;
      case MiscellaneousExpense:
        return LedgerType.MiscellaneousExpense;
      case SalaryExpenses:
        return LedgerType.SalaryExpenses;
      case WaterTanker:
        return LedgerType.WaterTanker;
      case CommonElectricity:
        return LedgerType.CommonElectricity;
      case SinkingFund:
        return LedgerType.SinkingFund;
      case SinkingFundReceivable:
        return LedgerType.SinkingFundReceivable;
      case SinkingFundAdvances:
        return LedgerType.SinkingFundAdvances;
      case LatePayment:
        return LedgerType.LatePayment;
      case LatePaymentReceivable:
        return LedgerType.LatePaymentReceivable;
      case TaxExpense:
        return LedgerType.TaxExpense;
      case DiscountAllowed:
        return LedgerType.DiscountAllowed;
      case DiscountPayable:
        return LedgerType.DiscountPayable;
      case NonOccupancy:
        return LedgerType.NonOccupancy;
      case SuspenseAccount:
        return LedgerType.SuspenseAccount;
      case Payable:
        return LedgerType.Payable;
      case Depreciation:
        return LedgerType.Depreciation;
      case InputCGST:
        return LedgerType.InputCGST;
      case InputSGST:
        return LedgerType.InputSGST;
      case InputIGST:
        return LedgerType.InputIGST;
      case OutputCGST:
        return LedgerType.OutputCGST;
      case OutputSGST:
        return LedgerType.OutputSGST;
      case OutputIGST:
        return LedgerType.OutputIGST;
      case CGSTReceivable:
        return LedgerType.CGSTReceivable;
      case SGSTReceivable:
        return LedgerType.SGSTReceivable;
      case IGSTReceivable:
        return LedgerType.IGSTReceivable;
      case AdvanceCGST:
        return LedgerType.AdvanceCGST;
      case AdvanceSGST:
        return LedgerType.AdvanceSGST;
      case RoundOff:
        return LedgerType.RoundOff;
      case RepairExpenses:
        return LedgerType.RepairExpenses;
      case CorpusReceivable:
        return LedgerType.CorpusReceivable;
      case GatewayReceivable:
        return LedgerType.GatewayReceivable;
      case Facilities:
        return LedgerType.Facilities;
      // Unknown or negative codes map to None and are not rejected, so a bad code reads as a
      // regular ledger.
      default:
        return LedgerType.None;
    }
  }
}
