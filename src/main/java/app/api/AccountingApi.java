/*
 * Declares the accounting endpoints as a Retrofit service interface, which
 * ApiSession.createService turns into a working object. Each method returns an unexecuted Call
 * that the caller must execute or enqueue. Paths are relative, so they resolve against the base
 * URL chosen in ApiSession.configure. Some routes are scoped to a society under
 * rest/societies/{societyId}. Others are keyed directly by ledger, journal entry or payment id.
 * Bodies and replies go through the converter of the session's Retrofit instance.
 */
package app.api;

import com.branenex.model.AccountsAction;
import com.branenex.model.AccountsSummary;
import com.branenex.model.FinancialYearConfig;
import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerBalance;
import com.branenex.model.LedgerGroup;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyBankAccount;
import com.branenex.model.SocietyDocument;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AccountingApi {

    /**
     * This is a paged listing that passes idMarker, dateMarker, count, mode and instance through
     * as query values, the same set listLedgerEntries uses. The numeric ones are primitives and
     * are always sent, while Retrofit leaves a null mode out of the URL.
     */
    @GET("rest/societies/{societyId}/accounts/journal")
    Call<List<JournalEntry>> listJournalEntries(@Path("societyId") long societyId,
                                                @Query("idMarker") long idMarker,
                                                @Query("dateMarker") long dateMarker,
                                                @Query("count") int count,
                                                @Query("mode") String mode,
                                                @Query("instance") long instance);

    @GET("rest/societies/{societyId}/accounts/summary")
    Call<AccountsSummary> getAccountsSummary(@Path("societyId") long societyId,
                                             @Query("startTime") long startTime,
                                             @Query("endTime") long endTime);

    /**
     * Unlike getLedgerBalances, this addresses a single ledger by id outside the society path and
     * pins the balance to a financial year and a timestamp.
     */
    @GET("rest/accounting/ledgers/{ledgerId}/balance")
    Call<LedgerBalance> getLedgerBalance(@Path("ledgerId") long ledgerId,
                                         @Query("financialYear") int financialYear,
                                         @Query("timestamp") long timestamp);

    @GET("rest/accounting/ledgers/{ledgerId}/entries")
    Call<List<JournalEntry>> listLedgerEntries(
            @Path("ledgerId") long ledgerId,
            @Query("idMarker") long idMarker,
            @Query("dateMarker") long dateMarker,
            @Query("count") int count,
            @Query("mode") String mode,
            @Query("instance") long instance
    );

    /**
     * It returns a list of balances for one ledger between startDate and endDate, and passes mode
     * and instance through as the paged listings do.
     */
    @GET("rest/accounting/ledgers/{ledgerId}/balance/compute")
    Call<List<LedgerBalance>> computeLedgerBalances(
            @Path("ledgerId") long ledgerId,
            @Query("startDate") long startDate,
            @Query("endDate") long endDate,
            @Query("mode") String mode,
            @Query("instance") long instance
    );

    /**
     * The financial year is a path segment, so each year's config has its own URL, shared by the
     * GET here and the POST below.
     */
    @GET("rest/societies/{societyId}/accounts/year/{financialYear}/config")
    Call<FinancialYearConfig> getFinancialYearConfig(@Path("societyId") long societyId,
                                                       @Path("financialYear") int financialYear);

    @POST("rest/societies/{societyId}/accounts/year/{financialYear}/config")
    Call<FinancialYearConfig> updateFinancialYearConfig(@Path("societyId") long societyId,
                                                          @Path("financialYear") int financialYear,
                                                          @Body FinancialYearConfig config);
    @GET("rest/accounting/groups")
    Call<List<LedgerGroup>> listLedgerGroups();

    /**
     * The boolean is written into the query as true or false beside the AccountsAction body, and
     * the reply is a ResourceState rather than the action.
     */
    @POST("rest/societies/{societyId}/accounts/action")
    Call<ResourceState> runAccountsAction(@Path("societyId") long societyId,
                                    @Query("initNextYear") boolean initNextYear,
                                    @Body AccountsAction action);

    @GET("rest/societies/{societyId}/accounts/bank")
    Call<List<SocietyBankAccount>> listBankAccounts(@Path("societyId") long societyId);

    /**
     * createBankAccount and updateBankAccount share one path and differ only by POST versus PUT,
     * so nothing but the body tells the server which account to update.
     */
    @POST("rest/societies/{societyId}/accounts/bank")
    Call<SocietyBankAccount> createBankAccount(@Path("societyId") long societyId,
                                                  @Body SocietyBankAccount account);

    @PUT("rest/societies/{societyId}/accounts/bank")
    Call<SocietyBankAccount> updateBankAccount(@Path("societyId") long societyId,
                                     @Body SocietyBankAccount account);

    @GET("rest/societies/{societyId}/accounts/ledgers")
    Call<List<Ledger>> listLedgers(@Path("societyId") long societyId);

    /**
     * Ledgers are created under a society but updated through updateLedger, which takes the ledger
     * id on the rest/accounting path.
     */
    @POST("rest/societies/{societyId}/accounts/ledgers")
    Call<Ledger> createLedger(
            @Path("societyId") long societyId,
            @Body Ledger ledger
    );

    @PUT("rest/accounting/ledgers/{ledgerId}")
    Call<Ledger> updateLedger(@Path("ledgerId") long ledgerId,
                           @Body Ledger ledger);

    @GET("rest/societies/{societyId}/accounts/ledgers/balance")
    Call<List<LedgerBalance>> getLedgerBalances(@Path("societyId") long societyId,
                                                @Query("financialYear") int financialYear);


    /**
     * The body is a map of Long keys to BigDecimal amounts for one financial year, and the server
     * answers with a list of LedgerBalance.
     */
    @POST("rest/societies/{societyId}/accounts/ledgers/opening-balance")
    Call<List<LedgerBalance>> setOpeningBalances(
            @Path("societyId") long societyId,
            @Query("financialYear") int financialYear,
            @Body Map<Long, BigDecimal> amounts);

    @GET("rest/societies/{societyId}/accounts/ledgers/closing-balance")
    Call<List<LedgerBalance>> listClosingBalances(@Path("societyId") long societyId,
                                                  @Query("financialYear") int financialYear);

    /**
     * Create and update share this path and split on POST versus PUT. fileCacheId is a primitive
     * query value sent beside the entry body on every call.
     */
    @POST("rest/accounting/journal/entry")
    Call<JournalEntry> createJournalEntry(@Body JournalEntry journalEntry,
                                          @Query("fileCacheId") long fileCacheId);

    @PUT("rest/accounting/journal/entry")
    Call<JournalEntry> updateJournalEntry(@Body JournalEntry journalEntry,
                                          @Query("fileCacheId") long fileCacheId);

    @GET("rest/accounting/journal/entry/{entryId}/attachments")
    Call<List<SocietyDocument>> listJournalAttachments(
            @Path("entryId") long entryId
    );

    /**
     * Journal entries can also be fetched by payment id or, just below, by a society's purchase
     * order, with no paging parameters.
     */
    @GET("rest/payment/{paymentId}/accounts/entries")
    Call<List<JournalEntry>> listPaymentJournalEntries(
            @Path("paymentId") long paymentId
    );

    @GET("rest/societies/{societyId}/purchase/orders/{orderId}/accounts/entries")
    Call<List<JournalEntry>> listOrderJournalEntries(
            @Path("societyId") long societyId,
            @Path("orderId") long orderId
    );
}
