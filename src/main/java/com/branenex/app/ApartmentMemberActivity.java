/*
 * Adds a new member to an apartment, or shows and edits an existing one. onCreate reads the intent
 * extras: with no "memberInfo" extra it builds a new member from the passed name, email and
 * mobile; otherwise it loads the given member. When that member has a registered user id, the
 * screen is in view mode and each control change is sent to the server at once through
 * updateMemberInfo. In the other cases changes only alter memberDetail until saveMember posts the
 * whole record. Looking up a contact by mobile or email links an existing user and locks the other
 * contact fields, and text watchers undo that link once the user edits the contact again.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.branenex.model.ApartmentMember;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ApartmentMemberType;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.User;
import com.nex3z.flowlayout.FlowLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.Callback;
import app.api.PermissionCache;
import app.api.UserApi;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApartmentMemberActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Read from the intent and defaulting to 0 when the extra is absent; apartmentId is the target
     * of addApartmentMember and is passed to the member picker.
     */
    private long apartmentId;
    private long societyId;
    /**
     * Other members of the apartment, used by saveMember to reject a duplicate email or mobile;
     * may be null, which skips that check.
     */
    private List<ApartmentMemberDetail> currentMembers;
    /**
     * Position of the edited member inside currentMembers, skipped by the duplicate check in edit
     * mode so a member never clashes with itself.
     */
    private int editIndex;
    private boolean isEditMode;
    /**
     * Working copy changed by every listener and sent to the server by both saveMember and
     * updateMemberInfo.
     */
    private ApartmentMemberDetail memberDetail;


    private EditText nameInput;

    private EditText emailInput;
    private MobileNumberControl mobileInput;

    private SwitchCompat forInvoiceSwitch;
    private SwitchCompat trackExitSwitch;
    private FlowLayout trackExitTagLayout;
    private TextView trackExitOfText;

    private DateFormat dateFormat;
    private EditText joinDateInput;

    private Spinner visitorOrderSpinner;


    /**
     * True only when the intent carried no member; onCreate then runs an initial contact lookup.
     */
    private boolean isNewMember;
    /**
     * Records which field started the last lookup, so the success handler knows which other field
     * to fill and lock.
     */
    private boolean lookupByMobile;

    /**
     * Attached only after a successful lookup and removed before each new lookup, so text set by
     * code never trips them.
     */
    private TextWatcher emailWatcher;
    private TextWatcher mobileWatcher;

    /**
     * True when an existing member has a server user id above 0; listeners then save each change
     * at once and the save menu item is hidden.
     */
    private boolean viewMode;
    /**
     * Last values loaded or sent; listeners compare new values against them so an unchanged
     * selection (for example the spinner reporting its initial position) does not cause a server
     * update.
     */
    private ApartmentMemberType lastMemberType;
    private int lastSubType;
    private boolean lastForInvoice;


    private int lastVisitorOrder;
    /**
     * Mirrors whether trackExitBy was non-empty at the last refreshTrackExitTags, so turning the
     * switch off only saves when tracking was actually on.
     */
    private boolean isTrackingExit;

    private ErrorHandler messageDisplayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apartment_member);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        apartmentId = intent.getLongExtra("apartmentId", 0L);
        societyId = intent.getLongExtra("societyId", 0L);
        // A null value here selects the new-member path below.
        memberDetail = (ApartmentMemberDetail) intent.getSerializableExtra("memberInfo");
        currentMembers = (List<ApartmentMemberDetail>) intent.getSerializableExtra("currentMembers");
        editIndex = intent.getIntExtra("editIndex", 0);

        nameInput = (EditText) findViewById(R.id.name);
        emailInput = (EditText) findViewById(R.id.email);
        mobileInput = (MobileNumberControl) findViewById(R.id.mobileNo);
        Spinner memberTypeSpinner = (Spinner) findViewById(R.id.memberType);
        forInvoiceSwitch = (SwitchCompat) findViewById(R.id.forInvoice);

        trackExitSwitch = (SwitchCompat) findViewById(R.id.trackExit);
        // The tag row and its caption use framework ids inside this layout.
        trackExitTagLayout = (FlowLayout) findViewById(android.R.id.text1);
        trackExitOfText = (TextView) findViewById(android.R.id.text2);

        joinDateInput = (EditText) findViewById(R.id.join_date);

        visitorOrderSpinner = (Spinner) findViewById(R.id.visitorOrder);

        messageDisplayer = new ErrorHandler(this);

        if (memberDetail == null) {
            // A member that is not saved yet has no tracking data, so all three tracking controls
            // are hidden.
            trackExitSwitch.setVisibility(View.GONE);
            trackExitTagLayout.setVisibility(View.GONE);
            trackExitOfText.setVisibility(View.GONE);

            isNewMember = true;
            memberDetail = new ApartmentMemberDetail();
            ApartmentMemberType memberType = getMemberTypeFromIntent();
            ApartmentMember member = new ApartmentMember();
            member.memberType = memberType;
            member.joinedOn = new Date();
            // Owners start with forInvoice set; other types keep the model's default.
            if (memberType == ApartmentMemberType.Owner) {
                member.forInvoice = true;
            }
            memberDetail.memberInfo = member;

            memberDetail.userInfo = new User();
            memberDetail.userInfo.name = intent.getStringExtra("name");
            memberDetail.userInfo.email = intent.getStringExtra("email");

            String mobile = intent.getStringExtra("mobile");
            if (mobile != null && !mobile.isEmpty()) {
                // Brackets, dashes and spaces are stripped before parsing; with a null region the
                // parser needs a leading "+", e.g. "+1 (202) 555-0100" becomes "+12025550100",
                // giving country code 1 and national number 2025550100.
                mobile = mobile.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    PhoneNumber phoneNumber = phoneUtil.parse(mobile, null);
                    memberDetail.userInfo.mobile = String.valueOf(phoneNumber.getNationalNumber());
                    memberDetail.userInfo.dialCode = phoneNumber.getCountryCode();
                } catch (NumberParseException ex) {
                    memberDetail.userInfo.dialCode = SessionHelper.loadUser(this).dialCode;
                    memberDetail.userInfo.mobile = mobile;
                }
            }

        } else {
            isEditMode = true;
            // Set before the spinner listener is attached; the lastVisitorOrder guard still stops
            // a later callback with the same position from saving.
            visitorOrderSpinner.setSelection(memberDetail.memberInfo.visitorOrder);

            // A linked user account owns its name, email and mobile, so those fields are locked
            // and the screen switches to immediate-save view mode.
            if (memberDetail.userInfo.id > 0L) {
                nameInput.setEnabled(false);
                emailInput.setEnabled(false);
                mobileInput.setEnabled(false);
                viewMode = true;
                setTitle(getString(R.string.view_member));
            } else {
                setTitle(getString(R.string.edit_member));
            }
            // Runs before the switch listener is attached, so setting the switch from the loaded
            // data does not open the picker.
            refreshTrackExitTags();
            View trackerAddBtn = findViewById(android.R.id.icon1);
            trackerAddBtn.setOnClickListener(this);

            List<ShallowReference> trackingMembers = memberDetail.memberInfo.trackExitOf;
            if (trackingMembers != null && !trackingMembers.isEmpty()) {
                trackExitOfText.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                // Each name is put on its own line under the sentence chosen below.
                for (ShallowReference member : memberDetail.memberInfo.trackExitOf) {
                    builder.append("\n").append(member.name);
                }
                // Chooses the "You" wording when the id in PermissionCache.currentUserId
                // equals this member's user id. Otherwise the member's name is used.
                if (PermissionCache.currentUserId == memberDetail.userInfo.id) {
                    trackExitOfText.setText("You will be notified when following members enter or exit society." + builder.toString());
                } else {
                    trackExitOfText.setText(memberDetail.userInfo.name + " will be notified when following members enter or exit society." + builder.toString());
                }
            } else {
                trackExitOfText.setVisibility(View.GONE);
            }
        }

        // Shared by both paths: fields show either the intent values or the loaded member.
        nameInput.setText(memberDetail.userInfo.name);
        emailInput.setText(memberDetail.userInfo.email);
        mobileInput.setCountryAndNumber(memberDetail.userInfo.dialCode, memberDetail.userInfo.mobile);

        dateFormat = android.text.format.DateFormat.getDateFormat(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.apartment_member_type, R.layout.simple_spinner_item_big_text_1);
        memberTypeSpinner.setAdapter(adapter);

        // Baseline values for the change guards in the listeners.
        lastMemberType = memberDetail.memberInfo.memberType;
        lastSubType = memberDetail.memberInfo.subType;
        lastForInvoice = memberDetail.memberInfo.forInvoice;
        lastVisitorOrder = memberDetail.memberInfo.visitorOrder;
        memberTypeSpinner.setSelection(DialogUtils.memberTypeCode(lastMemberType, lastSubType));

        SocietyPermissions permissions = SessionHelper.getPermissions(this, societyId).permissions;


        // The type can be changed unless the member is the logged-in user and that user lacks
        // directory rights; in that one case the spinner is disabled.
        if (memberDetail.userInfo == null || permissions.canManageDirectory() || SessionHelper.loadUser(this).id != memberDetail.userInfo.id) {
            memberTypeSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // One spinner position encodes both the member type and its subtype
                            // through DialogUtils.
                            ApartmentMemberType memberType = DialogUtils.memberTypeFromCode(position);
                            int subType = DialogUtils.memberTypeCodeOf(position);
                            memberDetail.memberInfo.memberType = memberType;
                            memberDetail.memberInfo.subType = subType;
                            // Only view mode saves here, and only when the type or subtype really
                            // differs from the last value.
                            if (viewMode && (lastMemberType != memberType || lastSubType != subType)) {
                                updateMemberInfo();
                                lastMemberType = memberType;
                                lastSubType = subType;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        } else {
            memberTypeSpinner.setEnabled(false);
        }

        visitorOrderSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner position is stored directly as the visitor order value.
                        memberDetail.memberInfo.visitorOrder = position;
                        if (viewMode && lastVisitorOrder != position) {
                            updateMemberInfo();
                            lastVisitorOrder = position;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        joinDateInput.setText(dateFormat.format(memberDetail.memberInfo.joinedOn));
        joinDateInput.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 DatePickerFragment fragment = DatePickerFragment.newInstanceWithMode(1);
                                                 // The picker opens on the current join date; the
                                                 // result is written back and shown with the locale
                                                 // date format.
                                                 fragment.setDate(memberDetail.memberInfo.joinedOn);
                                                 fragment.setDateListener(new Callback<Date>() {
                                                     @Override
                                                     public void onResult(Date result) {
                                                         memberDetail.memberInfo.joinedOn = result;
                                                         joinDateInput.setText(dateFormat.format(memberDetail.memberInfo.joinedOn));
                                                         // In view mode the new date is saved at once;
                                                         // otherwise it goes out with saveMember.
                                                         if (viewMode) {
                                                             updateMemberInfo();
                                                         }
                                                     }
                                                 });
                                                 fragment.show(getSupportFragmentManager(), "datePicker");
                                             }
                                         }
        );

        // Checked before the listener is attached, so the initial value never triggers an update.
        forInvoiceSwitch.setChecked(lastForInvoice);
        forInvoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                memberDetail.memberInfo.forInvoice = isChecked;
                // lastForInvoice is refreshed by updateMemberInfo, not here, so repeated toggles
                // compare against the last sent value.
                if (viewMode && lastForInvoice != isChecked) {
                    updateMemberInfo();
                }
            }
        });


        trackExitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any toggle starts from an empty tracker list: switching on opens the picker to
                // build it, while switching off in view mode sends the emptied list if tracking
                // was on before.
                memberDetail.memberInfo.trackExitBy = new ArrayList<ShallowReference>();
                if (isChecked) {
                    showTrackExitPicker();
                } else {
                    if (viewMode && isTrackingExit != isChecked) {
                        updateMemberInfo();
                    }
                }
            }
        });


        // Leaving the mobile or email field runs a lookup; the lookup methods skip empty or locked
        // fields.
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    lookupByMobileNumber();
                }
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    lookupByEmail();
                }
            }
        });

        emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit that makes the email differ from the linked user's email drops
                // the link, unlocks the other fields and removes this watcher, so it acts once per
                // lookup.
                if (s.toString().compareTo(memberDetail.userInfo.email) != 0) {
                    // fields are changed.. reset User
                    memberDetail.userInfo = null;
                    mobileInput.setEnabled(true);
                    nameInput.setEnabled(true);
                    emailInput.removeTextChangedListener(emailWatcher);
                }
            }
        };

        mobileWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the mobile field, comparing the full number with dial code against
                // the linked user's formatted number.
                if (mobileInput.getFullNumber().compareTo(PhoneNumbers.formatMobile(memberDetail.userInfo)) != 0) {
                    // fields are changed.. reset User
                    memberDetail.userInfo = null;
                    emailInput.setEnabled(true);
                    nameInput.setEnabled(true);
                    mobileInput.removeTextWatcher(mobileWatcher);
                }
            }
        };

        // Prefilled contacts from the intent are looked up right away, with mobile preferred over
        // email.
        if (isNewMember) {
            if (memberDetail.userInfo.mobile != null && !memberDetail.userInfo.mobile.isEmpty()) {
                lookupByMobileNumber();
            } else if (memberDetail.userInfo.email != null && !memberDetail.userInfo.email.isEmpty()) {
                lookupByEmail();
            }
        }
    }


    private void lookupByEmail() {
        // A disabled field holds a value filled from a linked user and must not start a new
        // lookup.
        if (!emailInput.isEnabled()) {
            return;
        }
        String email = emailInput.getText().toString();
        if (email.isEmpty()) {
            return;
        }
        lookupByMobile = false;
        findUserByContact(email);
    }

    private void lookupByMobileNumber() {
        if (!mobileInput.isEnabled()) {
            return;
        }
        String mobile = mobileInput.getFullNumber();
        if (mobile.isEmpty()) {
            return;
        }
        lookupByMobile = true;
        findUserByContact(mobile);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_apartment_member, menu);
        // View mode has already saved every change, so the save action is hidden.
        if (viewMode) {
            MenuItem saveItem = menu.findItem(R.id.action_save);
            saveItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveMember();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveMember() {
        messageDisplayer.dismissSnackbar();

        // The link may have been dropped by a watcher or a failed lookup; a fresh User then
        // carries only the typed values.
        if (memberDetail.userInfo == null) {
            memberDetail.userInfo = new User();
        }

        String mobile = mobileInput.getMobileNumber();
        String email = emailInput.getText().toString();
        String name = nameInput.getText().toString();
        User user = memberDetail.userInfo;

        // The validators throw AppException on bad input, which stops the save before any user
        // field is overwritten.
        try {
            InputValidator.requireNotEmpty(name, nameInput,
                    getString(R.string.error_field_required));
            // An empty email, or one containing "*", skips the format check.
            if (!email.isEmpty() && !email.contains("*")) {
                InputValidator.requireValidEmail(email, emailInput, getString(R.string.error_invalid_email));
            }
            user.dialCode = mobileInput.getDialCode();
            user.mobile = mobile;
            user.email = email;
            user.name = name;
        } catch (AppException ex) {
            return;
        }

        // Emails match case-insensitively; mobiles must match both number and dial code; existing
        // entries with an empty value are ignored.
        if (currentMembers != null) {
            String newEmail = memberDetail.userInfo.email;
            String newMobile = memberDetail.userInfo.mobile;
            int newDialCode = memberDetail.userInfo.dialCode;
            int index = -1;
            for (ApartmentMemberDetail current : currentMembers) {
                String existingEmail = current.userInfo.email;
                String existingMobile = current.userInfo.mobile;
                int existingDialCode = current.userInfo.dialCode;
                // Incremented before the skip test so index always equals the list position, e.g.
                // editIndex 2 skips the third entry.
                index++;
                if (isEditMode && editIndex == index) {
                    continue;
                }
                if (newEmail != null && existingEmail != null && !existingEmail.isEmpty() && newEmail.compareToIgnoreCase(existingEmail) == 0) {
                    messageDisplayer.showError(getString(R.string.member_email_already_exists));
                    return;
                }
                if (newMobile != null && existingMobile != null && !existingMobile.isEmpty() && newMobile.compareTo(existingMobile) == 0 && newDialCode == existingDialCode) {
                    messageDisplayer.showError(getString(R.string.member_mobile_already_exists));
                    return;
                }
            }
        }

        ApartmentService apartmentService = initState().retrofit.create(ApartmentService.class);
        // Edit mode also posts through addApartmentMember with the full detail.
        Call<ApartmentMemberDetail> call = apartmentService.addApartmentMember(apartmentId, memberDetail);
        new ApiCallback<ApartmentMemberDetail>(call, initState(), this) {
            @Override
            public void onSuccess(ApartmentMemberDetail result) {
                // Other screens listen for this local broadcast; it carries the flat id of the
                // saved member before the screen closes.
                Intent intent = new Intent("action");
                intent.putExtra("code", 72);
                intent.putExtra("flatId", result.memberInfo.apartmentId);
                LocalBroadcastManager.getInstance(ApartmentMemberActivity.this).sendBroadcast(intent);
                finish();
            }

            @Override
            public void onError(int errorCode, String error) {
                messageDisplayer.showError(error);
            }
        };
    }

    private void findUserByContact(String contact) {
        // Removing both watchers first keeps the setText calls in the success handler from
        // unlinking the user just found.
        mobileInput.removeTextWatcher(mobileWatcher);
        emailInput.removeTextChangedListener(emailWatcher);

        UserApi userApi = initState().retrofit.create(UserApi.class);
        Call<User> call = userApi.getMemberByLoginId(contact, societyId);
        new ApiCallback<User>(call, initState(), this) {
            @Override
            public void onSuccess(User user) {
                memberDetail.userInfo = user;

                // The looked-up field stays editable and gets its watcher back; the other contact
                // field and the name are filled and locked.
                if (lookupByMobile) {
                    emailInput.setText(user.email);
                    emailInput.setEnabled(false);
                    mobileInput.addTextWatcher(mobileWatcher);
                    mobileInput.requestFocus();
                } else {
                    mobileInput.setCountryAndNumber(user.dialCode, user.mobile);
                    mobileInput.setEnabled(false);
                    emailInput.addTextChangedListener(emailWatcher);
                    emailInput.requestFocus();
                }
                nameInput.setText(user.name);
                nameInput.setEnabled(false);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed lookup leaves no linked user, and any field value containing "*" is
                // cleared so it is not saved.
                memberDetail.userInfo = null;
                String mobile = mobileInput.getMobileNumber();
                String email = emailInput.getText().toString();
                if (mobile.contains("*")) {
                    mobileInput.setMobileNumber("");
                }
                if (email.contains("*")) {
                    emailInput.setText("");
                }
            }
        };
    }

    private ApartmentMemberType getMemberTypeFromIntent() {
        String memberTypeName = getIntent().getStringExtra("memberType");
        // A missing or empty extra defaults to Owner; any other text must match an enum constant
        // name or valueOf throws.
        if (memberTypeName == null || memberTypeName.isEmpty()) {
            memberTypeName = ApartmentMemberType.Owner.toString();
        }
        return ApartmentMemberType.valueOf(memberTypeName);
    }


    @Override
    public void onClick(View v) {
        // The icon1 button sits in the tracker tag row and adds another tracker.
        if (v.getId() == android.R.id.icon1) {
            showTrackExitPicker();
        }
    }


    private void showTrackExitPicker() {
        // The member themself and current trackers are passed as ids the picker leaves out.
        ArrayList<Long> ignoredIds = new ArrayList<>();
        ignoredIds.add(memberDetail.memberInfo.userId);
        for (ShallowReference member : memberDetail.memberInfo.trackExitBy) {
            ignoredIds.add(member.id);
        }
        ApartmentMemberPicker fragment = ApartmentMemberPicker.newInstance(apartmentId, false, memberDetail.memberInfo.memberType, ignoredIds);
        fragment.setListener(new ApartmentMemberPicker.PickerListener() {
            @Override
            public void onMemberChosen(ApartmentMemberDetail member) {
                ShallowReference tracker = new ShallowReference();
                tracker.id = member.memberInfo.userId;
                tracker.name = member.userInfo.name;
                // The chosen member is added as a tracker; outside view mode it stays local until
                // saveMember.
                memberDetail.memberInfo.trackExitBy.add(tracker);
                if (viewMode) {
                    updateMemberInfo();
                }
            }

            @Override
            public void onError(String error) {
                messageDisplayer.showError(error);
            }

            @Override
            public void onClear() {
            }
        });

        fragment.show(getSupportFragmentManager(), "memberPicker");
    }

    /**
     * Rebuilds the tracker tags from trackExitBy and syncs the switch and isTrackingExit to
     * whether the list is non-empty.
     */
    private void refreshTrackExitTags() {
        List<ShallowReference> trackedBy = memberDetail.memberInfo.trackExitBy;
        if (trackedBy == null || trackedBy.isEmpty()) {
            isTrackingExit = false;
            trackExitSwitch.setChecked(false);
            trackExitTagLayout.setVisibility(View.GONE);
            return;
        }
        isTrackingExit = true;
        trackExitSwitch.setChecked(true);
        trackExitTagLayout.setVisibility(View.VISIBLE);

        LayoutInflater layoutInflater = getLayoutInflater();
        int childCount = trackExitTagLayout.getChildCount();
        // Removes every child except the last, which stays after the tags, e.g. 4 children remove
        // 3; new tags are then inserted before it at positions 0, 1 and so on.
        for (int i = childCount; i > 1; i--) {
            trackExitTagLayout.removeViewAt(0);
        }
        int pos = 0;
        for (ShallowReference tracker : memberDetail.memberInfo.trackExitBy) {
            View itemView = layoutInflater.inflate(R.layout.inline_item_with_delete, trackExitTagLayout, false);
            TextView nameText = (TextView) itemView.findViewById(R.id.tagValue);
            View deleteButton = itemView.findViewById(R.id.removeTag);
            // The delete button carries its tracker so removeTrackExitTag can find the entry to
            // drop.
            deleteButton.setTag(tracker);

            deleteButton.setOnClickListener(v -> removeTrackExitTag(v));

            nameText.setText(tracker.name);
            trackExitTagLayout.addView(itemView, pos++);
        }
    }

    private void removeTrackExitTag(View btn) {
        ShallowReference tracker = (ShallowReference) btn.getTag();

        // Finds the entry by id rather than by object, since updateMemberInfo replaces memberInfo
        // with the server's copy.
        int pos = 0;
        for (ShallowReference member : memberDetail.memberInfo.trackExitBy) {
            if (member.id == tracker.id) {
                break;
            }
            pos++;
        }
        memberDetail.memberInfo.trackExitBy.remove(pos);
        // Removal is sent at once, and the tags are rebuilt from the server result.
        updateMemberInfo();
    }


    private void updateMemberInfo() {
        // The baselines are set before the call, so listeners see the values as already sent.
        lastMemberType = memberDetail.memberInfo.memberType;
        lastForInvoice = memberDetail.memberInfo.forInvoice;

        ApartmentService apartmentService = initState().retrofit.create(ApartmentService.class);
        // Updates by the member's stored apartment id and user id, sending only memberInfo, not
        // the user record.
        Call<ApartmentMember> call = apartmentService.updateApartmentMember(memberDetail.memberInfo.apartmentId,
                memberDetail.memberInfo.userId,
                memberDetail.memberInfo);
        new ApiCallback<ApartmentMember>(call, initState(), this) {
            @Override
            public void onSuccess(ApartmentMember result) {
                // The server copy replaces the local memberInfo, so later edits start from the
                // saved state.
                memberDetail.memberInfo = result;
                lastForInvoice = result.forInvoice;
                // lastForInvoice already matches, so the listener fired by setChecked does not
                // send another update.
                forInvoiceSwitch.setChecked(result.forInvoice);
                refreshTrackExitTags();

                // Same local broadcast as after saving, so listening screens refresh this flat.
                Intent intent = new Intent("action");
                intent.putExtra("code", 72);
                intent.putExtra("flatId", result.apartmentId);
                LocalBroadcastManager.getInstance(ApartmentMemberActivity.this).sendBroadcast(intent);
                Toast.makeText(ApartmentMemberActivity.this, R.string.updated_successfully, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode, String error) {
                messageDisplayer.showError(error);
            }
        };
    }
}
