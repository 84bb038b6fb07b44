/*
 * Shows one society membership request, passed in the launching Intent as a serialized
 * ManageSocietyMemberRequest, and lets a manager approve or reject it. onCreate fills the fixed
 * fields from that request. It then loads the apartment name and the requester's name
 * asynchronously into their fields, which also open the flat and member screens when tapped. The
 * finish button sends either the approval task or the rejection request, depending on the approved
 * radio button. Both paths end the same way on success: a local broadcast with code 7 and the
 * request id, a result carrying the id, and finish; failures go to the ErrorHandler.
 */
package com.branenex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.api.RequestCodes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callback.FileDeleteTask;
import app.callback.TaskCallback;

import com.branenex.model.Apartment;
import com.branenex.model.ManageSocietyMemberRequest;

public class SocietyMemberApprovalActivity extends BaseActivity {

    private EditText addedByView;
    private EditText apartmentView;
    private EditText rejectCommentView;

    private ErrorHandler errorHandler;

    /**
     * Set once in onCreate from the "request" extra. Every helper reads its ids, and all listeners
     * are attached only after the null check, so no helper sees a null request.
     */
    private ManageSocietyMemberRequest request;

    /**
     * Runs the approval task with the session id, the society id and the request id. On update it
     * removes the society's entry from the member table cache. On success it broadcasts code 7
     * with the request id, hands the id back through setResult using RequestCodes.requestContact,
     * and closes the screen.
     */
    private void submitApproval() {
        FileDeleteTask task = new FileDeleteTask(getSessionId(), request.societyId, request.id, this, new TaskCallback<Void>() {
            @Override
            protected void onSuccess(Void output) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 7);
                intent.putExtra("requestId", request.id);
                LocalBroadcastManager.getInstance(SocietyMemberApprovalActivity.this).sendBroadcast(intent);

                Intent result = new Intent();
                result.putExtra("requestId", request.id);
                setResult(RequestCodes.requestContact, result);
                finish();
            }

            @Override
            protected void onWarn(int errorCode, String message) {
                errorHandler.showError(message);
            }

            @Override
            protected void onUpdate(Void aVoid) {
                getSocietyDataLoader().getMemberTable().removeFromCache(request.societyId);
            }
        });

        // Nothing is sent until execute is called; the callbacks above only fire after this.
        task.execute();
    }

    /**
     * Fetches the request's apartment through the apartment repository and shows its short name.
     * It is only called when apartmentId is positive.
     */
    private void loadApartment() {
        ApartmentRepository apartmentRepository;
        apartmentRepository = getSocietyDataLoader().getApartmentTable();
        apartmentRepository.getApartment(this, request.societyId, request.apartmentId, new TaskCallback<Apartment>() {
            @Override
            protected void onSuccess(Apartment output) {
                apartmentView.setText(output.shortName);
            }

            @Override
            protected void onWarn(int errorCode, String message) {
                errorHandler.showError(message);
            }
        });
    }


    /**
     * Turns the requester's user id into a display name for the added-by field. It is used only
     * when someone other than the managed member made the request.
     */
    private void loadRequester() {
        getSocietyDataLoader().getUserTable().fetchUserName(
                initState(),
                request.requestedBy, new TaskCallback<String>() {
                    @Override
                    protected void onSuccess(String output) {
                        addedByView.setText(output);
                    }

                    @Override
                    protected void onWarn(int errorCode, String message) {
                        errorHandler.showError(message);
                    }
                });
    }

    /**
     * A rejection needs a reason. An empty or whitespace-only comment puts an error on the field
     * and focuses it, and nothing is sent.
     */
    private void submitRejection() {
        String reason = rejectCommentView.getText().toString();
        if (reason.trim().isEmpty()) {
            rejectCommentView.setError(getString(R.string.reject_reason));
            rejectCommentView.requestFocus();
            return;
        }

        // The reason is URL-encoded before it goes into the query string, so text such as "not a
        // resident" is sent as not%20a%20resident and an ampersand cannot start a new parameter.
        String url = "rest/societies/" + request.societyId + "/members/requests/" + request.id + "?reason=" + Uri.encode(reason);
        new ApiTask(url, initState(), this) {
            @Override
            protected void onSuccess() {
                Intent intent = new Intent("action");
                intent.putExtra("code", 7);
                intent.putExtra("requestId", request.id);
                LocalBroadcastManager.getInstance(SocietyMemberApprovalActivity.this).sendBroadcast(intent);

                Intent result = new Intent();
                result.putExtra("requestId", request.id);
                setResult(RequestCodes.requestContact, result);
                finish();
            }

            @Override
            protected void onError(int errorCode, String message) {
                errorHandler.showError(message);
            }
        };
    }

    /**
     * Opens the flat screen for the request's apartment; this is wired only when an apartment id
     * is present.
     */
    private void openFlat() {
        Intent intent = new Intent(this, ViewFlatActivity.class);
        intent.putExtra("apartmentId", request.apartmentId);
        intent.putExtra("societyId", request.societyId);
        startActivity(intent);
    }

    /**
     * Opens the requester's member profile; this is wired only when the requester differs from the
     * managed member.
     */
    private void openMember() {
        Intent intent = new Intent(this, ViewSocietyMemberActivity.class);
        intent.putExtra("userId", request.requestedBy);
        intent.putExtra("societyId", request.societyId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_member_approval);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        EditText name = (EditText) findViewById(R.id.name);
        addedByView = (EditText) findViewById(R.id.addedBy);
        apartmentView = (EditText) findViewById(R.id.apartment);
        EditText comment = (EditText) findViewById(R.id.user_comment);

        rejectCommentView = (EditText) findViewById(R.id.reject_comment);

        final RadioButton approvedRadio = (RadioButton) findViewById(R.id.radioApproved);

        errorHandler = new ErrorHandler(this);

        final Button finishButton = (Button) findViewById(R.id.finishApproval);

        // The cast assumes the extra was stored as a ManageSocietyMemberRequest.
        request = (ManageSocietyMemberRequest) getIntent().getSerializableExtra("request");

        if (request == null) {
            finish();
            return;
        }

        name.setText(request.memberNameToManage);
        comment.setText(request.message);

        // An apartment id of zero or less leaves the apartment field empty and not clickable.
        if (request.apartmentId > 0) {
            loadApartment();
            apartmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFlat();
                }
            });
        }

        // If the requester is the member being managed, the field shows the self label and neither
        // a lookup nor a click target is set up.
        if (request.requestedBy == request.memberIdToManage) {
            addedByView.setText(R.string.self);
        } else {
            loadRequester();
            addedByView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMember();
                }
            });
        }


        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio state is read at tap time; when approved is unchecked, the rejection
                // path runs along with its reason check.
                if (approvedRadio.isChecked()) {
                    submitApproval();
                } else {
                    submitRejection();
                }
            }
        });

        // The reject reason is only needed when the request is not approved
        approvedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rejectCommentView.setVisibility(View.GONE);
                    finishButton.setBackgroundColor(ContextCompat.getColor(SocietyMemberApprovalActivity.this, R.color.approvedColor));
                } else {
                    rejectCommentView.setVisibility(View.VISIBLE);
                    finishButton.setBackgroundColor(ContextCompat.getColor(SocietyMemberApprovalActivity.this, R.color.rejectedColor));
                }
            }
        });
    }
}
