/*
 * Runs a five-page wizard that creates or edits a society poll and saves it through
 * SocietyPollService.updatePoll. The activity holds one SocietyPoll object. Each page fragment
 * fetches it through the PollHost methods, fills its widgets from it, and writes its widgets back
 * into it on broadcast code 53 or in onDestroyView. Before any poll work, onCreate asks for a
 * server file cache; option images are uploaded into it, and its id goes with the final save.
 * submitPoll broadcasts code 53 synchronously so every live page flushes its edits, then validates
 * the title and choices before calling the server.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.BillDataProvider;
import app.api.DateUtils2;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.SocietyPollService;

import com.canhub.cropper.CropImageView;
import com.canhub.cropper.CropImage;
import com.google.android.material.tabs.TabLayout;
import com.branenex.model.FileInfo;
import com.branenex.model.PollOption;
import com.branenex.model.SocietyPoll;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MultipartBody;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SocietyPollWizardActivity extends BaseActivity implements PollHost
{
    /**
     * Holds the caller's manage permission for the society. isClosed returns it, and fragments use
     * it to show the management switch and to unlock choice visibility on existing polls.
     */
    private transient boolean canManage;
    /**
     * Becomes true on the first submit attempt and never resets. isAdmin returns it, so a
     * BasicInfoFragment created after that flags an empty title straight away.
     */
    private boolean submitting;

    /**
     * Shared model that every page reads and writes. It is saved and restored through the instance
     * state bundle, so edits survive activity recreation.
     */
    private SocietyPoll societyPoll;
    /**
     * Copy of showChoice from the poll passed in for editing; it stays false for a new poll.
     * canVote returns it, and ResultSettingsFragment uses it to decide whether turning choices
     * visible needs confirmation.
     */
    private boolean showChoice;
    /**
     * Id of the server file cache. It is 0 until createFileCache answers, and it is sent with
     * option image uploads and with the final updatePoll call.
     */
    private long fileCacheId = 0;
    /**
     * Maps uploaded file ids to the local image Uris the user picked, so choice rows can show the
     * local picture instead of fetching it from the server.
     */
    private final LongSparseArray<Uri> fileUris = new LongSparseArray<>();

    private PollPagerAdapter pagerAdapter;
    private ErrorHandler messenger;

    private ViewPager pager;

    private TextView stepTitle, stepDetails, nextButton;
    private View previousButton;

    public SocietyPollWizardActivity()
    {
    }

    @Override
    public boolean canVote()
    {
        // Returns the showChoice value captured in onCreate, not a live value from the poll.
        return showChoice;
    }

    @Override
    public long getPollId()
    {
        // Returns the file cache id, not the poll id; PollChoicesFragment uploads option images
        // with it.
        return fileCacheId;
    }

    @Override
    public boolean isClosed()
    {
        // Returns the manage permission read in onCreate.
        return canManage;
    }

    @Override
    public SocietyPoll getPoll()
    {
        return societyPoll;
    }

    @Override
    public void showMessage(String text)
    {
        messenger.showError(text);
    }

    @Override
    public boolean isAdmin()
    {
        // Returns the submitting flag.
        return submitting;
    }

    @Override
    public void onBackPressed()
    {
        // Back steps to the previous wizard page and only leaves the activity from the first page.
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_poll_wizard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // Both ids fall back to 0 when absent, and a pollId of 0 means a new poll is being
        // created.
        long societyId = intent.getLongExtra("societyId", 0);
        long pollId = intent.getLongExtra("pollId", 0);

        // check permissions
        canManage = SessionHelper.getPermissions(this, societyId).permissions.canManage();

        if (pollId > 0) {
            // For editing, the poll object comes from the intent. A blank option is appended so
            // the choices page offers an empty row; submitPoll drops blank options before saving.
            societyPoll = (SocietyPoll) intent.getSerializableExtra("poll");
            PollOption pollOption = new PollOption();
            pollOption.optionText = "";
            societyPoll.options.add(pollOption);

            showChoice = societyPoll.showChoice;

            setTitle("Edit Poll");
        }
        else {
            // A new poll starts with three blank choices and defaults such as an end time three
            // days from now and showResult 1.
            societyPoll = new SocietyPoll();
            societyPoll.options = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                PollOption pollOption = new PollOption();
                pollOption.optionText = "";
                societyPoll.options.add(pollOption);
            }

            societyPoll.allowVoteChange = true;
            societyPoll.closed = false;
            societyPoll.contributors = 0;
            societyPoll.draft = false;
            societyPoll.endTime = DateUtils2.addDays(new Date(), 3);
            societyPoll.showCount = true;
            societyPoll.showPercent = true;
            societyPoll.showResult = 1;
            societyPoll.allowVoteChange = true;
            societyPoll.societyId = societyId;
            societyPoll.voteButton = "Submit Vote";
        }

        if (savedInstanceState != null) {
            // A restored bundle replaces the poll built above, so edits made before recreation win
            // over the intent data. The cache id is restored too, which stops the block below from
            // creating a second cache.
            this.societyPoll = (SocietyPoll) savedInstanceState.getSerializable("poll");
            this.fileCacheId = savedInstanceState.getLong("fileCacheId");
        }

        pagerAdapter = new PollPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);

        stepTitle = findViewById(R.id.stepTitle);
        stepDetails = findViewById(R.id.stepDetails);

        previousButton = findViewById(R.id.txtPrevious);
        nextButton = findViewById(R.id.txtNext);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(pager, true);

        messenger = new ErrorHandler(this);

        // Create file cache if not created
        if (fileCacheId <= 0) {
            // The cache is created asynchronously. fileCacheId stays 0 until onSuccess runs, so an
            // upload or submit made before then carries 0.
            FileCacheService service = initState().loadingDialog.createService(FileCacheService.class);
            retrofit2.Call<Long> call = service.createFileCache();
            new ApiCallback<Long>(call, initState(), this) {

                @Override
                public void onSuccess(Long result)
                {
                    fileCacheId = result;
                }
            };
        }

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On the last page the same button submits instead of advancing. getCount is 5, so
                // page index 4 triggers submitPoll.
                if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                    submitPoll();
                }
                else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        // The page-change listener is added after this call and does not fire for the initial
        // page, so the header for page 0 is set here by hand.
        updateStepHeader(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                updateNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Both values are written only when a poll exists; onCreate reads them back whenever a
        // bundle is present.
        if (societyPoll != null) {
            outState.putSerializable("poll", this.societyPoll);
            outState.putLong("fileCacheId", this.fileCacheId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public LongSparseArray<Uri> getImageUris()
    {
        return fileUris;
    }

    @Override
    public BillDataProvider getResults()
    {
        // Hands the activity itself to ApiCallback as the BillDataProvider used by fragment
        // uploads.
        return this;
    }

    private void updateNavigation(int position)
    {
        // Page 0 hides Previous. The last page relabels Next as SAVE, matching the click handler
        // that submits there, and every other page shows both buttons labelled Next.
        if (position == 0) {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setText("Next");
        }
        else if (position == pagerAdapter.getCount() - 1) {
            nextButton.setText("SAVE");
            previousButton.setVisibility(View.VISIBLE);
        }
        else {
            nextButton.setText("Next");
            previousButton.setVisibility(View.VISIBLE);
        }

        updateStepHeader(position);
    }

    private void updateStepHeader(int position)
    {
        // Header texts follow the page order in PollPagerAdapter.getItem. Positions outside 0 to 4
        // leave the header unchanged.
        switch (position) {
            case 0:
                stepTitle.setText("Basic Information");
                stepDetails.setText("Enter details and go to next step");
                break;
            case 1:
                stepTitle.setText("Poll Choices");
                stepDetails.setText("Configure choices for the voter");
                break;
            case 2:
                stepTitle.setText("Vote Settings");
                stepDetails.setText("Specify who can vote");
                break;
            case 3:
                stepTitle.setText("Result Settings");
                stepDetails.setText("Specify when and who can view the results");
                break;
            case 4:
                stepTitle.setText("Poll Settings");
                stepDetails.setText("Specify poll end time");
                break;
            default:
                break;
        }
    }

    private void submitPoll()
    {
        // The button stays disabled until one of the failure paths below or the server error
        // callback enables it again. On success the activity finishes instead.
        nextButton.setEnabled(false);
        Intent validate = new Intent("action");
        validate.putExtra("code", 53);
        // sendBroadcastSync delivers code 53 before returning, so every fragment with a live view
        // has written its widgets into societyPoll before the checks below read it.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(validate);

        // Set before the title check, so a BasicInfoFragment rebuilt by the jump to page 0 marks
        // the empty title in onCreateView.
        submitting = true;
        Intent validateTitle = new Intent("action");
        validateTitle.putExtra("code", 54);
        // Code 54 is sent asynchronously, so BasicInfoFragment shows the title error after this
        // method returns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(validateTitle);

        // Only null or empty is rejected here. The title is stored untrimmed, so the check sees
        // exactly what the field held.
        if (societyPoll.title == null || societyPoll.title.isEmpty()) {
            pager.setCurrentItem(0);
            updateNavigation(0);
            nextButton.setEnabled(true);
            return;
        }

        // check blank and duplicate choices
        List<PollOption> newOptions = new ArrayList<>();
        Set<String> options = new HashSet<>();
        for (PollOption pollOption : societyPoll.options) {
            // Options are trimmed in place, and the uniqueness test is case-sensitive. For
            // example, "Yes", " yes" and "Yes " trim to "Yes", "yes" and "Yes", and the third one
            // fails with the uniqueness error.
            pollOption.optionText = pollOption.optionText.trim();
            if (!pollOption.optionText.isEmpty()) {
                if (!options.add(pollOption.optionText)) {
                    messenger.showError("All choices should be unique");
                    pager.setCurrentItem(1);
                    nextButton.setEnabled(true);
                    return;
                }
                newOptions.add(pollOption);
            }
        }

        // Blank options are skipped rather than rejected. For example, "A", "" and "" leave one
        // choice and fail this check, which sends the user back to the choices page.
        if (newOptions.size() < 2) {
            messenger.showError("Please add at-least two voting choice");
            pager.setCurrentItem(1);
            nextButton.setEnabled(true);
            return;
        }

        // proceed
        societyPoll.options = newOptions;
        SocietyPollService service = initState().loadingDialog.createService(SocietyPollService.class);
        // The same service call is used for creating and editing, and the poll's societyId and the
        // file cache id go along with the poll.
        retrofit2.Call<SocietyPoll> call = service.updatePoll(societyPoll.societyId, fileCacheId, societyPoll);
        new ApiCallback<SocietyPoll>(call, initState(), this) {

            @Override
            public void onSuccess(SocietyPoll result)
            {
                Intent finishPollDiscussion = new Intent("action");
                finishPollDiscussion.putExtra("code", 56);
                // Code 56 is delivered synchronously, before finish, so its receivers still run
                // while the activity is alive.
                LocalBroadcastManager.getInstance(SocietyPollWizardActivity.this).sendBroadcastSync(finishPollDiscussion);

                finish();
            }

            @Override
            public void onError(int error, String message)
            {
                messenger.showError(message);
                nextButton.setEnabled(true);
            }
        };
    }

    public static class PollPagerAdapter extends FragmentPagerAdapter
    {

        public PollPagerAdapter(FragmentManager fm)
        {
            // FragmentPagerAdapter keeps fragment instances and detaches those out of range. This
            // destroys their views and runs each page's onDestroyView save.
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position) {
                case 0:
                    return BasicInfoFragment.newInstance();
                case 1:
                    return PollChoicesFragment.newInstance();
                case 2:
                    return VoteSettingsFragment.newInstance();
                case 3:
                    return ResultSettingsFragment.newInstance();
                case 4:
                default:
                    // Position 4 and any out-of-range position both yield the poll settings page.
                    return PollSettingsFragment.newInstance();
            }
        }

        @Override
        public int getCount()
        {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Returning null leaves the dot tabs set up from this pager without text.
            return null;
        }
    }

    public static class PollSettingsFragment extends BaseFragment
    {
        private EditText timeText;
        private TextView endTimeText;
        private CalendarView calendarView;
        private SwitchCompat dueDateSwitch;
        private View stubContainer;
        private SwitchCompat mgmtSwitch;

        private PollHost host;
        /**
         * Working copy of the end time that date and time picks edit; it can be non-null while the
         * due date switch is off.
         */
        private Date endTime;

        public PollSettingsFragment()
        {
        }

        public static PollSettingsFragment newInstance()
        {
            PollSettingsFragment fragment = new PollSettingsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_society_poll_wizard_poll_settings, container, false);
            host = (PollHost) getActivity();

            mgmtSwitch = view.findViewById(R.id.switch1);
            // The management switch is shown only for users who can manage the society, and stays
            // at its layout default otherwise.
            if (host.isClosed()) {
                mgmtSwitch.setVisibility(View.VISIBLE);
            }

            dueDateSwitch = view.findViewById(R.id.dueDate);
            calendarView = view.findViewById(R.id.calendarView);
            stubContainer = view.findViewById(R.id.textContainer1);
            timeText = view.findViewById(android.R.id.text1);
            endTimeText = view.findViewById(android.R.id.text2);

            // On API 19 and below, the calendar's layout params height is set to 500.
            if (Build.VERSION.SDK_INT <= 19) {
                ViewGroup.LayoutParams params = calendarView.getLayoutParams();
                params.height = 500;
            }

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            dueDateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> handleDueDateToggle(buttonView, isChecked));

            SocietyPoll societyPoll = host.getPoll();
            // A local copy is edited and written back to the poll only by saveEndTime, on code 53
            // or in onDestroyView.
            endTime = societyPoll.endTime;

            if (endTime != null) {
                // setChecked fires handleDueDateToggle because the listener is already attached.
                // That fills the time text and relative end text as well.
                dueDateSwitch.setChecked(true);
                calendarView.setDate(endTime.getTime());

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(requireContext());
                timeText.setText(dateFormat.format(endTime));
            }
            else {
                dueDateSwitch.setChecked(false);
                calendarView.setVisibility(View.INVISIBLE);
                stubContainer.setVisibility(View.INVISIBLE);
                endTimeText.setVisibility(View.INVISIBLE);
            }

            timeText.setOnClickListener(view -> showTimePicker(view));
            // CalendarView reports months zero-based, matching Calendar.MONTH, so onDateSelected
            // can store the value directly.
            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> onDateSelected(view, year, month, dayOfMonth));

            mgmtSwitch.setChecked(societyPoll.mgmtPoll);
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int id)
        {
            // Code 53 is the flush request broadcast by submitPoll and by VoteSettingsFragment.
            if (id == 53) {
                saveEndTime();
            }
        }

        private void showTimePicker(View view)
        {
            Calendar cal1 = Calendar.getInstance();
            // The dialog opens at the hour and minute of the working end time and uses a 12-hour
            // layout.
            cal1.setTime(endTime);
            int hour = cal1.get(Calendar.HOUR_OF_DAY);
            int minute = cal1.get(Calendar.MINUTE);

            TimePickerDialog timePickerDialog = new TimePickerDialog(requireContext(), R.style.DialogTheme,
                    (view1, hourOfDay, minute1) -> onTimeSelected(view1, hourOfDay, minute1), hour, minute, false);
            timePickerDialog.show();
        }

        private void handleDueDateToggle(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked) {
                calendarView.setVisibility(View.VISIBLE);
                stubContainer.setVisibility(View.VISIBLE);
                endTimeText.setVisibility(View.VISIBLE);

                // Turning the switch on keeps an earlier working end time. Only when there is none
                // does it default to three days from now.
                if (endTime == null) {
                    endTime = DateUtils2.addDays(new Date(), 3);
                }

                calendarView.setDate(endTime.getTime());

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(requireContext());
                timeText.setText(dateFormat.format(endTime));

                updateEndTimeText();
            }
            else {
                calendarView.setVisibility(View.INVISIBLE);
                stubContainer.setVisibility(View.INVISIBLE);
                endTimeText.setVisibility(View.INVISIBLE);
            }
        }

        private void onDateSelected(CalendarView view, int year, int month, int dayOfMonth)
        {
            Calendar cal1 = Calendar.getInstance();
            // Only the date fields change; the hour and minute already chosen are kept.
            cal1.setTime(endTime);
            cal1.set(Calendar.YEAR, year);
            cal1.set(Calendar.MONTH, month);
            cal1.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            endTime = cal1.getTime();
            updateEndTimeText();
        }

        private void onTimeSelected(TimePicker view, int hourOfDay, int minute)
        {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(endTime);
            cal1.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal1.set(Calendar.MINUTE, minute);

            Date newDate = cal1.getTime();

            // Times earlier than five minutes from now are refused with a toast, and endTime stays
            // unchanged. For example, at 10:00 picking 10:03 on today's date is rejected and 10:05
            // is accepted. The date part is not checked when a date is picked.
            if (newDate.compareTo(DateUtils2.addMinutes(new Date(), 5)) < 0) {
                Toast.makeText(getActivity(), "Please select valid end time", Toast.LENGTH_SHORT).show();
            }
            else {
                endTime = newDate;
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(requireContext());
                timeText.setText(dateFormat.format(endTime));
                updateEndTimeText();
            }
        }

        private void updateEndTimeText()
        {
            // The text is relative with minute granularity, and dates at least a day away are
            // shown as dates.
            CharSequence date = DateUtils.getRelativeDateTimeString(requireContext(), endTime.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_RELATIVE
                            | DateUtils.FORMAT_SHOW_TIME);

            endTimeText.setText(getString(R.string.poll_end_text, date));
        }

        private void saveEndTime()
        {
            SocietyPoll societyPoll = host.getPoll();

            // With the switch off the poll gets a null end time, whatever working value is held.
            if (dueDateSwitch.isChecked()) {
                societyPoll.endTime = endTime;
            }
            else {
                societyPoll.endTime = null;
            }

            societyPoll.mgmtPoll = mgmtSwitch.isChecked();
        }

        @Override
        public void onDestroyView()
        {
            // Saving here keeps the choices made on this page when the pager destroys its view
            // before a submit.
            saveEndTime();
            super.onDestroyView();
        }
    }

    public static class ResultSettingsFragment extends BaseFragment
    {
        private SwitchCompat mgmtVisibleSwitch;
        private SwitchCompat showChoiceSwitch;
        private SwitchCompat showPercentSwitch;
        private SwitchCompat showCountSwitch;
        private Spinner resultSpinner;

        private PollHost host;

        public ResultSettingsFragment()
        {
        }

        public static ResultSettingsFragment newInstance()
        {
            ResultSettingsFragment fragment = new ResultSettingsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_society_poll_wizard_result_settings, container, false);
            host = (PollHost) getActivity();

            resultSpinner = view.findViewById(android.R.id.list);
            mgmtVisibleSwitch = view.findViewById(R.id.mgmtVisible);
            showChoiceSwitch = view.findViewById(R.id.showChoice);
            showPercentSwitch = view.findViewById(R.id.votePercent);
            showCountSwitch = view.findViewById(R.id.voteCount);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            SocietyPoll pollData = host.getPoll();

            resultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Position 0 hides the management visibility switch. Position 1 shows all
                    // three switches. Any other position shows the management switch and leaves
                    // the percent and count switches as they were.
                    if (position == 0) {
                        mgmtVisibleSwitch.setVisibility(View.GONE);
                        showPercentSwitch.setVisibility(View.VISIBLE);
                        showCountSwitch.setVisibility(View.VISIBLE);
                    }
                    else if (position == 1) {
                        mgmtVisibleSwitch.setVisibility(View.VISIBLE);
                        showPercentSwitch.setVisibility(View.VISIBLE);
                        showCountSwitch.setVisibility(View.VISIBLE);
                    }
                    else {
                        mgmtVisibleSwitch.setVisibility(View.VISIBLE);
                    }

                    // The spinner index is stored directly as showResult; saveResultSettings does
                    // not write it.
                    host.getPoll().showResult = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            resultSpinner.setSelection(pollData.showResult);
            mgmtVisibleSwitch.setChecked(pollData.resultMgmt);
            // The switch is inverted: checked means choices are hidden, so it shows the opposite
            // of showChoice.
            showChoiceSwitch.setChecked(!pollData.showChoice);

            showPercentSwitch.setChecked(pollData.showPercent);
            showCountSwitch.setChecked(pollData.showCount);

            // For an existing poll, only managers may change the choice visibility
            if (pollData.id > 0 && !host.isClosed()) {
                showChoiceSwitch.setEnabled(false);
            }

            // The listener is attached after the initial setChecked, so filling the widgets does
            // not trigger the confirmation dialog.
            showChoiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onChoiceVisibilityChanged(pollData,
                    buttonView, isChecked));
        }

        private void onChoiceVisibilityChanged(SocietyPoll pollData, CompoundButton buttonView, boolean isChecked)
        {
            // The dialog appears only when an existing poll whose choices were hidden when the
            // wizard opened is switched to show choices. Otherwise the switch state is written
            // straight to showChoice.
            if (pollData.id > 0 && !host.canVote() && !isChecked) {
                DialogUtils.showYesNoDialog(requireContext(), "Change Choice Visibility",
                        "All the voters will be notified over email about this change in settings.\n\nAre you sure?",
                        true, new DialogUtils.YesNoListener()
                        {

                            @Override
                            public void onYes()
                            {
                                host.getPoll().showChoice = true;
                            }

                            @Override
                            public void onNo()
                            {
                                // Re-checking the switch runs this handler again with isChecked
                                // true, which takes the else branch and sets showChoice back to
                                // false.
                                showChoiceSwitch.setChecked(true);
                            }
                        });
            }
            else {
                host.getPoll().showChoice = !isChecked;
            }
        }

        private void saveResultSettings()
        {
            SocietyPoll om = host.getPoll();
            // Only the three switch values are copied here; showResult and showChoice are written
            // by their listeners when they change.
            om.resultMgmt = mgmtVisibleSwitch.isChecked();
            om.showPercent = showPercentSwitch.isChecked();
            om.showCount = showCountSwitch.isChecked();
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int id)
        {
            if (id == 53) {
                saveResultSettings();
            }
        }

        @Override
        public void onDestroyView()
        {
            saveResultSettings();
            super.onDestroyView();
        }

    }

    public static class VoteSettingsFragment extends BaseFragment
    {
        private PollHost host;

        private EditText maxCountText;
        private EditText voteButtonText;

        private Spinner contributorsSpinner;
        private SwitchCompat singleVoteSwitch;
        private SwitchCompat allowChangeSwitch;
        private SwitchCompat allowMessageSwitch;
        private SwitchCompat multiChoiceSwitch;

        public VoteSettingsFragment()
        {
        }

        public static VoteSettingsFragment newInstance()
        {
            VoteSettingsFragment fragment = new VoteSettingsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_society_poll_wizard_vote_settings, container, false);
            host = (PollHost) getActivity();

            contributorsSpinner = view.findViewById(android.R.id.list);
            singleVoteSwitch = view.findViewById(R.id.singleVote);
            allowChangeSwitch = view.findViewById(R.id.allowChange);
            allowMessageSwitch = view.findViewById(R.id.allowMessage);
            multiChoiceSwitch = view.findViewById(R.id.multiChoice);
            maxCountText = view.findViewById(R.id.maxCount);
            voteButtonText = view.findViewById(android.R.id.text1);

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            SocietyPoll om = host.getPoll();

            contributorsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Single-member voting can be turned on only for contributor positions 1 and
                    // 2. Position 0 disables the switch and unchecks it.
                    if (position == 2 || position == 1) {
                        singleVoteSwitch.setEnabled(true);
                    }
                    else {
                        singleVoteSwitch.setEnabled(false);
                        singleVoteSwitch.setChecked(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            multiChoiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMaxCountToggled(buttonView, isChecked));

            contributorsSpinner.setSelection(om.contributors);
            singleVoteSwitch.setChecked(om.singleMember);
            allowChangeSwitch.setChecked(om.allowVoteChange);
            allowMessageSwitch.setChecked(om.allowMessage);
            // The multiple-choice switch starts on only when more than one selection is allowed,
            // and switching it on fills the max count through onMaxCountToggled.
            multiChoiceSwitch.setChecked(om.multiSelect > 1);

            if (om.voteButton == null || om.voteButton.isEmpty()) {
                // An empty or missing button label is shown as "Submit Vote", so saveVoteSettings
                // writes that default back.
                voteButtonText.setText("Submit Vote");
            }
            else {
                voteButtonText.setText(om.voteButton);
            }

            singleVoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSingleVoteChanged(buttonView,
                    isChecked));
            allowChangeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAllowChangeChanged(buttonView,
                    isChecked));
            allowMessageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAllowMessageChanged(buttonView,
                    isChecked));
        }

        private void onMaxCountToggled(CompoundButton buttonView, boolean isChecked)
        {
            maxCountText.setEnabled(isChecked);
            if (!isChecked) {
                // Zero is written with the locale's NumberFormat so saveVoteSettings can parse it
                // with the same formatter.
                maxCountText.setText(NumberFormat.getInstance().format(0L));
            }
            else if (host.getPoll().multiSelect > 0) {
                maxCountText.setText("" + host.getPoll().multiSelect);
            }
            else {
                // When no stored limit exists, the count of non-blank choices is proposed. For
                // example, "A", "B" and "" give 2, and all-blank choices also give 2.
                int count = 0;
                for (PollOption pollOption : host.getPoll().options) {
                    if (!pollOption.optionText.isEmpty()) {
                        count++;
                    }
                }
                if (count == 0) {
                    count = 2;
                }
                maxCountText.setText("" + count);
            }
        }

        private void onSingleVoteChanged(CompoundButton buttonView, boolean isChecked)
        {
            host.getPoll().singleMember = isChecked;
        }

        private void onAllowChangeChanged(CompoundButton buttonView, boolean isChecked)
        {
            host.getPoll().allowVoteChange = isChecked;
        }

        private void onAllowMessageChanged(CompoundButton buttonView, boolean isChecked)
        {
            host.getPoll().allowMessage = isChecked;
        }

        private void saveVoteSettings()
        {
            SocietyPoll om = host.getPoll();
            om.contributors = contributorsSpinner.getSelectedItemPosition();
            om.voteButton = voteButtonText.getText().toString();

            String maxText = this.maxCountText.getText().toString().trim();

            // A switched-off multiple choice, an empty box, or text the locale formatter cannot
            // parse all store 0.
            if (!multiChoiceSwitch.isChecked() || maxText.isEmpty()) {
                om.multiSelect = 0;
            }
            else {

                try {
                    om.multiSelect = NumberFormat.getInstance().parse(maxText).intValue();
                } catch (ParseException e) {
                    om.multiSelect = 0;
                }
            }
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int id)
        {
            if (id == 53) {
                saveVoteSettings();
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisible)
        {
            super.setUserVisibleHint(isVisible);

            // Opening this page broadcasts code 53 synchronously, so the other live pages,
            // including the choices page, save into the poll before this page reads the choice
            // count.
            if (isVisible) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 53);
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcastSync(intent);
            }
        }

        @Override
        public void onDestroyView()
        {
            saveVoteSettings();
            super.onDestroyView();
        }

    }

    public static class PollChoicesFragment extends BaseFragment implements View.OnClickListener
    {
        private PollHost host;

        private LinearLayout itemsLayout;
        /**
         * Parallel to the poll's options: the i-th title and detail inputs belong to the i-th
         * option, which syncChoicesFromViews relies on.
         */
        private List<EditText> titleInputs;
        private List<EditText> detailInputs;
        private View fragmentHost;

        private PollOption editingOption;
        /**
         * The row image and option picked last. The image callbacks use them after the cropper
         * returns.
         */
        private ImageView editingImage;
        private ImageView headerImage;

        public PollChoicesFragment()
        {
        }

        public static PollChoicesFragment newInstance()
        {
            PollChoicesFragment fragment = new PollChoicesFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_society_poll_wizard_items, container, false);
            host = (PollHost) getActivity();

            itemsLayout = view.findViewById(R.id.items);
            fragmentHost = view.findViewById(R.id.fragmentHost);
            headerImage = view.findViewById(R.id.image1);

            View closeButton = view.findViewById(R.id.close);
            View editButton = view.findViewById(android.R.id.button1);

            titleInputs = new ArrayList<>();
            detailInputs = new ArrayList<>();

            closeButton.setOnClickListener(this);
            editButton.setOnClickListener(this);

            // build the choice rows after a short delay
            new Handler().postDelayed(() -> refreshChoices(), 300);

            return view;
        }

        private void refreshChoices()
        {
            titleInputs.clear();
            detailInputs.clear();
            // Clearing all rows before rebuilding keeps the input lists and the row views in the
            // same order as the options.
            itemsLayout.removeAllViews();

            List<PollOption> vo = host.getPoll().options;
            int i = 0;

            LayoutInflater layoutInflater = getLayoutInflater();
            for (PollOption vc : vo) {
                addChoiceView(layoutInflater, vc, i++);
            }
        }

        private void addChoiceView(LayoutInflater inflater, PollOption vc, int pos)
        {
            View choiceItemView = inflater.inflate(R.layout.poll_wizard_choice_item, itemsLayout, false);

            ImageView icon = choiceItemView.findViewById(android.R.id.icon1);
            EditText title = choiceItemView.findViewById(android.R.id.text1);
            EditText subTitle = choiceItemView.findViewById(android.R.id.text2);

            ImageView deleteButton = choiceItemView.findViewById(R.id.action_delete);
            // The row index is stored on the delete button. It stays correct because every removal
            // rebuilds all rows.
            deleteButton.setTag(pos);
            deleteButton.setOnClickListener(deleteClickListener);
            title.setOnFocusChangeListener(focusListener);

            titleInputs.add(title);
            detailInputs.add(subTitle);
            itemsLayout.addView(choiceItemView);

            // The title carries its row view so focusListener can find the row's index in the
            // layout.
            title.setTag(choiceItemView);
            title.setText(vc.optionText);
            subTitle.setText(vc.subText);

            // Set image
            icon.setTag(vc);
            icon.setOnClickListener(photoClickListener);

            // Options without a file id keep the layout's default icon. Otherwise a picture the
            // user just uploaded is used first, and if there is none the server thumbnail is
            // loaded, tagged with the file id.
            if (vc.fileId > 0) {
                LongSparseArray<Uri> files = host.getImageUris();
                Uri uri = files.get(vc.fileId);
                if (uri != null) {
                    // first check if user has selected photo, use that
                    RequestManagers.forFragment(this)
                            .load(uri)
                            .into(icon);
                }
                else {
                    SocietyPoll pollData = host.getPoll();
                    RequestManagers.forFragment(this)
                            .load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + pollData.societyId
                                    + "/polls/" + pollData.id + "/options/" + vc.id + "/photo?thumbnail=true")
                            .signature(new LongCacheKey(vc.fileId))
                            .into(icon);
                }
            }
        }

        @Override
        public void onPendingResult(int requestCode, int resultCode, Intent data)
        {
            // Results for request code 203 are read as a cropper result. A success previews and
            // uploads the cropped file, and a 204 result code shows the cropper's error message.
            if (requestCode == 203) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);

                if (resultCode == Activity.RESULT_OK && result != null) {
                    Uri resultUri = result.getUri();
                    getActivity().runOnUiThread(() -> showImagePreview(resultUri));
                    getActivity().runOnUiThread(() -> uploadOptionImage(resultUri));
                }
                else if (resultCode == 204 && result != null) {
                    Exception error = result.getError();
                    host.showMessage(error.getMessage());
                }
            }
        }

        private void uploadOptionImage(final Uri srcFile)
        {
            final InputStream stream;
            try {
                stream = getActivity().getContentResolver().openInputStream(srcFile);
            } catch (FileNotFoundException e) {
                host.showMessage("Cannot read the file");
                return;
            }

            // openInputStream may return null, which is reported the same way as a missing file.
            if (stream == null) {
                host.showMessage("Cannot read the file");
                return;
            }

            FileCacheService service = getClientHolder().loadingDialog.createService(FileCacheService.class);
            MultipartBody.Part imagePart = FileUtils.streamPart("option_image.jpeg", stream, "image/jpeg");
            // The image is uploaded into the activity's file cache, since getPollId returns the
            // cache id. The stream is closed in both callbacks.
            retrofit2.Call<FileInfo> call = service.uploadAttachment(host.getPollId(), imagePart);
            new ApiCallback<FileInfo>(call, getClientHolder(), host.getResults()) {

                @Override
                public void onSuccess(FileInfo result)
                {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        //ignore
                    }

                    // Recording the local Uri under the new file id lets rebuilt rows show the
                    // picked image without a server fetch. Setting fileId on the option links the
                    // upload to that choice.
                    host.getImageUris().put(result.id, srcFile);
                    editingOption.fileId = result.id;
                }

                @Override
                public void onError(int error, String message)
                {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        //ignore
                    }

                    host.showMessage(message);
                }
            };
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int id)
        {
            if (id == 53) {
                syncChoicesFromViews();
            }
        }

        @Override
        public void onDestroyView()
        {
            syncChoicesFromViews();
            super.onDestroyView();
        }

        @Override
        public void onPause()
        {
            // Syncing on pause as well as on view destruction keeps typed choices in the poll when
            // the activity is saved or left.
            syncChoicesFromViews();
            super.onPause();
        }

        private void syncChoicesFromViews()
        {
            List<PollOption> vo = host.getPoll().options;

            int i = 0;
            // Iterates over the options and reads the input with the same index, so each option
            // has to have a row built for it.
            for (PollOption vc : vo) {
                vc.optionText = titleInputs.get(i).getText().toString();
                vc.subText = detailInputs.get(i).getText().toString();
                i++;
            }
        }

        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.close) {
                fragmentHost.setVisibility(View.GONE);
            }
            else if (view.getId() == android.R.id.button1) {
                if (requireContext() != null) {
                    CropImage.activity().start(requireContext(), this);
                }
            }
        }

        private void showImagePreview(final Uri photoPath)
        {
            RequestManagers.forFragment(this)
                    .load(photoPath)
                    .into(editingImage);

            // The header image is updated only while the preview panel is open.
            if (fragmentHost.getVisibility() == View.VISIBLE) {
                RequestManagers.forFragment(this)
                        .load(photoPath)
                        .into(headerImage);
            }
        }

        private final View.OnClickListener photoClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PollOption editingOption = (PollOption) v.getTag();
                PollChoicesFragment.this.editingOption = editingOption;
                editingImage = (ImageView) v;

                // An option without an image goes straight to the cropper. One with an image opens
                // the preview panel showing the local pick or the full-size server photo.
                if (editingOption.fileId <= 0) {
                    if (requireContext() != null) {
                        CropImage.activity().start(requireContext(), PollChoicesFragment.this);
                    }
                }
                else {
                    // show image preview window
                    Animation bottomUp = AnimationUtils.loadAnimation(requireContext(),
                            R.anim.bottom_up);

                    fragmentHost.startAnimation(bottomUp);
                    fragmentHost.setVisibility(View.VISIBLE);

                    SocietyPoll pollData = host.getPoll();
                    Uri uri = host.getImageUris().get(editingOption.fileId);
                    if (uri != null) {
                        // first check if user has selected photo, use that
                        RequestManagers.forFragment(PollChoicesFragment.this)
                                .load(uri)
                                .into(headerImage);
                    }
                    else {
                        RequestManagers.forFragment(PollChoicesFragment.this)
                                .load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + pollData.societyId
                                        + "/polls/" + pollData.id + "/options/" + editingOption.id + "/photo")
                                .signature(new LongCacheKey(editingOption.fileId))
                                .into(headerImage);
                    }
                }
            }
        };

        private final View.OnClickListener deleteClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Syncing first keeps text typed into other rows, because the removal below
                // rebuilds every row from the model.
                syncChoicesFromViews();

                final int position = (int) v.getTag();
                List<PollOption> vos = host.getPoll().options;
                final PollOption vo = vos.get(position);

                // Removal is allowed only while more than two options exist. A non-blank choice
                // asks for confirmation first, and a blank one is removed at once.
                if (host.getPoll().options.size() > 2) {
                    if (!vo.optionText.trim().isEmpty()) {

                        DialogUtils.showMessageDialog(requireContext(), "Remove Choice",
                                getString(R.string.are_you_sure), true, new DialogUtils.MessageListener()
                                {
                                    @Override
                                    public void onAcknowledged()
                                    {
                                        host.getPoll().options.remove(position);
                                        refreshChoices();
                                    }
                                });
                    }
                    else {
                        host.getPoll().options.remove(position);
                        refreshChoices();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Poll must have at-least two choices", Toast.LENGTH_SHORT).show();
                }
            }
        };

        private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // focusing the last choice appends a new empty choice
                if (hasFocus) {
                    // The tag gives the row, and its layout index plus one is compared with the
                    // row count. For example, focusing the third of three rows gives 2 + 1 = 3,
                    // which appends a fourth empty choice.
                    int position = itemsLayout.indexOfChild((View) v.getTag()) + 1;
                    if (position == titleInputs.size()) {
                        PollOption optionChoice = new PollOption();
                        optionChoice.optionText = "";
                        optionChoice.subText = "";

                        // The row is added before the option, and both at the end, so input lists
                        // and options stay aligned.
                        addChoiceView(getLayoutInflater(), optionChoice, position);
                        host.getPoll().options.add(optionChoice);
                    }
                }
            }
        };
    }

    public static class BasicInfoFragment extends BaseFragment
    {
        private EditText nameText;
        private EditText descriptionText;
        private PollHost host;

        public BasicInfoFragment()
        {
        }

        public static BasicInfoFragment newInstance()
        {
            BasicInfoFragment fragment = new BasicInfoFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onDestroyView()
        {
            saveBasicInfo();
            super.onDestroyView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_society_poll_wizard_basic, container, false);
            host = (PollHost) getActivity();

            nameText = view.findViewById(R.id.name);
            descriptionText = view.findViewById(R.id.description);

            SocietyPoll pollData = host.getPoll();
            nameText.setText(pollData.title);
            descriptionText.setText(pollData.description);

            // Runs only after a submit attempt, so a page rebuilt by submitPoll's jump to page 0
            // shows the title error at once.
            if (host.isAdmin()) {
                validateTitle();
            }

            return view;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int id)
        {
            if (id == 53) {
                saveBasicInfo();
            }
            else if (id == 54) {

                // Code 54 arrives asynchronously from submitPoll, and the validation is posted to
                // the UI thread because it changes the view.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        validateTitle();
                    }
                });
            }
        }

        private void validateTitle()
        {
            // Any previous error is cleared first, so a filled title loses its marker.
            // Whitespace-only titles count as empty here.
            nameText.setError(null);

            String title = nameText.getText().toString().trim();

            if (title.isEmpty()) {
                nameText.setError(getString(R.string.error_field_required));
                nameText.requestFocus();
            }
        }

        private void saveBasicInfo()
        {
            SocietyPoll om = host.getPoll();
            // The title is saved untrimmed; submitPoll checks this raw value.
            om.title = nameText.getText().toString();
            om.description = descriptionText.getText().toString();
        }
    }
}
