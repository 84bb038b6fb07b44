/*
 * Retrofit endpoints to list a society's groups, create a group and add a member to a group. Each
 * is scoped by society id and returns an unstarted Call.
 */
package app.api;

import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyGroupMembership;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.POST;

import retrofit2.Call;

public interface SocietyGroupApi {

    @GET("rest/societies/{societyId}/groups")
    Call<List<SocietyGroup>> getGroups(@Path("societyId") long societyId);

    @POST("rest/societies/{societyId}/groups")
    Call<SocietyGroup> createGroup(@Path("societyId") long societyId, @Body SocietyGroup group);

    /**
     * The group is named in the path, and the membership details travel in the JSON body.
     */
    @POST("rest/societies/{societyId}/groups/{groupId}/members")
    Call<SocietyGroupMembership> addGroupMember(@Path("societyId") long societyId, @Path("groupId") long groupId,
                                                @Body SocietyGroupMembership member);

}
