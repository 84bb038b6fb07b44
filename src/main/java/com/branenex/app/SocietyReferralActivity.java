/*
 * Shows a society's referral scheme and lets the user refer another society. The layout has three
 * panels: the scheme info, the list of referrals made so far, and an add form. onClick,
 * onBackPressed and refreshView switch between them by visibility. The scheme is fetched when the
 * screen opens, and its arrival creates the list adapter and calls refreshView. submitReferral
 * also needs the scheme, since each referral carries the scheme id. A successful submission
 * appends the returned referral to the scheme's list, plays a success animation and redraws the
 * panels.
 */
package com.branenex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.api.ApiCallback;
import app.api.SocietyApi;

import com.airbnb.lottie.LottieAnimationView;
import com.branenex.model.ReferScheme;
import com.branenex.model.SocietyReferral;

import retrofit2.Call;

public class SocietyReferralActivity extends BaseActivity implements View.OnClickListener {
    private View infoView;
    private TextView titleText;
    private TextView descriptionText;
    private View inviteButton;
    private View referralsView;
    private ListView referralList;
    private View addButton;
    private View addFormView;
    private EditText societyInput;
    private EditText nameInput;
    private EditText emailInput;
    private MobileNumberControl mobileInput;
    private LottieAnimationView successAnimation;
    /**
     * Null until the scheme request succeeds. Its referrals list is the adapter's source, and each
     * submission appends to it locally instead of refetching.
     */
    private ReferScheme scheme;
    private ReferralAdapter referralAdapter;
    private ErrorHandler errorHandler;
    private long societyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_society_referral);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        infoView = findViewById(R.id.info);
        titleText = (TextView) findViewById(android.R.id.text1);
        descriptionText = (TextView) findViewById(android.R.id.text2);
        inviteButton = findViewById(android.R.id.button1);
        referralsView = findViewById(R.id.referrals);
        referralList = (ListView) findViewById(android.R.id.list);
        addButton = findViewById(android.R.id.button3);
        addFormView = findViewById(R.id.add);
        societyInput = (EditText) findViewById(R.id.society);
        nameInput = (EditText) findViewById(R.id.name);
        emailInput = (EditText) findViewById(R.id.email);
        mobileInput = (MobileNumberControl) findViewById(R.id.mobileNo);
        successAnimation = (LottieAnimationView) findViewById(android.R.id.icon1);

        findViewById(R.id.terms).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
        addButton.setOnClickListener(this);

        errorHandler = new ErrorHandler(this);
        societyId = getIntent().getLongExtra("societyId", 0);
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        // refreshView assumes this call has succeeded; before that, scheme and referralAdapter
        // are null.
        Call<ReferScheme> task = api.getReferralScheme(societyId, false);
        new ApiCallback<ReferScheme>(task, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(ReferScheme result) {
                scheme = result;
                titleText.setText(DialogUtils.fromHtml(scheme.title));
                descriptionText.setText(DialogUtils.fromHtml(scheme.description));
                referralAdapter = new ReferralAdapter(
                        SocietyReferralActivity.this,
                        scheme);
                referralList.setAdapter(referralAdapter);
                refreshView();
            }
        };
        inviteButton.setOnClickListener(this);
        successAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The animation stays on screen for 2000 ms after it ends and is then hidden. The
                // handler posts to the main looper because the task changes a view.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        successAnimation.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        });
    }

    private void submitReferral() {
        String society = societyInput.getText().toString();
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        // The full number is used only for the non-empty check. The request sends the control's
        // dial code and mobile number as separate fields.
        String mobileNo = mobileInput.getFullNumber();
        try {
            InputValidator.requireNotEmpty(society, societyInput,
                    getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(name, nameInput,
                    getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(email, emailInput,
                    getString(R.string.error_field_required));
            InputValidator.requireMobileNotEmpty(mobileNo, mobileInput,
                    getString(R.string.error_field_required));
        } catch (AppException e) {
            return;
        }

        // A submission is dropped silently until the scheme has loaded, because the referral needs
        // scheme.id.
        if (scheme == null) {
            return;
        }
        SocietyReferral referral = new SocietyReferral();
        referral.referredSociety = society;
        referral.referredName = name;
        referral.referredEmail = email;
        referral.referredDialCode = mobileInput.getDialCode();
        referral.referredMobile = mobileInput.getMobileNumber();
        referral.societyId = societyId;
        referral.schemeId = scheme.id;
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<SocietyReferral> task = api.addReferral(societyId, referral);
        new ApiCallback<SocietyReferral>(task, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(SocietyReferral result) {
                successAnimation.setVisibility(View.VISIBLE);
                successAnimation.playAnimation();
                // The new referral is added to the loaded scheme, so refreshView can count it
                // against the limit without another request.
                scheme.referrals.add(result);
                referralsView.setVisibility(View.VISIBLE);
                addFormView.setVisibility(View.GONE);
                refreshView();
            }
        };
    }

    private void refreshView() {
        // allowedReferrals of 0 or less means no limit. Example: with a limit of 3, two referrals
        // keep both buttons visible and a third hides them, while a limit of 0 always shows them.
        if (scheme.allowedReferrals <= 0 || scheme.referrals.size() < scheme.allowedReferrals) {
            inviteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
        else {
            inviteButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
        // When referrals exist the list panel shows, otherwise the info panel.
        if (scheme.referrals.size() > 0) {
            infoView.setVisibility(View.GONE);
            referralsView.setVisibility(View.VISIBLE);
        }
        else {
            infoView.setVisibility(View.VISIBLE);
            referralsView.setVisibility(View.GONE);
        }
        // Always closes the form, so a redraw after a submission lands on the list.
        addFormView.setVisibility(View.GONE);
        referralAdapter.setSourceItems(scheme.referrals);
        referralAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the add form. It returns to the list when referrals exist and to the
        // info panel otherwise.
        if (addFormView.getVisibility() == View.VISIBLE) {
            if (scheme != null && scheme.referrals.size() > 0) {
                referralsView.setVisibility(View.VISIBLE);
            }
            else {
                infoView.setVisibility(View.VISIBLE);
            }
            addFormView.setVisibility(View.GONE);
        }
        else if (infoView.getVisibility() == View.VISIBLE) {
            // From the info panel, back goes to the list when referrals exist. With none, back
            // leaves the screen.
            if (scheme != null && scheme.referrals.size() > 0) {
                referralsView.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The terms link shows the info panel in place of the list.
            case R.id.terms:
                infoView.setVisibility(View.VISIBLE);
                referralsView.setVisibility(View.GONE);
                break;
            // The invite button and the add button both open the same empty-state form.
            case android.R.id.button1:
            case android.R.id.button3:
                infoView.setVisibility(View.GONE);
                referralsView.setVisibility(View.GONE);
                addFormView.setVisibility(View.VISIBLE);
                break;
            // This button submits the add form.
            case android.R.id.button2:
                submitReferral();
                break;
        }
    }
}
