/*
 * Retrofit interface for chat groups, their messages, their members and per-group subscriptions
 * within a society. Group calls are nested under a society path, while message reads and sends use
 * a shorter rest/chat/{groupId} path that needs only the group id. The message and member listings
 * page with a marker and a count sent as query parameters. Each method returns a Call that does
 * nothing until the caller executes or enqueues it.
 */
package app.api;

import com.branenex.model.ChatGroup;
import com.branenex.model.ChatGroupMember;
import com.branenex.model.ChatMessage;
import com.branenex.model.ResourceState;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChatService {
    @GET("rest/societies/{societyId}/chat")
    Call<List<ChatGroup>> getChatGroups(@Path("societyId")
                                                long societyId);

    /**
     * Uses POST on the society chat path, the same path that createChatGroup sends with PUT, so
     * the HTTP verb alone tells the two requests apart.
     */
    @POST("rest/societies/{societyId}/chat")
    Call<ChatGroup> updateChatGroup(@Body
                                            ChatGroup group,
                                    @Path("societyId")
                                            long societyId);

    /**
     * Besides the group body, sends a long fileCacheId as a query parameter; the society id is the
     * first argument here but the last in updateChatGroup.
     */
    @PUT("rest/societies/{societyId}/chat")
    Call<ChatGroup> createChatGroup(@Path("societyId")
                                            long societyId,
                                    @Body
                                            ChatGroup group,
                                    @Query("fileCacheId")
                                            long fileCacheId);

    @GET("rest/societies/{societyId}/chat/{groupId}")
    Call<ChatGroup> getChatGroup(@Path("societyId")
                                        long societyId,
                                 @Path("groupId")
                                         long groupId);

    /**
     * Pages through messages: marker and count are long query values, and the history flag is
     * written as true or false, e.g. messages?marker=0&count=20&history=true.
     */
    @GET("rest/chat/{groupId}/messages")
    Call<List<ChatMessage>> getChatMessages(@Path("groupId")
                                                    long groupId, @Query("marker")
                                                                   long marker,
                                            @Query("count")
                                                    long count,
                                            @Query("history")
                                                    boolean history);

    /**
     * Combines a JSON message body with a fileCacheId query value in one POST; the group id alone
     * identifies the target path.
     */
    @POST("rest/chat/{groupId}/messages")
    Call<ChatMessage> sendChatMessage(@Path("groupId")
                                              long groupId,
                                      @Body
                                              ChatMessage message,
                                      @Query("fileCacheId")
                                              long fileCacheId);

    /**
     * Pages members with marker and count like getChatMessages, except that count is an int here
     * and the path also needs the society id.
     */
    @GET("rest/societies/{societyId}/chat/{groupId}/members")
    Call<List<ChatGroupMember>> getChatGroupMembers(@Path("societyId")
                                                            long societyId, @Path("groupId")
                                                                             long groupId,
                                                    @Query("marker")
                                                            long marker,
                                                    @Query("count")
                                                            int count);

    @POST("rest/societies/{societyId}/chat/{groupId}/members")
    Call<ChatGroupMember> addChatGroupMember(@Body
                                                     ChatGroupMember member,
                                             @Path("societyId")
                                                     long societyId,
                                             @Path("groupId")
                                                     long groupId);

    /**
     * Reads from a v2 subscription path; setChatSubscription posts to the same path.
     */
    @GET("rest/societies/{societyId}/chat/{groupId}/v2/subscription")
    Call<ResourceState> getChatSubscription(@Path("societyId")
                                                    long societyId, @Path("groupId")
                                                                     long groupId);

    /**
     * A single endpoint handles both directions: unsubscribe=true is sent to leave and false to
     * join, and the new state comes back as a ResourceState.
     */
    @POST("rest/societies/{societyId}/chat/{groupId}/v2/subscription")
    Call<ResourceState> setChatSubscription(@Path("societyId")
                                                    long societyId,
                                            @Path("groupId")
                                                    long groupId,
                                            @Query("unsubscribe")
                                                    boolean unsubscribe);

    /**
     * The lang string is URL-encoded into the query, and the response is a full ChatMessage object
     * rather than bare text.
     */
    @GET("rest/societies/{societyId}/chat/message/{messageId}/translate")
    Call<ChatMessage> translateMessage(@Path("societyId")
                                               long societyId,
                                       @Path("messageId")
                                               long messageId,
                                       @Query("lang")
                                               String lang);
}
