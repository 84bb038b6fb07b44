/*
 * Declares the Retrofit endpoints for society-level work: the society record, licenses, tags,
 * settings, locations, connections, logs, imports, fences, documents, billing, dashboards, games,
 * SMS, meetings, purchase orders, TDS and API keys. Each method only builds a Call, and no request
 * goes out until it is executed or enqueued. Path placeholders are filled from @Path arguments by
 * name, and primitive @Query and @Header arguments are always sent. A failed response from any
 * call can be passed, with the same Retrofit instance, to ApiErrorParser.parseError.
 */
package app.api;

import com.branenex.model.AdminSocietyInfo;
import com.branenex.model.BillSettings;
import com.branenex.model.ExpenseOrder;
import com.branenex.model.FileInfo;
import com.branenex.model.Game;
import com.branenex.model.GamePlay;
import com.branenex.model.GeoFence;
import com.branenex.model.ItemAttribute;
import com.branenex.model.MobileDashboard;
import com.branenex.model.MobileDashboardSummary;
import com.branenex.model.PaymentHistory;
import com.branenex.model.ReferScheme;
import com.branenex.model.ResourceState;
import com.branenex.model.ServiceConnection;
import com.branenex.model.ServicePayment;
import com.branenex.model.SmsTemplate;
import com.branenex.model.SmsUsage;
import com.branenex.model.Society;
import com.branenex.model.SocietyApiKey;
import com.branenex.model.SocietyDataChangeInfo;
import com.branenex.model.SocietyDocument;
import com.branenex.model.SocietyImportData;
import com.branenex.model.SocietyLicense;
import com.branenex.model.SocietyLog;
import com.branenex.model.SocietyMeeting;
import com.branenex.model.SocietyReferral;
import com.branenex.model.SocietyRequests;
import com.branenex.model.SocietySettings;
import com.branenex.model.SocietySmsCost;
import com.branenex.model.SocietySmsRequest;
import com.branenex.model.SocietySmsSettings;
import com.branenex.model.SocietyTag;
import com.branenex.model.SuggestionSet;
import com.branenex.model.TdsComputation;
import com.branenex.model.TdsConfig;
import com.branenex.model.WorkLocation;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public interface SocietyApi {

    /**
     * The merchant token travels as a request header, not in the body.
     */
    @POST("rest/societies")
    Call<Society> createSociety(@Body Society society, @Header("x-merchant-token") String merchantToken);

    /**
     * merchantId is a primitive long, so the x-merchant-id header is always present, sent as its
     * decimal text.
     */
    @GET("rest/societies")
    Call<List<Society>> searchSocieties(@Query("filter") String filter, @Header("x-merchant-id") long merchantId, @Header("x-merchant-token") String merchantToken);

    /**
     * Unlike the rest of this interface, the path has no society id; only the filter narrows the
     * result.
     */
    @GET("rest/agent/societies")
    Call<List<AdminSocietyInfo>> listAgentSocieties(@Query("filter") String filter);

    /**
     * The path carries no id, so whatever identifies the society must be in the body.
     */
    @PUT("rest/societies")
    Call<Society> updateSociety(@Body Society society);

    @GET("rest/societies/{societyId}")
    Call<Society> getSociety(@Path("societyId") long id);

    /**
     * A List query is expanded into one include entry per element, so [1, 2] sends
     * include=1&include=2; an empty list sends none.
     */
    @GET("rest/societies/{societyId}/requests")
    Call<SocietyRequests> getRequests(@Path("societyId") long id, @Query("include") List<Integer> requests);

    /**
     * keys is expanded the same way, one keys entry per string.
     */
    @GET("rest/societies/{societyId}/changes")
    Call<SocietyDataChangeInfo> getDataChanges(@Path("societyId") long societyId, @Query("keys") List<String> keys);

    @GET("rest/users/{userId}/societies")
    Call<List<Society>> listUserSocieties(@Path("userId") long userId);

    @GET("rest/societies/{societyId}/license")
    Call<SocietyLicense> getLicense(@Path("societyId") long societyId);

    /**
     * The coupon is redeemed through a GET, with its code sent as a URL-encoded query value.
     */
    @GET("rest/societies/{societyId}/license/renew/coupon")
    Call<ResourceState> redeemLicenseCoupon(@Path("societyId") long societyId, @Query("code") String couponCode);

    /**
     * lastKnownId and count page through payments; both are primitives and therefore always sent.
     */
    @GET("rest/societies/{societyId}/license/payments")
    Call<List<ServicePayment>> listLicensePayments(@Path("societyId") long societyId, @Query("lastKnownId") long lastKnownId, @Query("count") int count);

    @GET("rest/societies/{societyId}/tags")
    Call<List<SocietyTag>> listTags(@Path("societyId") long societyId);

    @POST("rest/societies/{societyId}/tags")
    Call<SocietyTag> addTag(@Path("societyId") long societyId, @Body SocietyTag tag);

    /**
     * Sends the whole list in one body and gets a list back, unlike addTag, which posts one tag.
     */
    @POST("rest/societies/{societyId}/tags/multi")
    Call<List<SocietyTag>> createTags(@Path("societyId") long societyId, @Body List<SocietyTag> tags);

    /**
     * The path societyId and the requestSocietyId query are separate values, and both are sent on
     * every call.
     */
    @GET("rest/societies/{societyId}/settings")
    Call<SocietySettings> getSettings(@Path("societyId") long societyId, @Query("requestSocietyId") long requestSocietyId);

    @GET("rest/societies/{societyId}/settings/bill")
    Call<BillSettings> getBillSettings(@Path("societyId") long societyId, @Query("requestSocietyId") long requestSocietyId);

    @PUT("rest/societies/{societyId}/settings/bill")
    Call<BillSettings> updateBillSettings(@Path("societyId") long societyId, @Body BillSettings societySettings);

    @PUT("rest/societies/{societyId}/settings")
    Call<SocietySettings> updateSettings(@Path("societyId") long societyId, @Body SocietySettings societySettings);

    /**
     * The boolean is sent as the text true or false.
     */
    @GET("rest/societies/{societyId}/referral/scheme")
    Call<ReferScheme> getReferralScheme(@Path("societyId") long societyId, @Query("lightweight") boolean lightweight);

    @POST("rest/societies/{societyId}/referral")
    Call<SocietyReferral> addReferral(@Path("societyId") long societyId, @Body SocietyReferral referral);

    @GET("rest/suggestion/v2/societies/{societyId}")
    Call<List<SuggestionSet>> getSuggestions(@Path("societyId") long societyId, @Query("clientType") String clientType);

    @GET("rest/societies/{societyId}/locations")
    Call<List<WorkLocation>> listLocations(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/locations/{id}")
    Call<WorkLocation> getLocation(@Path("societyId") long societyId, @Path("id") long locationId);

    @POST("rest/societies/{societyId}/locations")
    Call<WorkLocation> addLocation(@Path("societyId") long societyId, @Body WorkLocation workLocation);

    /**
     * Here the location id is in the path as well as the body, while updateConnection below sends
     * only the body.
     */
    @PUT("rest/societies/{societyId}/locations/{id}")
    Call<WorkLocation> updateLocation(@Path("societyId") long societyId, @Path("id") long locationId, @Body WorkLocation workLocation);

    @GET("rest/societies/{societyId}/connections")
    Call<List<ServiceConnection>> listConnections(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/connections/{id}")
    Call<ServiceConnection> getConnection(@Path("societyId") long societyId, @Path("id") long connectionId);

    @POST("rest/societies/{societyId}/connections")
    Call<ServiceConnection> addConnection(@Path("societyId") long societyId, @Body ServiceConnection serviceConnection);

    @PUT("rest/societies/{societyId}/connections")
    Call<ServiceConnection> updateConnection(@Path("societyId") long societyId, @Body ServiceConnection serviceConnection);

    /**
     * All four paging and filter values are primitives, so marker, count, action and category are
     * sent on every call, even when no filter is wanted.
     */
    @GET("rest/societies/{societyId}/logs")
    Call<List<SocietyLog>> listLogs(@Path("societyId") long societyId, @Query("marker") long marker, @Query("count") int count, @Query("action") int actionFilter, @Query("category") int categoryFilter);

    @GET("rest/societies/{societyId}/logs/recover")
    Call<ResourceState> recoverLog(@Path("societyId") long societyId, @Query("logId") long logId);

    @GET("rest/societies/{societyId}/attributes/global")
    Call<List<ItemAttribute>> getGlobalAttributes(@Path("societyId") long societyId);

    /**
     * Multipart upload whose part is expected from a FileUtils builder, all of which name the
     * field file; dialCode rides along as a query value.
     */
    @Multipart
    @POST("rest/societies/{societyId}/import")
    Call<SocietyImportData> uploadSocietyImport(@Path("societyId") long societyId, @Part MultipartBody.Part file, @Query("dialCode") int dialCode);

    /**
     * Same URL as uploadSocietyImport, but this variant posts a converted SocietyImportData body
     * instead of a multipart file and returns a ResourceState.
     */
    @POST("rest/societies/{societyId}/import")
    Call<ResourceState> importSocietyData(@Path("societyId") long societyId, @Body SocietyImportData importData);

    @GET("rest/societies/{societyId}/fence")
    Call<List<GeoFence>> listGeoFences(@Path("societyId") long societyId);

    @POST("rest/societies/{societyId}/fence")
    Call<GeoFence> addGeoFence(@Path("societyId") long societyId, @Body GeoFence geoFence);

    @PUT("rest/societies/{societyId}/fence/{id}")
    Call<GeoFence> updateGeoFence(@Path("societyId") long societyId, @Path("id") long fenceId, @Body GeoFence geoFence);

    @GET("rest/societies/{societyId}/documents")
    Call<List<SocietyDocument>> listDocuments(@Path("societyId") long societyId, @Query("parentId") long parentId);

    /**
     * Same request as listDocuments plus Cache-Control: no-cache, which makes an HTTP cache
     * revalidate with the server instead of answering from a stored copy.
     */
    @GET("rest/societies/{societyId}/documents")
    @Headers({"Cache-Control: no-cache"})
    Call<List<SocietyDocument>> listDocumentsNoCache(@Path("societyId") long societyId, @Query("parentId") long parentId);

    @Multipart
    @POST("rest/societies/{societyId}/image")
    Call<ResourceState> uploadSocietyImage(@Path("societyId") long societyId, @Part MultipartBody.Part imageFile);

    /**
     * Posting one document returns a list, while updateDocument returns a single document; the
     * primitive fileCacheId is always sent.
     */
    @POST("rest/societies/{societyId}/documents")
    Call<List<SocietyDocument>> addDocument(@Path("societyId") long societyId, @Query("fileCacheId") long cacheId, @Body SocietyDocument document);

    @PUT("rest/societies/{societyId}/documents")
    Call<SocietyDocument> updateDocument(@Path("societyId") long societyId, @Query("fileCacheId") long cacheId, @Body SocietyDocument document);

    @POST("rest/societies/{societyId}/billing/preview")
    @Streaming
    Call<ResponseBody> previewBilling(@Path("societyId") long societyId, @Query("type") String billType, @Body BillSettings societySettings);

    /**
     * Like uploadSocietyImage, this takes one unnamed MultipartBody.Part, whose own field name is
     * used in the form.
     */
    @Multipart
    @POST("rest/societies/{societyId}/billing/image")
    Call<ResourceState> uploadBillingImage(@Path("societyId") long societyId, @Part MultipartBody.Part imageFile);

    @GET("rest/societies/{societyId}/dashboard/mobile/summary")
    Call<MobileDashboardSummary> getMobileDashboardSummary(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/dashboard/mobile")
    Call<MobileDashboard> getMobileDashboard(@Path("societyId") long societyId, @Query("flatId") long flatId);

    @GET("rest/societies/{societyId}/games/{gameId}")
    Call<Game> getGame(@Path("societyId") long societyId, @Path("gameId") long gameId);

    @POST("rest/societies/{societyId}/games/{gameId}")
    Call<Game> submitGamePlay(@Path("gameId") long gameId, @Path("societyId") long societyId, @Body GamePlay gamePlay);

    /**
     * rankMarker and count page through scores; listGlobalScores below takes the same arguments on
     * the global path.
     */
    @GET("rest/societies/{societyId}/games/{gameId}/score")
    Call<List<GamePlay>> listGameScores(@Path("societyId") long societyId, @Path("gameId") long gameId, @Query("rankMarker") int startRank, @Query("count") int count);

    @GET("rest/societies/{societyId}/games/{gameId}/score/global")
    Call<List<GamePlay>> listGlobalScores(@Path("societyId") long societyId, @Path("gameId") long gameId, @Query("rankMarker") int startRank, @Query("count") int count);

    @POST("rest/societies/{societyId}/sms")
    Call<SocietySmsRequest> sendSms(@Path("societyId") long societyId, @Body SocietySmsRequest smsRequest);

    /**
     * lastKnownId and count page through history in the same way as the payment listings.
     */
    @GET("rest/societies/{societyId}/sms/history")
    Call<List<SocietySmsRequest>> listSmsHistory(@Path("societyId") long societyId, @Query("lastKnownId") long lastKnownId, @Query("count") int count);

    @POST("rest/societies/{societyId}/sms/cost")
    Call<SocietySmsCost> addSmsCost(@Path("societyId") long societyId, @Body SocietySmsCost smsCost);

    @GET("rest/societies/{societyId}/sms/payments")
    Call<List<ServicePayment>> listSmsPayments(@Path("societyId") long societyId, @Query("lastKnownId") long lastKnownId, @Query("count") int count);

    /**
     * numDays goes out under the query name days.
     */
    @GET("rest/societies/{societyId}/sms/usage")
    Call<List<SmsUsage>> getSmsUsage(@Path("societyId") long societyId, @Query("days") int numDays);

    @GET("rest/societies/{societyId}/sms/settings")
    Call<SocietySmsSettings> getSmsSettings(@Path("societyId") long societyId);

    @PUT("rest/societies/{societyId}/sms/settings")
    Call<SocietySmsSettings> updateSmsSettings(@Path("societyId") long societyId, @Body SocietySmsSettings societySmsSettings);

    @GET("rest/societies/{societyId}/sms/templates")
    Call<List<SmsTemplate>> listSmsTemplates(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/sms/templates/{id}")
    Call<SmsTemplate> getSmsTemplate(@Path("societyId") long societyId, @Path("id") long id);

    /**
     * A POST with no body; the meeting is named only by the path.
     */
    @POST("rest/societies/{societyId}/meetings/{meetingId}/reminder")
    Call<ResourceState> sendMeetingReminder(@Path("societyId") long societyId, @Path("meetingId") long meetingId);

    /**
     * marker and count page through meetings, and the past flag is always sent as true or false.
     */
    @GET("rest/societies/{societyId}/meetings")
    Call<List<SocietyMeeting>> listMeetings(@Path("societyId") long societyId, @Query("marker") long marker, @Query("count") int count, @Query("past") boolean past);

    @GET("rest/societies/{societyId}/meetings/{meetingId}")
    Call<SocietyMeeting> getMeeting(@Path("societyId") long societyId, @Path("meetingId") long meetingId);

    /**
     * targetLang is sent as the lang query value and a SocietyMeeting is returned.
     */
    @GET("rest/societies/{societyId}/meetings/{meetingId}/translate")
    Call<SocietyMeeting> translateMeeting(@Path("societyId") long societyId, @Path("meetingId") long meetingId, @Query("lang") String targetLang);

    @GET("rest/societies/{societyId}/meetings/{meetingId}/attachments")
    Call<List<FileInfo>> listMeetingAttachments(@Path("societyId") long societyId, @Path("meetingId") long meetingId);

    /**
     * The meeting id is not in the path, and the primitive fileCacheId is always sent.
     */
    @PUT("rest/societies/{societyId}/meetings")
    Call<SocietyMeeting> updateMeeting(@Path("societyId") long societyId, @Body SocietyMeeting meeting, @Query("fileCacheId") long cacheId);
    
    /**
     * Approval goes through a GET, with approved and comment both in the query string; Retrofit
     * URL-encodes the comment and drops it when null.
     */
    @GET("rest/societies/{societyId}/purchase/orders/{orderId}/approve")
    Call<ExpenseOrder> approveOrder(@Path("societyId") long societyId, @Path("orderId") long orderId, @Query("approved") boolean approved, @Query("comment") String comment);

    @GET("rest/societies/{societyId}/accounts/tds")
    Call<List<TdsConfig>> listTdsConfigs(@Path("societyId") long societyId);

    @PUT("rest/societies/{societyId}/accounts/tds/{configId}")
    Call<TdsConfig> updateTdsConfig(@Path("societyId") long societyId, @Path("configId") long configId, @Body TdsConfig tdsConfig);

    /**
     * Posts an ExpenseOrder to the TDS config named in the path and returns a TdsComputation.
     */
    @POST("rest/societies/{societyId}/accounts/tds/{configId}/compute")
    Call<TdsComputation> computeTds(@Path("societyId") long societyId, @Path("configId") long configId, @Body ExpenseOrder expenseOrder);

    /**
     * Ten query values: startId and startDate map to idMarker and dateMarker, and startDate2 maps
     * to startDate. The eight primitives are always sent; only orderType and vendorName are
     * dropped when null.
     */
    @GET("rest/societies/{societyId}/purchase/orders")
    Call<List<ExpenseOrder>> listOrders(@Path("societyId") long societyId, @Query("idMarker") long startId, @Query("dateMarker") long startDate, @Query("count") int count, @Query("type") String orderType, @Query("state") int orderState, @Query("startDate") long startDate2, @Query("endDate") long endDate, @Query("vendorId") long vendorId, @Query("vendorType") int vendorType, @Query("vendorName") String vendorName);

    /**
     * fileCacheId comes after the body here; since binding is by annotation, the position matters
     * only to callers.
     */
    @POST("rest/societies/{societyId}/purchase/orders")
    Call<ExpenseOrder> createOrder(@Path("societyId") long societyId, @Body ExpenseOrder expenseOrder, @Query("fileCacheId") long cacheId);
    
    @PUT("rest/societies/{societyId}/purchase/orders")
    Call<ExpenseOrder> updateOrder(@Path("societyId") long societyId, @Body ExpenseOrder expenseOrder, @Query("fileCacheId") long cacheId);

    @GET("rest/societies/{societyId}/purchase/orders/{orderId}")
    Call<ExpenseOrder> getOrder(@Path("societyId") long societyId, @Path("orderId") long orderId);

    /**
     * Imports purchase orders from a single multipart file part.
     */
    @Multipart
    @POST("rest/societies/{societyId}/purchase/orders/import")
    Call<ResourceState> importOrders(@Path("societyId") long societyId, @Part MultipartBody.Part file);

    @GET("rest/societies/{societyId}/purchase/orders/{orderId}/attachments")
    Call<List<SocietyDocument>> listOrderAttachments(@Path("societyId") long societyId, @Path("orderId") long orderId);

    @GET("rest/societies/{societyId}/purchase/orders/{orderId}/history")
    Call<List<PaymentHistory>> getOrderPaymentHistory(@Path("societyId") long societyId, @Path("orderId") long orderId);

    @GET("rest/societies/{societyId}/apiKeys")
    Call<List<SocietyApiKey>> listApiKeys(@Path("societyId") long societyId);

    @POST("rest/societies/{societyId}/apiKeys")
    Call<SocietyApiKey> createApiKey(@Path("societyId") long societyId, @Body SocietyApiKey societyApiKey);

    /**
     * Like the other body-only updates, no key id appears in the path.
     */
    @PUT("rest/societies/{societyId}/apiKeys")
    Call<SocietyApiKey> updateApiKey(@Path("societyId") long societyId, @Body SocietyApiKey societyApiKey);

    /**
     * Unlike updateApiKey, this read names the key in the path.
     */
    @GET("rest/societies/{societyId}/apiKeys/{keyId}")
    Call<SocietyApiKey> getApiKey(@Path("societyId") long societyId, @Path("keyId") long keyId);

}
