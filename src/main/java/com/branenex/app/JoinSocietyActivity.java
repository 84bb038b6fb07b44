/*
 * Walks the user through joining a society across three pager pages: society search, apartment
 * choice and confirmation. Each page fragment reports back through the listener interfaces this
 * activity implements. The activity holds the chosen society and apartment as shared state, which
 * later pages read through the getters, and it moves the pager forward after each choice. When the
 * last page asks to join, a member-add request is posted through the staff API, and on success the
 * new request id is returned to the caller as the activity result.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branenex.model.ApartmentMemberType;
import com.branenex.model.ManageMemberAction;
import com.branenex.model.ManageSocietyMemberRequest;
import com.branenex.model.ShallowReference;
import com.branenex.model.Society;

import app.api.ApiCallback;
import app.api.RequestCodes;
import app.api.StaffApi;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * This activity lets users search for a society and query to join it.
 */
public class JoinSocietyActivity extends BaseActivity implements
		SocietySearchFragment.SocietySearchListener,
		SocietyApartmentPickerFragment.SelectionListener,
		JoinSocietyFinalizeFragment.JoinSocietyListener {
	private ViewPager viewPager;
	/**
	 * Shows errors reported by the fragments, by the missing-society check and by the API
	 * callback.
	 */
	private ErrorHandler feedbackHelper;
	private Society society;
	private ShallowReference apartment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_society);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final SocietyPagerAdapter jsadapter = new SocietyPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(jsadapter);
		feedbackHelper = new ErrorHandler(this);
	}

	@Override
	public void onNewSocietyClick() {
		finish();
	}

	@Override
	public void onSocietySelected(Society society) {
		this.society = society;
		// Any earlier apartment belongs to the previous society, so it is dropped before the
		// picker page is shown.
		apartment = null;
		// The local broadcast with code 93 carries the chosen society to receivers of the "action"
		// intent and is sent before the pager moves to index 1.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action")
				.putExtra("code", 93)
				.putExtra("society", society));
		viewPager.setCurrentItem(1);
	}

	@Override
	public Society getSociety() {
		return society;
	}

	@Override
	public ShallowReference getSelectedApartment() {
		return apartment;
	}

	@Override
	public void onApartmentSelected(ShallowReference apartment) {
		this.apartment = apartment;
		// Sent without extras; the chosen apartment can only be read through getSelectedApartment.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action")
				.putExtra("code", 94)
		);
		viewPager.setCurrentItem(2);
	}

	@Override
	public void showError(String message) {
    	feedbackHelper.showError(message);
	}

    /**
     * User has confirmed the share of data to join the society
     */
    @Override
    public void onJoinRequested(String joinMessage,
								ApartmentMemberType newMemberType,
								int newSubMemberType) {
        // A join needs a society; an apartment is optional.
        if(null == society) {
            feedbackHelper.showError(getString(R.string
                    .no_society_selected_eror));
            return;
        }
        final ManageSocietyMemberRequest req = new
                ManageSocietyMemberRequest();
        req.societyId = society.id;
        // Without an apartment the request carries only the society id, message and action, and
        // the member type and subtype arguments are ignored.
        if(null!=apartment) {
            req.apartmentId = apartment.id;
            req.apartmentMemberType = newMemberType;
            req.subType = newSubMemberType;
			req.apartmentName = apartment.name;
        }
        req.message = joinMessage;
        req.manageAction = ManageMemberAction.ADD;
        final StaffApi service = initState().retrofit.create(StaffApi.class);
        final Call<ManageSocietyMemberRequest> call =
                service.createMemberRequest(req.societyId, req);
        new ApiCallback<ManageSocietyMemberRequest>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                // The server message is shown and the activity stays open.
                feedbackHelper.showError(message);
            }

            @Override
            public void onSuccess(ManageSocietyMemberRequest model) {
                final Intent replyData = new Intent();
                replyData.putExtra("requestId", model.id);
                // RequestCodes.requestContact is used as the result code, so the caller must check
                // for that value rather than RESULT_OK.
                setResult(RequestCodes.requestContact, replyData);
                finish();
            }
        };
    }

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment
	 * corresponding to one of the sections/tabs/pages.
	 */
	private static class SocietyPagerAdapter extends FragmentPagerAdapter {

		SocietyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return SocietySearchFragment.newInstance(true);
				case 1:
					return SocietyApartmentPickerFragment.newInstance();
				default:
				// The default label sits with case 2, so any position other than 0 or 1 also
				// returns the confirmation fragment.
				case 2:
					return JoinSocietyFinalizeFragment.newInstance();
			}
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "Select Society";
				case 1:
					return "Select Apartment";
				case 2:
					return "Confirmation";
			}
			// Positions outside 0 to 2 get no title.
			return null;
		}
	}
}
