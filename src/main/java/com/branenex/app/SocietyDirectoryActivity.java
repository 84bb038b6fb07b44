/*
 * Hosts the society directory as three tabs: members, vendors and emergency contacts. It also
 * serves the callbacks those fragments make to call, dial, email and report errors. Users who can
 * manage the directory also get menu items to select all members, to download the member on-board
 * status report and to download the Form J member list. Both downloads first ask for storage write
 * permission under request code 8. A pending flag remembers which action was waiting, and
 * onRequestPermissionsResult resumes it once the permission is granted.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.User;

public class SocietyDirectoryActivity extends BaseActivity
        implements MemberDirectoryFragment.OnFragmentInteractionListener,
                SocietyVendorDirectoryFragment.SocietyVendorHost,
                EmergencyContactsFragment.EmergencyContactsListener {

    private SocietyDirectoryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private long societyId;
    private ErrorHandler errorHandler;
    private boolean isAdmin;
    private boolean canManageDirectory;
    /**
     * Kept from onCreateOptionsMenu; it stays null until the menu has been created.
     */
    private Menu menu;
    /**
     * Each pending flag records which download to resume after the shared permission request.
     */
    private boolean reportPermissionPending;
    private boolean formJPermissionPending;

    /**
     * The choice made in the dialog reaches downloadFormJ as a type sent to the server and a
     * suffix appended to the file name.
     */
    private void showFormatDialog() {
        DialogUtils.showReportTypeDialog(this, "Select Format", null, false,
                this::downloadFormJ);
    }

    private void downloadOnBoardReport() {
        errorHandler.dismissSnackbar();

        // The file name carries the society id, e.g. member_status_42.pdf for society 42.
        String reportFile = "member_status_" + societyId + ".pdf";
        String endpoint =
                "/rest/societies/" + societyId
                        + "/members/on-board/status/report";
        DialogUtils.downloadFile(
                this, initState(), errorHandler, endpoint, reportFile, getString(R.string.member_onboard_status));
    }

    private void requestFormJPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            // The flag is set when the request is made; the format dialog opens later, from
            // onRequestPermissionsResult.
            formJPermissionPending = true;
        } else {
            showFormatDialog();
        }
    }

    private void requestReportPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            reportPermissionPending = true;
        } else {
            downloadOnBoardReport();
        }
    }

    private void downloadFormJ(String fileExtension, String fileLabel, boolean flag) {
        // For example, society 42 with a label of ".pdf" gives "List_Of_Members_42.pdf".
        String reportFile = "List_Of_Members_" + societyId + fileLabel;
        String endpoint =
                "/rest/societies/" + societyId
                        + "/members/formJ?type=" + fileExtension;
        DialogUtils.downloadFile(
                this, initState(), errorHandler, endpoint, reportFile, "List Of Members");
    }

    /**
     * Called from onCreate and again from onCreateOptionsMenu, because the menu may not exist yet
     * during onCreate. Items are only ever made visible here, never hidden.
     */
    private void updateMenuVisibility() {
        if (menu == null) return;
        if (canManageDirectory) {
            menu.findItem(R.id.action_select_all).setVisible(true);
            menu.findItem(R.id.action_report).setVisible(true);
            menu.findItem(R.id.action_form_j).setVisible(true);
        }
    }

    private void selectAllMembers() {
        // Select-all applies only while the members tab (position 0) is showing.
        if (viewPager.getCurrentItem() == 0) {
            pagerAdapter.getMembersFragment().selectAllItems();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_society_directory);
        setSupportActionBar(findViewById(R.id.toolbar));

        this.societyId = getIntent().getLongExtra("societyId", 0L);
        viewPager = findViewById(R.id.container);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        errorHandler = new ErrorHandler(this);

        PermissionDetails session = SessionHelper.getPermissions(this, societyId);
        canManageDirectory = session.permissions.canManageDirectory();
        isAdmin = session.permissions.memberType == SocietyMemberType.Admin;

        pagerAdapter = new SocietyDirectoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        updateMenuVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_directory, menu);
        this.menu = menu;
        updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        errorHandler.dismissSnackbar();
        int itemId = item.getItemId();
        if (itemId == R.id.action_select_all) {
            selectAllMembers();
            return true;
        } else if (itemId == R.id.action_report) {
            requestReportPermission();
            return true;
        } else if (itemId == R.id.action_form_j) {
            requestFormJPermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, since each request asks for a single permission.
        if (requestCode == 8
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Both flags are tested, so whichever download was waiting resumes.
            if (reportPermissionPending) {
                downloadOnBoardReport();
            }
            if (formJPermissionPending) {
                showFormatDialog();
            }
        }
    }

    @Override
    public void clearList() {
        errorHandler.dismissSnackbar();
    }

    @Override
    public void callUser(User user) {
        ContactActions.callUser(
                this, isAdmin, societyId, user, 0L, "Member");
    }

    @Override
    public void showError(String message) {
        errorHandler.showError(message);
    }

    /**
     * Dials the given phone number and shows a toast only when no dialer app is available.
     */
    @Override
    public void dialPhone(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_call_app), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Opens an email composer for the address through a chooser.
     */
    @Override
    public void sendEmail(String email) {
        Uri uri = Uri.parse("mailto:" + email);
        // ACTION_SENDTO with a mailto URI targets email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        Intent chooser = Intent.createChooser(intent, getString(R.string.send_mail));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                            getActivity(),
                            getString(R.string.no_email_client),
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Builds the three tabs in a fixed order and keeps a handle on the members fragment for
     * selectAllMembers.
     */
    public class SocietyDirectoryPagerAdapter extends FragmentPagerAdapter {
        private MemberDirectoryFragment membersFragment;

        public SocietyDirectoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.directory_members);
                case 1:
                    return getString(R.string.directory_vendors);
                case 2:
                    return getString(R.string.directory_emergency);
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may return a fragment the FragmentManager already holds, for
            // example after recreation, without calling getItem. Refreshing the members reference
            // here keeps it pointing at the attached instance.
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                this.membersFragment = (MemberDirectoryFragment) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 2 and above all fall through to the emergency contacts tab.
            switch (position) {
                case 0:
                    membersFragment =
                            MemberDirectoryFragment.newInstance(societyId, isAdmin);
                    return membersFragment;
                case 1:
                    return SocietyVendorDirectoryFragment.newInstance(societyId);
                default:
                    return EmergencyContactsFragment.newInstance(societyId);
            }
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getPageTitle and getItem.
            return 3;
        }

        /**
         * Returns null until the members tab has been instantiated.
         */
        MemberDirectoryFragment getMembersFragment() {
            return membersFragment;
        }
    }
}
