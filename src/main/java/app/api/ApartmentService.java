/*
 * Retrofit interface for the HTTP endpoints that read and change apartments, their members,
 * attributes, documents, history and society-wide apartment listings. Retrofit generates the
 * implementation, and each method returns an unexecuted Call that the caller must execute or
 * enqueue before any request is sent. A Call is single-use. @Path arguments fill the matching
 * placeholders, @Query arguments become URL query parameters, and @Body objects are serialized by
 * the converter configured on the Retrofit instance.
 */
package app.api;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentDocument;
import com.branenex.model.ApartmentMember;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ChatGroup;
import com.branenex.model.FlatChangeHistory;
import com.branenex.model.FlatDirectoryItem;
import com.branenex.model.FlatDocVerifyRequest;
import com.branenex.model.FlatTreeResult;
import com.branenex.model.ItemAttribute;
import com.branenex.model.ResourceState;
import com.branenex.model.ShallowReference;
import com.branenex.model.UserApartment;
import com.branenex.model.UserFlatSummary;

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

public interface ApartmentService {
    /**
     * The user segment is a literal 0 rather than a parameter, so this call takes no ids, unlike
     * getUserApartmentsInSociety, which takes both the society and the user id.
     */
    @GET("rest/users/0/apartments")
    Call<List<Apartment>> getCurrentUserApartments();

    @GET("rest/societies/{societyId}/members/{userId}/apartments")
    Call<List<Apartment>> getUserApartmentsInSociety(@Path("societyId") long societyId, @Path("userId") long userId);

    /**
     * Same path as getUserApartmentsInSociety plus a v2 suffix, but the response is deserialized
     * into UserApartment objects instead of Apartment.
     */
    @GET("rest/societies/{societyId}/members/{userId}/apartments/v2")
    Call<List<UserApartment>> getUserApartmentsV2(@Path("societyId") long societyId, @Path("userId") long userId);

    @GET("rest/apartments/{flatId}/summary")
    Call<UserFlatSummary> getFlatSummary(@Path("flatId") long flatId);

    @GET("rest/apartments/{flatId}/attributes")
    Call<List<ItemAttribute>> getFlatAttributes(@Path("flatId") long flatId);

    /**
     * Uses POST on the same path that getFlatAttributes reads with GET; the HTTP verb is the only
     * difference between the two requests.
     */
    @POST("rest/apartments/{flatId}/attributes")
    Call<ItemAttribute> addFlatAttribute(@Path("flatId") long flatId, @Body ItemAttribute attribute);

    /**
     * Scoped to the society and the attributeId, not to a flat, so no flatId is part of this
     * request.
     */
    @PUT("rest/societies/{societyId}/attributes/global/{attributeId}")
    Call<ItemAttribute> updateGlobalAttribute(@Path("societyId") long societyId,
            @Path("attributeId") long attributeId, @Body ItemAttribute attribute);

    @GET("rest/apartments/{apartmentId}/members")
    Call<List<ApartmentMemberDetail>> getApartmentMembers(@Path("apartmentId") long apartmentId);

    @GET("rest/apartments/{apartmentId}/members/{memberId}")
    Call<ApartmentMemberDetail> getApartmentMember(@Path("apartmentId") long apartmentId,
            @Path("memberId") long memberId);

    /**
     * Takes flatId and userId, while the neighbouring member calls take apartmentId and memberId;
     * each is a plain long substituted into the URL.
     */
    @PUT("rest/apartments/{flatId}/members/{userId}")
    Call<ApartmentMember> updateApartmentMember(@Path("flatId") long flatId, @Path("userId") long userId,
            @Body ApartmentMember member);

    /**
     * Sent as PUT to a fixed add segment, so the member is described only by the serialized body.
     */
    @PUT("rest/apartments/{apartmentId}/members/add")
    Call<ApartmentMemberDetail> addApartmentMember(@Path("apartmentId") long apartmentId,
            @Body ApartmentMemberDetail member);

    @GET("rest/apartments/{apartmentId}/history")
    Call<List<FlatChangeHistory>> getApartmentHistory(@Path("apartmentId") long apartmentId);

    @GET("rest/apartments/{apartmentId}")
    Call<Apartment> getApartment(@Path("apartmentId") long apartmentId);

    /**
     * The path carries no id, so the request identifies the apartment only through the serialized
     * body.
     */
    @PUT("rest/apartments")
    Call<Apartment> updateApartment(@Body Apartment apartment);

    /**
     * Uses POST on a separate add path, whereas updateApartment uses PUT on the bare collection
     * path.
     */
    @POST("rest/apartments/add")
    Call<Apartment> addApartment(@Body Apartment apartment);

    @GET("rest/societies/{societyId}/apartments")
    Call<List<Apartment>> getSocietyApartments(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/apartments/members")
    Call<List<ApartmentMemberDetail>> getSocietyApartmentMembers(@Path("societyId") long societyId);

    /**
     * Same endpoint as getSocietyApartments, but the no-cache header makes the HTTP cache
     * revalidate with the server instead of answering from a stored response.
     */
    @Headers("Cache-Control: no-cache")
    @GET("rest/societies/{societyId}/apartments")
    Call<List<Apartment>> getSocietyApartments2(@Path("societyId") long societyId);

    /**
     * The int goes out as a query parameter; for example, apartment 7 with count 10 requests
     * rest/apartments/7/documents?count=10.
     */
    @GET("rest/apartments/{apartmentId}/documents")
    Call<List<ApartmentDocument>> getApartmentDocuments(@Path("apartmentId") long apartmentId,
            @Query("count") int count);

    @GET("rest/apartments/{apartmentId}/documents/{documentId}")
    Call<ApartmentDocument> getApartmentDocument(@Path("apartmentId") long apartmentId,
            @Path("documentId") long documentId);

    /**
     * Multipart request with two parts: the ApartmentDocument serialized as the part named
     * document, and a MultipartBody.Part built by the caller, which supplies the file's part name
     * and headers.
     */
    @Multipart
    @POST("rest/apartments/{apartmentId}/documents")
    Call<ApartmentDocument> uploadApartmentDocument(@Path("apartmentId") long apartmentId,
                                                    @Part("document") ApartmentDocument document,
                                                    @Part MultipartBody.Part file);

    @GET("rest/societies/{societyId}/apartments/{apartmentId}/isDefaulter")
    Call<ResourceState> getDefaulterState(@Path("societyId") long societyId,
            @Path("apartmentId") long apartmentId);

    @GET("rest/societies/{societyId}/apartments/{apartmentId}/chat")
    Call<ChatGroup> getApartmentChat(@Path("societyId") long societyId,
            @Path("apartmentId") long apartmentId);

    @GET("rest/societies/{societyId}/apartments/public")
    Call<List<ShallowReference>> getPublicApartments(@Path("societyId") long societyId);

    @GET("rest/societies/{societyId}/apartments/directory")
    Call<List<FlatDirectoryItem>> getApartmentDirectory(@Path("societyId") long societyId);

    /**
     * The no-cache variant of getApartmentDirectory: same path and result type, but the response
     * is revalidated with the server rather than read from cache.
     */
    @Headers("Cache-Control: no-cache")
    @GET("rest/societies/{societyId}/apartments/directory")
    Call<List<FlatDirectoryItem>> getApartmentDirectoryNoCache(@Path("societyId") long societyId);

    /**
     * The boolean is written into the query string, so true produces tree?floorGroup=true.
     */
    @GET("rest/societies/{societyId}/apartments/tree")
    Call<FlatTreeResult> getApartmentTree(@Path("societyId") long societyId,
            @Query("floorGroup") boolean floorGroup);

    @GET("rest/societies/{societyId}/apartments/documents/{documentId}/request")
    Call<FlatDocVerifyRequest> getDocumentRequest(@Path("societyId") long societyId,
            @Path("documentId") long documentId);

    /**
     * Call<Void> discards the response body. The comment travels in the query string, so Retrofit
     * URL-encodes it and drops the parameter when it is null.
     */
    @POST("rest/societies/{societyId}/apartments/documents/requests/{requestId}")
    Call<Void> replyToDocumentRequest(@Path("societyId") long societyId,
            @Path("requestId") long requestId,
            @Query("comment") String comment);
}
