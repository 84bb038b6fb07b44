/*
 * Retrofit interface for gate operations: registering visitors and verifying them by OTP,
 * approving or keeping them at the gate, face and fingerprint lookups, expected visitors, parcels,
 * gatekeepers and gate settings. Several calls carry a cacheId query value next to a body or a
 * lookup, and listings page with a marker and a count. Calls that act on one flat take flatId
 * either as a path segment or as a query value. Each method returns a Call that sends nothing
 * until it is executed or enqueued.
 */
package app.api;

import com.branenex.model.ExpectedVisitor;
import com.branenex.model.GateKeeper;
import com.branenex.model.MemberGateEntry;
import com.branenex.model.MemberParcel;
import com.branenex.model.ResourceState;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorPurpose;
import com.branenex.model.VisitorSearchResult;
import com.branenex.model.VisitorSettings;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface VisitorService {
    /**
     * The visitor travels as the JSON body and cacheId as a query value, e.g.
     * rest/visitor?cacheId=5.
     */
    @POST("rest/visitor")
    Call<Visitor> addVisitor(@Query("cacheId")
                                    long cacheId,
                            @Body
                                    Visitor visitor);

    /**
     * The otp string is URL-encoded into the query, and the result is the whole Visitor rather
     * than a flag.
     */
    @GET("rest/visitor/{visitorId}/otp/verify")
    Call<Visitor> verifyVisitorOtp(@Path("visitorId")
                                          long visitorId,
                                  @Query("otp")
                                          String otp);

    @GET("rest/visitor/{visitorId}/otp/resend")
    Call<ResourceState> resendVisitorOtp(@Path("visitorId")
                                                long visitorId);

    /**
     * The caller provides the entire URL, which Retrofit resolves against the base URL when it is
     * relative, so any path or query parameters must already be inside it.
     */
    @GET
    Call<List<Visitor>> getVisitorsByUrl(@Url
                                                String url);

    /**
     * Sent as GET with no body; flatId and the int state are passed as query values, e.g.
     * approve?flatId=12&state=1.
     */
    @GET("rest/visitor/{visitorId}/approve")
    Call<Visitor> approveVisitor(@Path("visitorId")
                                        long visitorId,
                                @Query("flatId")
                                        long flatId,
                                @Query("state")
                                        int state);

    /**
     * The user segment is a literal 0. The flatId and the two paging markers are query values,
     * with dateMarker kept separate from marker.
     */
    @GET("rest/users/0/societies/{societyId}/visitor")
    Call<List<Visitor>> getUserVisitors(@Path("societyId")
                                                long societyId,
                                        @Query("flatId") long flatId, @Query("marker")
                                                                     long marker,
                                        @Query("dateMarker")
                                                long dateMarker,
                                        @Query("count")
                                                int count);

    /**
     * inOnly is written as true or false, and type is an int code passed through unchanged to the
     * query string.
     */
    @GET("rest/societies/{societyId}/visitor")
    Call<List<Visitor>> getSocietyVisitors(@Path("societyId")
                                                   long societyId,
                                           @Query("marker") long marker,
                                           @Query("count")
                                                   int count,
                                           @Query("inOnly") boolean inOnly,
                                           @Query("type") int type);

    @GET("rest/societies/{societyId}/visitor/find")
    Call<List<Visitor>> searchVisitors(@Path("societyId")
                                               long societyId,
                                       @Query("type")
                                               int type,
                                       @Query("queryText")
                                               String queryText);

    /**
     * Returns a VisitorSearchResult instead of a list, and it also sends the gate number with the
     * query text.
     */
    @GET("rest/societies/{societyId}/visitor/find/context/new")
    Call<VisitorSearchResult> searchVisitorContext(@Path("societyId")
                                                           long societyId,
                                                   @Query("queryText")
                                                           String queryText,
                                                   @Query("gateNo") int gateNo);

    /**
     * The int dialCode and the mobile string are sent as separate query values rather than being
     * joined into one number.
     */
    @GET("rest/societies/{societyId}/visitor/find/quick")
    Call<Visitor> findVisitorQuick(@Path("societyId")
                                           long societyId,
                                   @Query("dialCode")
                                           int dialCode,
                                   @Query("mobile")
                                           String mobile);

    /**
     * Unlike the two flat-scoped gate calls below, this takes societyId as a query value and has
     * no flat segment in its path.
     */
    @GET("rest/visitor/{visitorId}/parcel/keepAtGate")
    Call<Visitor> keepParcelAtGate(@Path("visitorId")
                                          long visitorId,
                                  @Query("societyId")
                                          long societyId);

    /**
     * The visitor and flat ids both go in the path, and there is no query string or body.
     */
    @GET("rest/visitor/{visitorId}/flat/{flatId}/rejectAtGate")
    Call<Visitor> rejectVisitorAtGate(@Path("visitorId")
                                             long visitorId,
                                     @Path("flatId")
                                             long flatId);

    @GET("rest/visitor/{visitorId}/flat/{flatId}/keepAtGate")
    Call<Visitor> keepVisitorAtFlatGate(@Path("visitorId")
                                               long visitorId,
                                       @Path("flatId") long flatId);

    /**
     * No visitor id appears in the request; the society, the staff member and the cacheId are all
     * sent as query values.
     */
    @GET("rest/visitor/faceRecognition/report")
    Call<ResourceState> reportFaceRecognition(@Query("societyId")
                                                     long societyId,
                                              @Query("staffId")
                                                      long staffId,
                                              @Query("cacheId")
                                                      long cacheId);

    @GET("rest/visitor/faceRecognition/search")
    Call<Visitor> searchVisitorByFace(@Query("societyId")
                                             long societyId,
                                     @Query("cacheId")
                                             long cacheId,
                                     @Query("entryGate")
                                             int entryGate);

    /**
     * Takes both an entryGate and an exitGate, where searchVisitorByFace sends only an entryGate.
     */
    @GET("rest/visitor/fingerPrint")
    Call<Visitor> getVisitorByFingerprint(@Query("societyId")
                                                 long societyId,
                                         @Query("cacheId")
                                                 long cacheId,
                                         @Query("entryGate")
                                                 int entryGate,
                                         @Query("exitGate")
                                                 int exitGate);

    @GET("rest/visitor/{visitorId}")
    Call<Visitor> getVisitor(@Path("visitorId")
                                    long visitorId,
                            @Query("societyId")
                                    long societyId);

    /**
     * The path already contains updateEndTime=true, and Retrofit appends cacheId and xid to it,
     * giving rest/visitor?updateEndTime=true&cacheId=1&xid=2.
     */
    @PUT("rest/visitor?updateEndTime=true")
    Call<Visitor> updateVisitorEndTime(@Query("cacheId") long cacheId,
                                   @Query("xid") long xid,
                                   @Body
                                           Visitor visitor);

    /**
     * Uses PUT for a single ExpectedVisitor, while addExpectedVisitors uses POST on the same path
     * with a list body and gets a list back.
     */
    @PUT("rest/visitor/expected")
    Call<ExpectedVisitor> addExpectedVisitor(@Query("cacheId")
                                                    long cacheId,
                                            @Body
                                                    ExpectedVisitor visitor);

    @POST("rest/visitor/expected")
    Call<List<ExpectedVisitor>> addExpectedVisitors(@Query("cacheId") long cacheId,
            @Body List<ExpectedVisitor> visitors);

    @GET("rest/users/0/societies/{societyId}/visitor/expected")
    Call<List<ExpectedVisitor>> getExpectedVisitors(@Path("societyId") long societyId);

    @GET("rest/visitor/purposes")
    Call<List<VisitorPurpose>> getVisitorPurposes(@Query("societyId") long societyId,
            @Query("flatId") long flatId);

    /**
     * Both a path societyId and a memberSocietyId query value are sent, and type is a free string
     * rather than an int code.
     */
    @GET("rest/societies/{societyId}/visitor/member")
    Call<MemberGateEntry> getMemberGateEntry(@Path("societyId") long societyId,
            @Query("memberSocietyId") long memberSocietyId,
            @Query("userId") long userId,
            @Query("type") String type,
            @Query("gateNo") int gateNo);

    @GET("rest/visitor/parcel/{userParcelId}")
    Call<MemberParcel> getMemberParcel(@Path("userParcelId") long userParcelId,
            @Query("societyId") long societyId);

    @GET("rest/societies/{societyId}/gatekeepers")
    Call<List<GateKeeper>> getGatekeepers(@Path("societyId") long societyId);

    /**
     * The gatekeeper id is in the path here, whereas addGatekeeper uses POST on the collection
     * path with only a body.
     */
    @PUT("rest/societies/{societyId}/gatekeepers/{id}")
    Call<GateKeeper> updateGatekeeper(@Path("societyId") long societyId, @Path("id") long id,
            @Body GateKeeper gateKeeper);

    @POST("rest/societies/{societyId}/gatekeepers")
    Call<GateKeeper> addGatekeeper(@Path("societyId") long societyId,
            @Body GateKeeper gateKeeper);

    /**
     * marker and count page the register, and startDay and endDay are long query values that bound
     * the day range.
     */
    @GET("rest/societies/{societyId}/visitor/member-register")
    Call<List<MemberGateEntry>> getMemberRegister(@Path("societyId") long societyId,
            @Query("marker") long marker, @Query("count") int count,
            @Query("startDay") long startDay, @Query("endDay") long endDay);

    /**
     * Sends a ResourceState as the POST body and receives a ResourceState in reply.
     */
    @POST("rest/societies/{societyId}/visitor/canDoLogout")
    Call<ResourceState> checkCanLogout(@Path("societyId") long societyId,
            @Body ResourceState state);

    @GET("rest/societies/{societyId}/visitor/member/counts")
    Call<ResourceState> getVisitorMemberCounts(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/gatekeepers/settings")
    Call<VisitorSettings> getGateSettings(@Path("societyId") long societyId);

    /**
     * Uses PUT on the same settings path that getGateSettings reads, and the response returns the
     * settings object.
     */
    @PUT("rest/societies/{societyId}/gatekeepers/settings")
    Call<VisitorSettings> updateGateSettings(@Path("societyId") long societyId,
            @Body VisitorSettings settings);
}
