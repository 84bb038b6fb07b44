/*
 * Retrofit interface for intercom endpoints scoped to a society: starting, fetching and answering
 * calls, adding or removing servers on a call, listing contacts and reading the call log. Each
 * method only returns a Retrofit Call, which the caller must execute or enqueue.
 */
package com.branenex.app;

import com.branenex.model.CallContact;
import com.branenex.model.DataCall;
import com.branenex.model.DataCallDescriptor;
import com.branenex.model.DataCallServer;
import com.branenex.model.ResourceState;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import retrofit2.Call;

public interface IntercomApi {

    @POST("rest/societies/{societyId}/intercom/call")
    Call<DataCall> startCall(@Path("societyId") long societyId, @Body DataCallDescriptor value);

    @GET("rest/societies/{societyId}/intercom/{callId}")
    Call<DataCallDescriptor> getCall(@Path("societyId") long societyId, @Path("callId") long callId);

    @POST("rest/societies/{societyId}/intercom/{callId}/answer")
    Call<DataCall> answerCall(@Path("societyId") long societyId, @Path("callId") long callId, @Body DataCallDescriptor value);

    @POST("rest/societies/{societyId}/intercom/{callId}/addServer")
    Call<ResourceState> addServer(@Path("societyId") long societyId, @Path("callId") long callId, @Body DataCallServer value);

    /**
     * Sends the whole list of servers as one JSON body rather than one request per server.
     */
    @POST("rest/societies/{societyId}/intercom/{callId}/removeServers")
    Call<ResourceState> removeServers(@Path("societyId") long societyId, @Path("callId") long callId, @Body List<DataCallServer> value);

    @GET("rest/societies/{societyId}/intercom/contacts")
    Call<List<CallContact>> getContacts(@Path("societyId") long societyId);

    /**
     * The filter, marker and count query parameters are all sent. Marker is a primitive long and
     * count a primitive int, so neither can be left out.
     */
    @GET("rest/societies/{societyId}/intercom/log")
    Call<List<DataCall>> getCallLog(@Path("societyId") long societyId, @Query("filter") String filter, @Query("marker") long marker, @Query("count") int count);
}
