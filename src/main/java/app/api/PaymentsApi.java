/*
 * Declares the payment and billing endpoints as a Retrofit service interface, built through
 * ApiSession.createService and resolved against the session's base URL. Calls address either a
 * flat under rest/apartments/{flatId} or a society under rest/societies/{societyId}, often with
 * the other id repeated as a query value. Each method returns an unexecuted Call, and bodies and
 * replies go through the converter of the session's Retrofit instance. Some replies are bare
 * BigDecimal values rather than model objects.
 */
package app.api;

import com.branenex.model.AdvancePaymentBucket;
import com.branenex.model.Discount;
import com.branenex.model.HistoryItem;
import com.branenex.model.PayableAmount;
import com.branenex.model.PaymentDetails;
import com.branenex.model.PaymentGroup;
import com.branenex.model.PaymentGroupDetail;
import com.branenex.model.PaymentHistory;
import com.branenex.model.PendingFlatBillSummary;
import com.branenex.model.ResourceState;
import com.branenex.model.SchedulePayments;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillDetail;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyMemberPaymentsSummary;
import com.branenex.model.SocietyPaymentImportConfig;
import com.branenex.model.SocietyPaymentImportRun;

import java.math.BigDecimal;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface PaymentsApi {
    @GET("rest/societies/{societyId}/payments/pending/summary")
    Call<List<PendingFlatBillSummary>> listPendingSummaries(
            @Path("societyId") long societyId
    );

    /**
     * Every parameter is always sent except discount, which Retrofit leaves out of the URL when it
     * is null. targetCode is a short and is written as its decimal text.
     */
    @GET("rest/apartments/{flatId}/payments/payable/v2")
    Call<PayableAmount> getPayableAmount(
            @Path("flatId") long flatId,
            @Query("societyId") long societyId,
            @Query("targetId") long targetId,
            @Query("targetCode") short targetCode,
            @Query("discount") String discount
    );

    /**
     * The advances text goes in the query and the PaymentDetails go in the body; the reply is a
     * SocietyBill.
     */
    @POST("rest/societies/{societyId}/payments/{billId}/pay/manual")
    Call<SocietyBill> payManually(
            @Path("societyId") long societyId,
            @Path("billId") long billId,
            @Query("advances") String advance,
            @Body PaymentDetails details
    );

    /**
     * This is a GET that carries the amount as a String query value and paidOn as a raw long, so
     * nothing goes in a body.
     */
    @GET("rest/apartments/{flatId}/payments/{billId}/pay/advance")
    Call<SocietyBill> payAdvance(
            @Path("flatId") long flatId,
            @Path("billId") long billId,
            @Query("amount") String amount,
            @Query("paidOn") long paidOn
    );

    @GET("rest/apartments/{flatId}/payments/summary")
    Call<SocietyMemberPaymentsSummary> getMemberPaymentsSummary(
            @Path("flatId") long flatId,
            @Query("societyId") long societyId
    );

    /**
     * The flat and bill are path segments, while societyId travels as a query value.
     */
    @GET("rest/apartments/{flatId}/payments/{billId}")
    Call<SocietyBillDetail> getBillDetail(@Path("flatId") long flatId,
                                          @Path("billId") long billId,
                                          @Query("societyId") long societyId);

    @POST("rest/apartments/{flatId}/payments/received")
    Call<SocietyBill> recordReceivedPayment(
            @Path("flatId") long flatId,
            @Query("societyId") long societyId,
            @Body PaymentDetails paymentDetails);

    /**
     * A GET with no body or query values, so only the two path ids reach the server.
     */
    @GET("rest/apartments/{flatId}/payments/{billId}/resetName")
    Call<SocietyBill> resetPaymentName(
            @Path("flatId") long flatId,
            @Path("billId") long billId
    );

    /**
     * updatePayment and createPayment differ in HTTP method and in whether billId appears in the
     * path; both send a whole SocietyBill.
     */
    @PUT("rest/apartments/{flatId}/payments/{billId}")
    Call<SocietyBill> updatePayment(
            @Path("flatId") long flatId,
            @Path("billId") long billId,
            @Body SocietyBill bill
    );

    @POST("rest/apartments/{flatId}/payments")
    Call<SocietyBill> createPayment(
            @Path("flatId") long flatId,
            @Body SocietyBill bill
    );

    /**
     * Sends a list of AdvancePaymentBucket in one body and receives a list back.
     */
    @POST("rest/apartments/{flatId}/payments/advances")
    Call<List<AdvancePaymentBucket>> createAdvancePayments(
            @Path("flatId") long flatId,
            @Body List<AdvancePaymentBucket> advanceBuckets
    );

    @POST("rest/societies/{societyId}/payments/group")
    Call<PaymentGroup> createPaymentGroup(
            @Path("societyId") long societyId,
            @Body PaymentGroup paymentGroup
    );

    /**
     * The group id is in the path here. updateDiscount, updateSchedule and updateImportConfig
     * instead PUT to their collection path, so only the body identifies the record.
     */
    @PUT("rest/societies/{societyId}/payments/group/{groupId}")
    Call<PaymentGroup> updatePaymentGroup(
            @Path("societyId") long societyId,
            @Path("groupId") long groupId,
            @Body PaymentGroup paymentGroup
    );

    @GET("rest/societies/{societyId}/payments/group/{groupId}")
    Call<PaymentGroupDetail> getPaymentGroup(
            @Path("societyId") long societyId,
            @Path("groupId") long groupId
    );

    @GET("rest/societies/{societyId}/payment/discount")
    Call<List<Discount>> listDiscounts(
            @Path("societyId") long societyId
    );

    @POST("rest/societies/{societyId}/payment/discount")
    Call<Discount> createDiscount(
            @Path("societyId") long societyId,
            @Body Discount discount
    );

    @PUT("rest/societies/{societyId}/payment/discount")
    Call<Discount> updateDiscount(
            @Path("societyId") long societyId,
            @Body Discount discount
    );

    @GET("rest/societies/{societyId}/payments/{billId}/history")
    Call<List<PaymentHistory>> listPaymentHistory(
            @Path("societyId") long societyId,
            @Path("billId") long billId
    );

    /**
     * Replies with a single BigDecimal, not a wrapper object.
     */
    @GET("rest/societies/{societyId}/payments/{billId}/adjustments")
    Call<BigDecimal> getPaymentAdjustments(
            @Path("societyId") long societyId,
            @Path("billId") long billId
    );

    /**
     * A POST whose body is the List of flat ids; like getPaymentAdjustments, it replies with one
     * BigDecimal.
     */
    @POST("rest/societies/{societyId}/payments/group/adjustments")
    Call<BigDecimal> getGroupAdjustments(
            @Path("societyId") long societyId,
            @Body List<Long> flatId
    );

    /**
     * Same request as listBillSchedules except for the Cache-Control: no-cache header. That header
     * makes an installed OkHttp cache revalidate with the server rather than answer from a stored
     * response.
     */
    @GET("rest/societies/{societyId}/payment/schedules")
    @Headers("Cache-Control: no-cache")
    Call<List<SocietyBillSchedule>> listBillSchedulesFresh(
            @Path("societyId") long societyId
    );

    @GET("rest/societies/{societyId}/payment/schedules")
    Call<List<SocietyBillSchedule>> listBillSchedules(
            @Path("societyId") long societyId
    );

    @POST("rest/societies/{societyId}/payment/schedules")
    Call<SocietyBillSchedule> createSchedule(
            @Path("societyId") long societyId,
            @Body SocietyBillSchedule schedule
    );

    @PUT("rest/societies/{societyId}/payment/schedules")
    Call<SocietyBillSchedule> updateSchedule(
            @Path("societyId") long societyId,
            @Body SocietyBillSchedule schedule
    );

    @GET("rest/societies/{societyId}/payment/schedules/{scheduleId}/history")
    Call<List<HistoryItem>> getScheduleHistory(
            @Path("societyId") long societyId,
            @Path("scheduleId") long scheduleId
    );

    /**
     * instance is a plain long query value that is always sent.
     */
    @GET("rest/societies/{societyId}/payment/schedules/{scheduleId}/payments")
    Call<SchedulePayments> getSchedulePayments(
            @Path("societyId") long societyId,
            @Path("scheduleId") long scheduleId,
            @Query("instance") long instance
    );

    @GET("rest/societies/{societyId}/payment/import-config")
    Call<List<SocietyPaymentImportConfig>> listImportConfigs(
            @Path("societyId") long societyId
    );

    @POST("rest/societies/{societyId}/payment/import-config")
    Call<SocietyPaymentImportConfig> createImportConfig(
            @Path("societyId") long societyId,
            @Body SocietyPaymentImportConfig importConfig
    );

    @PUT("rest/societies/{societyId}/payment/import-config")
    Call<SocietyPaymentImportConfig> updateImportConfig(
            @Path("societyId") long societyId,
            @Body SocietyPaymentImportConfig importConfig
    );

    /**
     * A POST with no body: the two dates and fileCacheId are all query values, and the reply is a
     * SocietyPaymentImportRun.
     */
    @POST("rest/societies/{societyId}/payment/import-config/{configId}/imports")
    Call<SocietyPaymentImportRun> createImportRun(
            @Path("societyId")long societyId,
            @Path("configId") long configId,
            @Query("invoiceDate") long invoiceDate,
            @Query("dueDate") long dueDate,
            @Query("fileCacheId") long fileCacheId
    );

    /**
     * Paged by count and lastKnownId, both always sent because they are primitives.
     */
    @GET("rest/societies/{societyId}/payment/import-config/{configId}/imports")
    Call<List<SocietyPaymentImportRun>> listImportRuns(
            @Path("societyId") long societyId,
            @Path("configId") long configId,
            @Query("count") int count,
            @Query("lastKnownId") long lastKnownId
    );

    @POST("rest/societies/{societyId}/payments/{billId}/refund")
    Call<SocietyBill> refundPayment(
            @Path("societyId") long societyId,
            @Path("billId") long billId,
            @Body PaymentDetails paymentDetails
    );

    @GET
    Call<List<SocietyBill>> fetchBills(
            @Url String url
    );

    @Multipart
    @POST("rest/societies/{societyId}/payments/approval/import")
    Call<ResourceState> importApprovals(
            @Path("societyId") long societyId,
            @Part MultipartBody.Part file
    );
}
