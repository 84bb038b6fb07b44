/*
 * Shows one society's facility screens as tabs in a ViewPager and exports a booking report for a
 * chosen date range. onCreate reads the society id from the intent and checks whether the user may
 * manage facilities. It then builds a pager whose third tab, booking history, exists only for
 * managers. When a date range is picked, onDateRangeClick stores it and either downloads the
 * report at once or first asks for storage write permission. In that case exportPending marks the
 * export so onRequestPermissionsResult can finish it once permission is granted.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;

public class SocietyFacilitiesActivity extends BaseActivity implements BookingHistoryFragment.BookingHistoryListener,
                                                                       SocietyFacilityBookingFragment.FacilityBookingListener {
    private long         societyId;
    private ErrorHandler messageHelper;
    /**
     * Read once in onCreate; it fixes the tab count and answers isManager.
     */
    private boolean        canManageFacilities;
    private Date           startDate;
    private Date           endDate;
    private boolean          exportPending;
    
    /**
     * Supplies the tab fragments. Pages 0 and 1 are always present and page 2 only for managers,
     * since getCount gives 3 when canManage is true and 2 otherwise.
     */
    private class FacilityPagerAdapter extends FragmentPagerAdapter {
        /**
         * Values from onCreate, passed on to each page's fragment factory.
         */
        private long societyId;
        private long userId;
        private boolean canManage;
        
        FacilityPagerAdapter(FragmentManager fm, long societyId, long userId, boolean canManage) {
            super(fm);
            this.societyId = societyId;
            this.userId = userId;
            this.canManage = canManage;
        }
        
        @Override
        public int getCount() {
            return canManage ? 3 : 2;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem; a position outside 0 to 2 gets null.
            switch (position) {
                case 0: return getString(R.string.facilities);
                case 1: return getString(R.string.my_bookings);
                case 2: return getString(R.string.booking_history);
            }
            
            return null;
        }
        
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 yields booking history, which getCount exposes only
            // to managers.
            switch (position){
                case 0:
                    return SocietyFacilitiesFragment.newInstance(societyId);
                    
                case 1:
                    return SocietyFacilityBookingFragment.newInstance(societyId, userId);
                    
                default:
                    return BookingHistoryFragment.newInstance(societyId, userId);
            }
        }
    }
    
    @Override
    public boolean isManager() {
        return canManageFacilities;
    }
    
    @Override
    public void onDateRangeClick(Date startDate, Date endDate) {
        // The range is stored before the permission check so downloadReport can still use it after
        // the permission callback returns.
        this.startDate = startDate;
        this.endDate = endDate;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            exportPending = true;
            // Request code 8 is the one onRequestPermissionsResult matches to resume the export.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            exportPending = true;
            return;
        }
        
        downloadReport();
    }
    
    /**
     * Needs startDate and endDate set by onDateRangeClick. Dates go out as epoch milliseconds,
     * e.g. a start Date with getTime() of 1000 becomes startDate=1000 in the query.
     */
    private void downloadReport() {
        String relativeUrl = "/rest/societies/" + societyId + "/facility/bookings/report?startDate="
                             + startDate.getTime() + "&endDate=" + endDate.getTime();
        DialogUtils.downloadFile(this, initState(), messageHelper,
                relativeUrl, "Facility_Booking_Report.xlsx", "Facility booking report");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_facilities);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.facilities);
        Intent intent = getIntent();
        // A missing extra gives society id 0.
        societyId = intent.getLongExtra("societyId", 0);
        messageHelper = new ErrorHandler(this);
        
        canManageFacilities = SessionHelper.getPermissions(this, societyId).permissions.canManageFacilities();
        final FacilityPagerAdapter pagerAdapter = new FacilityPagerAdapter(getSupportFragmentManager(), societyId,
                SessionHelper.loadUser(this).id, canManageFacilities);
        ViewPager pager = findViewById(R.id.facility_tab_container);
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs_society_facility);
        tabLayout.setupWithViewPager(pager);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == 8) { // export files permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The flag is cleared before downloading, so a repeated grant callback does not
                // start a second download.
                if (exportPending) {
                    exportPending = false;
                    downloadReport();
                }
            }
        }
    }
    
    @Override
    public BaseActivity getHostActivity() {
        return this;
    }
}
