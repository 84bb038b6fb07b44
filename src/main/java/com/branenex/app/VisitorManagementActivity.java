/*
 * Hosts the visitor action screen for one society, taken from the societyId extra. onCreate
 * installs VisitorActionFragment on first creation and can open VisitorSettingsActivity straight
 * away, as the settings menu item also does. Each back press is first announced by a synchronous
 * local broadcast. The listener callback restartCapture can make the activity consume the next
 * back press instead of closing.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.api.BillDataProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VisitorManagementActivity extends BaseActivity implements VisitorActionFragment.VisitorActionListener {

    private long societyId;
    private ErrorHandler feedbackHelper;
	/**
	 * Set by restartCapture and cleared by the next back press, which it consumes.
	 */
	private boolean backPressHandled;
    private boolean openSettingsPending;

	@Override
	public void restartCapture() {
		backPressHandled = true;
	}
	
	@Override
    public void showError(String error) {
        this.feedbackHelper.showError(error);
    }

    @Override
	public void onBackPressed() {
		// sendBroadcastSync runs every matching receiver before returning, so anything they do,
		// such as calling restartCapture, is already visible to the check below.
		Intent intent = new Intent("action");
		intent.putExtra("code", 83);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
		
		if (backPressHandled) {
			backPressHandled = false;
		} else {
			super.onBackPressed();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_management);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        this.societyId = intent.getLongExtra("societyId", 0);
        this.feedbackHelper = new ErrorHandler(this);

        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // the settings screen is not opened again.
        if (savedInstanceState == null) {
            this.openSettingsPending = intent.getBooleanExtra("showSettings", false);
            VisitorActionFragment fragment = VisitorActionFragment.newInstance(societyId);
            FragmentTransaction transition = getSupportFragmentManager().beginTransaction();
            transition.setTransition(FragmentTransaction.TRANSIT_NONE);
            // commitAllowingStateLoss lets the commit go ahead even if the activity state was
            // already saved.
            transition.replace(R.id.main_frame, fragment).commitAllowingStateLoss();
        }

        //open visitor settings on first load when requested by the caller
        if (this.openSettingsPending) {
            this.openSettingsPending = false;
            Intent settingsIntent = new Intent(this, VisitorSettingsActivity.class);
            settingsIntent.putExtra("societyId", this.societyId);
            startActivity(settingsIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_visitor_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, VisitorSettingsActivity.class);
            intent.putExtra("societyId", this.societyId);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The activity serves as its own BillDataProvider.
     */
    @Override
    public BillDataProvider getSession() {
        return this;
    }
}
