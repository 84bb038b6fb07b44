package com.branenex.app;

import com.branenex.model.CallContact;
import com.branenex.model.DataCall;
import com.branenex.model.DataCallDescriptor;
import com.branenex.model.DataCallServer;
import com.branenex.model.ResourceState;

import java.util.List;

import la.a_2;
import la.f_2;
import la.o_2;
import la.s_2;
import la.t_2;

import retrofit2.b_2;

/**
 * Retrofit endpoints for intercom calls, all scoped by the society id in the path.
 */
public interface IntercomApi {

    @o_2("rest/societies/{societyId}/intercom/call")
    b_2<DataCall> startCall(@s_2("societyId") long societyId, @a_2 DataCallDescriptor value);

    @f_2("rest/societies/{societyId}/intercom/{callId}")
    b_2<DataCallDescriptor> getCall(@s_2("societyId") long societyId, @s_2("callId") long callId);

    /**
     * Answering sends a descriptor and returns the same call model that startCall returns.
     */
    @o_2("rest/societies/{societyId}/intercom/{callId}/answer")
    b_2<DataCall> answerCall(@s_2("societyId") long societyId, @s_2("callId") long callId, @a_2 DataCallDescriptor value);

    @o_2("rest/societies/{societyId}/intercom/{callId}/addServer")
    b_2<ResourceState> addServer(@s_2("societyId") long societyId, @s_2("callId") long callId, @a_2 DataCallServer value);

    /**
     * Takes a list, so several servers can be removed in one request, while addServer adds one at
     * a time.
     */
    @o_2("rest/societies/{societyId}/intercom/{callId}/removeServers")
    b_2<ResourceState> removeServers(@s_2("societyId") long societyId, @s_2("callId") long callId, @a_2 List<DataCallServer> value);

    @f_2("rest/societies/{societyId}/intercom/contacts")
    b_2<List<CallContact>> getContacts(@s_2("societyId") long societyId);

    /**
     * Call log is paged: marker gives the paging position and count the page size, with filter
     * narrowing the entries returned.
     */
    @f_2("rest/societies/{societyId}/intercom/log")
    b_2<List<DataCall>> getCallLog(@s_2("societyId") long societyId, @t_2("filter") String filter, @t_2("marker") long marker, @t_2("count") int count);
}
