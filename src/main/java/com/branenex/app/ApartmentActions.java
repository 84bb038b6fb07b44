/*
 * Runs apartment-level contact actions against the server: it loads an apartment's members to
 * offer a call or email chooser, or looks up the apartment's chat group and opens it in
 * ViewChatGroupActivity. Each method creates an ApartmentService through the progress host's state
 * and hands the call to an ApiCallback. Failures go to the shared ErrorHandler by message only;
 * the error code is ignored.
 */
package com.branenex.app;

import android.app.Activity;
import android.content.Intent;

import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.ProgressHost;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ChatGroup;

import java.util.List;

import retrofit2.Call;

class ApartmentActions {

    private final Activity activity;
    private final ErrorHandler errorHandler;
    private final ProgressHost client;

    ApartmentActions(Activity activity, ErrorHandler errorHandler, ProgressHost client) {
        this.activity = activity;
        this.errorHandler = errorHandler;
        this.client = client;
    }

    /**
     * Loads the member list for apartment.id and passes it to the call chooser together with the
     * society id, the manage flag and the flat number; the trailing false is forwarded unchanged.
     */
    void showApartmentMembers(final Apartment apartment, final boolean canManage, final long societyId) {
        ApartmentService service = client.initState().loadingDialog.createService(ApartmentService.class);
        Call<List<ApartmentMemberDetail>> call = service.getApartmentMembers(apartment.id);
        new ApiCallback<List<ApartmentMemberDetail>>(call, client.initState(), null) {
            @Override
            public void onSuccess(List<ApartmentMemberDetail> members) {
                ContactActions.showCallChooser(activity, societyId, canManage, apartment.flatNo, members, false);
            }

            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }
        };
    }

    /**
     * Looks up the chat group by society id and apartment id, then starts the chat screen. The
     * title is the short name plus " members", so "B-204" becomes "B-204 members".
     */
    void openChatGroup(final Apartment apartment) {
        ApartmentService service = client.initState().loadingDialog.createService(ApartmentService.class);
        Call<ChatGroup> call = service.getApartmentChat(apartment.societyId, apartment.id);
        new ApiCallback<ChatGroup>(call, client.initState(), null) {
            @Override
            public void onSuccess(ChatGroup group) {
                Intent intent = new Intent(activity, ViewChatGroupActivity.class);
                // The extra keys are plain strings, so they must match the keys the chat activity
                // reads back.
                intent.putExtra("chatGroupId", group.id);
                intent.putExtra("chatGroupTitle", apartment.shortName + " members");
                intent.putExtra("societyId", apartment.societyId);
                activity.startActivity(intent);
            }

            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }
        };
    }

    /**
     * Sends the same member request as showApartmentMembers but shows the email chooser, which
     * takes no society id.
     */
    void showFlatMembersDialog(final Apartment apartment, final boolean canManage) {
        ApartmentService service = client.initState().loadingDialog.createService(ApartmentService.class);
        Call<List<ApartmentMemberDetail>> call = service.getApartmentMembers(apartment.id);
        new ApiCallback<List<ApartmentMemberDetail>>(call, client.initState(), null) {
            @Override
            public void onSuccess(List<ApartmentMemberDetail> members) {
                ContactActions.showEmailChooser(activity, canManage, apartment.flatNo, members);
            }

            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }
        };
    }

}
