/*
 * Holds the numeric error codes as compile-time int constants, so callers can compare them
 * directly or use them as switch case labels. The values fall into three blocks: 10001 to 10020
 * for general conditions, 50001 to 50029 for user, society, building and payment checks, and
 * 500030 to 500052 with 500036 unassigned. Declaration order does not follow value order, and no
 * two constants share a value, so a new code must be checked against every block before it is
 * added.
 */
package com.branenex.model;

public class ServiceErrorCodes {
	public static final int UserMobileConflict = 50003;
	/**
	 * The 50001 block starts here with user data checks; user conflict, verification, password and
	 * captcha codes follow up to 50009.
	 */
	public static final int InvalidUserData = 50001;
	
	public static final int InvalidMobileNumber = 50004;
	public static final int UserEmailConflict = 50002;
	
	public static final int InvalidVerificationCode = 50007;
	public static final int PendingVerification = 50006;
	public static final int InvalidEmail = 50005;
	
	public static final int InvalidCaptcha = 50009;
	
	public static final int InvalidPassword = 50008;
	public static final int TooManyResults = 10010;
	
	/**
	 * Society, building, parking and vehicle conflict codes occupy 50013 to 50019, declared out of
	 * value order.
	 */
	public static final int SocietyParkingNumberConflict = 50018;
	public static final int SocietyMemberConflict = 50014;

	public static final int InvalidSocietyData = 50012;
	public static final int SocietyUniqueNameConflict = 50013;
	
	public static final int Unauthorized = 10007;
	public static final int NoLicense = 10008;
	
	public static final int Cancelled = 10009;
	
	public static final int NotSupported = 10006;
	public static final int Conflict = 10005;
	public static final int InvalidData = 10004;
	public static final int NotFound = 10003;
	
	public static final int Forbidden = 10002;
	
	/**
	 * GenericError, 10001, is the lowest value; the general block runs without gaps up to Disabled
	 * at 10020.
	 */
	public static final int GenericError = 10001;
	
	public static final int FileTooLarge = 50010;
	
	public static final int InvalidApartmentData = 50011;
	
	public static final int PaymentGatewayDisabled = 10011;
	public static final int PaymentGatewayUnavailable = 10012;

	public static final int NeedOTP = 10013;
	public static final int PaymentGatewayError = 10014;
	
	public static final int MissingBankKyc = 10015;
	
	public static final int SocietyBuildingNameConflict = 50015;
	public static final int SocietyBuildingShortNameConflict = 50016;
	
	public static final int SocietyBuildingNumberConflict = 50017;
	
	public static final int LimitExceeded = 10016;
	public static final int UserNotRegistered = 10017;
	
	public static final int DataVersionMismatch = 10018;
	
	public static final int NoConnection = 10019;
	
	public static final int Disabled = 10020;
	
	public static final int SocietyAddLimitExceeded = 50020;
	
	public static final int VehicleRegistrationConflict = 50019;
	
	public static final int LoginIdConflict = 50026;
	
	public static final int PaymentPending = 50025;
	
	public static final int PaymentAlreadyDone = 50024;
	
	public static final int NeedUserMobile = 50023;
	public static final int NeedUserEmail = 50022;
	
	public static final int InvalidMemberData = 50021;
	
	public static final int InterSocietyDisabled = 50027;
	
	public static final int AccountBooksClosed = 50028;
	
	public static final int InvalidDayOfMonth = 50029;
	
	/**
	 * Codes from here on have six digits, running 500030 to 500052; 500036 has no constant.
	 */
	public static final int UsedAsReceivableLedger = 500030;
	public static final int ReceivableLedgerNotInAccountsReceivable = 500031;
	
	public static final int ModifyingItemsNotAllowed = 500032;
	public static final int InvalidItemCount = 500033;

	public static final int PaymentOverDue = 500034;
	public static final int MissingBank = 500035;
	public static final int TicketNotAssignedToVendor = 500037;
	
	public static final int TranslationNotNeeded = 500038;
	
	public static final int PollNoMultiVotersAllowed = 500039;
	
	public static final int NotEnoughAdvanceBalance = 500040;
	public static final int NeedFingerprint = 500041;
	
	public static final int NoPendingBills = 500042;
	public static final int PendingApproval = 500043;
	public static final int InvalidDueDate = 500044;
	
	public static final int InvalidPayableLedger = 500045;
	
	public static final int UsedAsPayableLedger = 500046;
	
	public static final int TooManyOTPNoPasswordUser = 500047;
	public static final int TooManyOTPPasswordUser = 500048;
	
	public static final int LowIllumination = 500049;
	
	public static final int IncorrectPose = 500050;
	
	public static final int SmallFace = 500051;
	
	public static final int NoIntercom = 500052;
	
}
