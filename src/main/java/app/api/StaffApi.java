/*
 * Retrofit interface covering society members, member tokens and requests, society and apartment
 * staff, staff images and ID proofs, attendance, flat assignments, comments, identification
 * approval and emergency contacts. Paths are relative to ApiClient's base URL, and every request
 * also gets the user, client-type and time-zone values the client's interceptor adds. A proxy
 * comes from ApiClient.create, and each returned Call can be started by an ApiCallback.
 */
package app.api;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentStaff;
import com.branenex.model.ApartmentStaffDetails;
import com.branenex.model.AttendanceDetailed;
import com.branenex.model.EmergencyContact;
import com.branenex.model.FileInfo;
import com.branenex.model.ManageSocietyMemberRequest;
import com.branenex.model.MemberDirectoryItem;
import com.branenex.model.ResourceState;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberSummary;
import com.branenex.model.SocietyStaff;
import com.branenex.model.StaffComment;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

import okhttp3.MultipartBody;

import retrofit2.Call;

public interface StaffApi {
    @GET("rest/apartments/{apartmentId}/staff")
    Call<List<ApartmentStaffDetails>> getApartmentStaff(@Path("apartmentId") long apartmentId);

    /**
     * Both token endpoints, fetch and renew, are plain GETs that return a ResourceState.
     */
    @GET("rest/societies/{societyId}/members/token")
    Call<ResourceState> getMemberToken(@Path("societyId") long societyId);
    @GET("rest/societies/{societyId}/members/token/renew")
    Call<ResourceState> renewMemberToken(@Path("societyId") long societyId);
    @GET("rest/societies/{societyId}/members")
    Call<List<SocietyMemberDetail>> getMembers(@Path("societyId") long societyId);
    /**
     * Same endpoint as getMembers, but no-cache forces revalidation instead of a cached response.
     */
    @Headers("Cache-Control: no-cache")
    @GET("rest/societies/{societyId}/members")
    Call<List<SocietyMemberDetail>> getMembersNoCache(@Path("societyId") long societyId);
    /**
     * Retrofit omits a null memberType from the query string.
     */
    @GET("rest/societies/{societyId}/members/directory")
    Call<List<MemberDirectoryItem>> getMemberDirectory(@Path("societyId") long societyId,
                                                       @Query("memberType") String memberType);
    @Headers("Cache-Control: no-cache")
    @GET("rest/societies/{societyId}/members/directory")
    Call<List<MemberDirectoryItem>> getMemberDirectoryNoCache(@Path("societyId") long societyId,
                                                              @Query("memberType") String memberType);
    @POST("rest/societies/{societyId}/members")
    Call<SocietyMemberDetail> createMember(@Path("societyId") long societyId, @Body SocietyMemberDetail member);
    @GET("rest/societies/{societyId}/members/{userId}")
    Call<SocietyMemberDetail> getMember(@Path("societyId") long societyId, @Path("userId") long userId);
    @GET("rest/societies/{societyId}/members/{userId}/summary")
    Call<SocietyMemberSummary> getMemberSummary(@Path("societyId") long societyId, @Path("userId") long userId);
    /**
     * The user goes in a query parameter, not the path, and the reference travels in the JSON
     * body.
     */
    @POST("rest/societies/{societyId}/members/on-board/reminder")
    Call<ResourceState> sendMemberReminder(@Path("societyId") long societyId, @Query("userId") long userId, @Body ShallowReference resourceReference);

    @GET("rest/societies/{societyId}/staff")
    Call<List<SocietyStaff>> getStaff(@Path("societyId") long societyId);
    @GET
    Call<List<SocietyStaff>> getStaffByUrl(@Url String url);
    /**
     * fingerprints is a primitive and is always sent, alongside the staff record in the body.
     */
    @POST("rest/societies/{societyId}/staff")
    Call<SocietyStaff> createStaff(@Path("societyId") long societyId, @Query("fingerprints") long fingerprints, @Body SocietyStaff societyStaff);
    @GET("rest/societies/{societyId}/staff/{staffId}")
    Call<SocietyStaff> getStaffMember(@Path("societyId") long societyId, @Path("staffId") long staffId);
    @GET("rest/societies/{societyId}/staff/{staffId}/flats")
    Call<List<Apartment>> getStaffFlats(@Path("societyId") long societyId, @Path("staffId") long staffId);
    /**
     * Single-part upload; the form field name and file come from the Part the caller builds, not
     * from the parameter name.
     */
    @Multipart
    @POST("rest/staff/{staffId}/image")
    Call<FileInfo> uploadStaffImage(@Path("staffId") long staffId, @Query("societyId") long societyId, @Part MultipartBody.Part meetingRequestOptions);
    @Multipart
    @POST("rest/staff/{staffId}/id-proof")
    Call<FileInfo> uploadStaffIdProof(@Path("staffId") long staffId, @Query("societyId") long societyId, @Part MultipartBody.Part meetingRequestOptions);
    /**
     * The Java names startTime and endTime map to the query names startUtc and endUtc.
     */
    @GET("rest/staff/{staffId}/attendance/detailed")
    Call<AttendanceDetailed> getStaffAttendance(@Path("staffId") long staffId, @Query("startUtc") long startTime, @Query("endUtc") long endTime);
    /**
     * Update uses PUT on the same path as createStaff's POST.
     */
    @PUT("rest/societies/{societyId}/staff")
    Call<SocietyStaff> updateStaff(@Path("societyId") long societyId, @Query("fingerprints") long fingerprints, @Body SocietyStaff staff);
    @POST("rest/apartments/{flatId}/staff")
    Call<ApartmentStaff> createApartmentStaff(@Path("flatId") long flatId, @Body ApartmentStaff apartmentStaff);
    @GET("rest/societies/{societyId}/contacts/emergency")
    Call<List<EmergencyContact>> getEmergencyContacts(@Path("societyId") long societyId);
    @POST("rest/societies/{societyId}/contacts/emergency")
    Call<EmergencyContact> createEmergencyContact(@Path("societyId") long societyId, @Body EmergencyContact contact);
    @PUT("rest/societies/{societyId}/contacts/emergency")
    Call<EmergencyContact> updateEmergencyContact(@Path("societyId") long societyId, @Body EmergencyContact contact);

    /**
     * The assignments are sent as one JSON array.
     */
    @POST("rest/staff/{staffId}/flats")
    Call<ResourceState> assignStaffFlats(@Path("staffId") long staffId, @Body List<ApartmentStaff> assignments);

    @POST("rest/societies/{societyId}/staff/{staffId}/comments")
    Call<StaffComment> createStaffComment(@Path("societyId") long societyId, @Path("staffId") long staffId,
                                          @Body StaffComment comment);

    @GET("rest/societies/{societyId}/staff/{staffId}/comments")
    Call<List<StaffComment>> getStaffComments(@Path("societyId") long societyId, @Path("staffId") long staffId);

    /**
     * Approval is a GET that carries its decision in the query; a null reason is left out.
     */
    @GET("rest/societies/{societyId}/staff/{staffId}/identification/approve")
    Call<SocietyStaff> approveStaffIdentification(@Path("societyId") long societyId, @Path("staffId") long societyStaffId,
                                                  @Query("approve") boolean approve, @Query("reason") String reason);

    @PUT("rest/societies/{societyId}/members/{userId}")
    Call<SocietyMemberDetail> updateMember(@Path("societyId") long societyId,
                                           @Path("userId") long userId,
                                           @Body SocietyMemberDetail detail);
    @POST("rest/societies/{societyId}/members/requests")
    Call<ManageSocietyMemberRequest> createMemberRequest(@Path("societyId") long societyId, @Body ManageSocietyMemberRequest object);
    /**
     * With Void, the response body is not converted; only the status matters.
     */
    @POST("rest/societies/{societyId}/members/requests/{requestId}")
    Call<Void> deleteMemberRequest(@Path("societyId") long societyId, @Path("requestId") long requestId);
    /**
     * Gson serializes the String body as a JSON string literal, quotes included, not as raw text.
     */
    @POST("rest/societies/{societyId}/members/{userId}/resetPassword")
    Call<ResourceState> resetMemberPassword(@Path("societyId") long societyId,
                                            @Path("userId") long userId,
                                            @Body String password);

}
