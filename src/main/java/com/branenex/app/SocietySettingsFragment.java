/*
 * Shows and edits one society's settings: a column of switches plus tappable rows for time zone,
 * currency, area unit and reply-to e-mail. The society id comes from the arguments in onCreate,
 * and the host activity supplies a SocietySettingsListener in onAttach. onActivityCreated takes
 * the settings from that listener or, failing that, loads them through SocietyApi. bindSettings
 * copies the settings into the views and only then attaches change listeners, each of which writes
 * one field and calls saveSettings. saveSettings reports every change to the listener and sends
 * the whole settings object to the server when the society id is positive.
 */
package com.branenex.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.api.ApiCallback;
import app.api.SocietyApi;

import com.branenex.model.SocietySettings;

import java.util.TimeZone;

import retrofit2.Call;

public class SocietySettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read from the arguments in onCreate. A value of zero or below disables both the initial load
     * and server saves, so changes reach only the listener.
     */
    private long societyId;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private SocietySettingsListener listener;
    /**
     * Edited in place by every toggle and dialog before saveSettings sends it. It stays null until
     * taken from the listener or loaded from the server.
     */
    private SocietySettings settings;
    /**
     * Bound in onCreateView. Four of them (tenantBill, removeVehicle, ownerChatPost,
     * tenantChatPost) show the opposite of a hide or deny field, so checked means allowed.
     */
    private SwitchCompat canViewMembersSwitch, tenantBillSwitch, removeVehicleSwitch, intercomSwitch,
            acceptJoinRequestSwitch, allowAddStaffSwitch, autoAddApartmentMembersSwitch,
            autoRemoveApartmentMembersSwitch, rentAgreementSwitch, policeVerificationSwitch,
            welcomeMessageSwitch, interSocietySwitch, allowChatSwitch, ownerChatPostSwitch,
            tenantChatPostSwitch, allowChatGroupSwitch, enableHelpDeskSwitch, communityTicketSwitch,
            allowVendorAssignSwitch, allowPollSwitch;
    /**
     * Rows opened from onClick. The first three use the framework ids text1, text2 and icon, and
     * onClick matches on those ids.
     */
    private TextView timezoneView, currencyView, areaUnitView, mailReplyToView;

    /**
     * Inverted mapping: a checked switch allows vehicle removal, so it stores false in
     * noVehicleDelete.
     */
    private void onRemoveVehicleToggled(CompoundButton v, boolean allow) {
        settings.noVehicleDelete = !allow;
        saveSettings();
    }

    private void onIntercomToggled(CompoundButton v, boolean enable) {
        settings.enableIntercom = enable;
        saveSettings();
    }

    private void onAllowStaffAddToggled(CompoundButton v, boolean staffAdd) {
        settings.allowStaffAdd = staffAdd;
        saveSettings();
    }

    private void onAcceptJoinRequestsToggled(CompoundButton v, boolean accept) {
        settings.acceptJoinRequests = accept;
        saveSettings();
    }
    private void onAutoAddMembersToggled(CompoundButton v, boolean audoAdd) {
        settings.autoAddMembersWithApartment = audoAdd;
        saveSettings();
    }
    private void onAutoRemoveMembersToggled(CompoundButton v, boolean autoRemove) {
        settings.autoRemoveMembersWithApartment = autoRemove;
        saveSettings();
    }
    private void onRentAgreementToggled(CompoundButton v, boolean required) {
        settings.rentAgreementRequired = required;
        saveSettings();
    }
    private void onPoliceVerificationToggled(CompoundButton v, boolean required) {
        settings.policeVerificationRequired = required;
        saveSettings();
    }

    /**
     * The framework needs an empty constructor to recreate the fragment. Use newInstance to supply
     * the society id.
     */
    public SocietySettingsFragment() {

    }

    /**
     * Stores the id under the key societyId, which onCreate reads back.
     */
    public static SocietySettingsFragment newInstance(long societyId) {
        SocietySettingsFragment fragment = new SocietySettingsFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is told first, even when the server call is skipped, so the host's copy follows
     * every edit. The request path uses settings.societyId, not the field checked just below.
     */
    private void saveSettings() {
        listener.onSettingsChanged(settings);
        if (societyId <= 0) return;
        SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
        Call<SocietySettings> call = api.updateSettings(settings.societyId, settings);
        new ApiCallback<SocietySettings>(call, getClientHolder(), null) {
            @Override
            public void onError(int code, String error) {
                // A failure only reports the error text. The local edit and the switch state are
                // not rolled back.
                listener.showError(error);
            }

            // The response body is not applied; the local settings object stays as the user edited
            // it.
            @Override
            public void onSuccess(SocietySettings settings) {
                Toast.makeText(requireContext(), "Setting saved", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void onDirectoryVisibleToggled(CompoundButton v, boolean checked) {
        settings.directoryVisible = checked;
        saveSettings();
    }
    /**
     * Checked means the tenant bill is visible, stored as hideTenantBill set to false.
     */
    private void onTenantBillToggled(CompoundButton v, boolean visible) {
        settings.hideTenantBill = !visible;
        saveSettings();
    }
    private void onWelcomeMessageToggled(CompoundButton v, boolean showMessage) {
        settings.showWelcomeMessage = showMessage;
        saveSettings();
    }

    private void onInterSocietyToggled(CompoundButton v, boolean accept) {
        settings.acceptInterSociety = accept;
        saveSettings();
    }

    private void onAllowChatToggled(CompoundButton v, boolean allow) {
        settings.allowChat = allow;
        saveSettings();
    }

    /**
     * Checked lets owners post, which is stored inverted in denyOwnerPost.
     */
    private void onOwnerChatPostToggled(CompoundButton v, boolean allow) {
        settings.denyOwnerPost = !allow;
        saveSettings();
    }

    /**
     * Checked lets tenants post, which is stored inverted in denyTenantPost.
     */
    private void onTenantChatPostToggled(CompoundButton v, boolean allow) {
        settings.denyTenantPost = !allow;
        saveSettings();
    }

    private void onAllowChatGroupToggled(CompoundButton v, boolean allow) {
        settings.allowChatGroups = allow;
        saveSettings();
    }

    private void onHelpDeskToggled(CompoundButton v, boolean allow) {
        settings.enableHelpDesk = allow;
        saveSettings();
    }

    private void onCommunityTicketToggled(CompoundButton v, boolean allow) {
        settings.communityTicket = allow;
        saveSettings();
    }

    private void onVendorAssignToggled(CompoundButton v, boolean allow) {
        settings.allowVendorAssign = allow;
        saveSettings();
    }

    private void onPollToggled(CompoundButton v, boolean allow) {
        settings.allowPoll = allow;
        saveSettings();
    }

    private void showTimezone() {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so the row still shows
        // the stored id next to a zero offset.
        TimeZone timezone = TimeZone.getTimeZone(settings.timezoneId);
        // getRawOffset is in milliseconds and excludes daylight saving, so dividing by 60000 gives
        // minutes. Example: 19800000 ms gives 330 minutes, then 5 and 30, shown as "GMT 5:30".
        // 3600000 shows "GMT 1:0", and -12600000 gives -3 and -30.
        int offset = timezone.getRawOffset() / 60000;
        int hours = offset / 60;
        int mins = offset%60;
        timezoneView.setText(settings.timezoneId + ", GMT " + hours + ":" + mins);
    }

    /**
     * Shows the code, symbol and long name. currAbbrev and currDecimal are set by the currency
     * dialog but not shown here.
     */
    private void showCurrency() {
        currencyView.setText(String.format("%s, %s, %s", settings.currency, settings.currSymbol, settings.currLong));
    }

    private void bindSettings() {
        // Returns early until both the settings and the views exist. policeVerificationSwitch
        // serves as the check because onCreateView assigns all the views together.
        if (settings == null || policeVerificationSwitch == null) {
            return;
        }
        showTimezone();
        showCurrency();
        areaUnitView.setText(settings.areaUnit);
        // A null or empty reply-to address shows the no_value_set string instead of a blank.
        if (settings.mailReplyTo == null || settings.mailReplyTo.isEmpty()) {
            mailReplyToView.setText(R.string.no_value_set);
        } else {
            mailReplyToView.setText(settings.mailReplyTo);
        }
        canViewMembersSwitch.setChecked(settings.directoryVisible);
        tenantBillSwitch.setChecked(!settings.hideTenantBill);
        removeVehicleSwitch.setChecked(!settings.noVehicleDelete);
        intercomSwitch.setChecked(settings.enableIntercom);
        allowAddStaffSwitch.setChecked(settings.allowStaffAdd);
        acceptJoinRequestSwitch.setChecked(settings.acceptJoinRequests);
        autoAddApartmentMembersSwitch.setChecked(settings.autoAddMembersWithApartment);
        autoRemoveApartmentMembersSwitch.setChecked(settings.autoRemoveMembersWithApartment);
        rentAgreementSwitch.setChecked(settings.rentAgreementRequired);
        policeVerificationSwitch.setChecked(settings.policeVerificationRequired);
        welcomeMessageSwitch.setChecked(settings.showWelcomeMessage);
        interSocietySwitch.setChecked(settings.acceptInterSociety);

        allowChatSwitch.setChecked(settings.allowChat);
        ownerChatPostSwitch.setChecked(!settings.denyOwnerPost);
        tenantChatPostSwitch.setChecked(!settings.denyTenantPost);
        allowChatGroupSwitch.setChecked(settings.allowChatGroups);

        enableHelpDeskSwitch.setChecked(settings.enableHelpDesk);
        communityTicketSwitch.setChecked(settings.communityTicket);
        allowVendorAssignSwitch.setChecked(settings.allowVendorAssign);
        allowPollSwitch.setChecked(settings.allowPoll);


        // Listeners are attached only after every setChecked above, so filling the switches on
        // this binding does not itself call saveSettings.
        canViewMembersSwitch.setOnCheckedChangeListener(this::onDirectoryVisibleToggled);
        tenantBillSwitch.setOnCheckedChangeListener(this::onTenantBillToggled);
        removeVehicleSwitch.setOnCheckedChangeListener(this::onRemoveVehicleToggled);
        intercomSwitch.setOnCheckedChangeListener(this::onIntercomToggled);
        allowAddStaffSwitch.setOnCheckedChangeListener(this::onAllowStaffAddToggled);
        acceptJoinRequestSwitch.setOnCheckedChangeListener(this::onAcceptJoinRequestsToggled);
        autoAddApartmentMembersSwitch.setOnCheckedChangeListener(this::onAutoAddMembersToggled);
        autoRemoveApartmentMembersSwitch.setOnCheckedChangeListener(this::onAutoRemoveMembersToggled);
        rentAgreementSwitch.setOnCheckedChangeListener(this::onRentAgreementToggled);
        policeVerificationSwitch.setOnCheckedChangeListener(this::onPoliceVerificationToggled);
        welcomeMessageSwitch.setOnCheckedChangeListener(this::onWelcomeMessageToggled);
        interSocietySwitch.setOnCheckedChangeListener(this::onInterSocietyToggled);

        allowChatSwitch.setOnCheckedChangeListener(this::onAllowChatToggled);
        ownerChatPostSwitch.setOnCheckedChangeListener(this::onOwnerChatPostToggled);
        tenantChatPostSwitch.setOnCheckedChangeListener(this::onTenantChatPostToggled);
        allowChatGroupSwitch.setOnCheckedChangeListener(this::onAllowChatGroupToggled);

        enableHelpDeskSwitch.setOnCheckedChangeListener(this::onHelpDeskToggled);
        communityTicketSwitch.setOnCheckedChangeListener(this::onCommunityTicketToggled);
        allowVendorAssignSwitch.setOnCheckedChangeListener(this::onVendorAssignToggled);
        allowPollSwitch.setOnCheckedChangeListener(this::onPollToggled);

    }

    private void loadSettings() {
        SocietyApi api = getClientHolder().retrofit.create(SocietyApi.class);
        // The fragment's society id is passed for both parameters of getSettings.
        Call<SocietySettings> call = api.getSettings(societyId, societyId);
        new ApiCallback<SocietySettings>(call, getClientHolder(), null) {
            @Override
            public void onError(int code, String error) {
                listener.showError(error);
            }

            @Override
            public void onSuccess(SocietySettings details) {
                // Order matters: store the settings, tell the listener, then bind the views.
                settings = details;
                listener.onSettingsChanged(settings);
                bindSettings();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener's copy takes priority; the network is used only when the listener has none
        // and the id is positive. With no settings and no id, bindSettings runs but returns at its
        // null check, leaving the views unbound.
        settings = listener.getSettings();
        if (settings == null && societyId > 0) {
            loadSettings();
        } else {
            bindSettings();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement SocietySettingsListener fails at once
        // with a RuntimeException.
        if (!(context instanceof SocietySettingsListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        listener = (SocietySettingsListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, as newInstance ensures. Bundle.getLong returns 0 for a
        // missing key.
        societyId = getArguments().getLong("societyId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_society_settings, container, false);
        canViewMembersSwitch = view.findViewById(R.id.canViewMembers);
        tenantBillSwitch = view.findViewById(R.id.tenantBill);
        removeVehicleSwitch = view.findViewById(R.id.removeVehicle);
        intercomSwitch = view.findViewById(R.id.intercom);
        allowAddStaffSwitch = view.findViewById(R.id.allowAddStaff);
        acceptJoinRequestSwitch = view.findViewById(R.id.acceptJoinRequest);
        autoAddApartmentMembersSwitch = view.findViewById(R.id.autoAddApartmentMembers);
        autoRemoveApartmentMembersSwitch = view.findViewById(R.id.autoRemoveApartmentMembers);
        rentAgreementSwitch = view.findViewById(R.id.rentAgreementRequired);
        policeVerificationSwitch = view.findViewById(R.id.policeVerificationRequired);
        welcomeMessageSwitch = view.findViewById(R.id.welcomeMessage);
        interSocietySwitch = view.findViewById(R.id.interSociety);

        allowChatSwitch = view.findViewById(R.id.allowChat);
        ownerChatPostSwitch = view.findViewById(R.id.ownerChatPost);
        tenantChatPostSwitch = view.findViewById(R.id.tenantChatPost);
        allowChatGroupSwitch = view.findViewById(R.id.allowChatGroup);

        enableHelpDeskSwitch = view.findViewById(R.id.enableHelpDesk);
        communityTicketSwitch = view.findViewById(R.id.communityTicket);
        allowVendorAssignSwitch = view.findViewById(R.id.allowVendorAssign);
        allowPollSwitch = view.findViewById(R.id.allowPoll);

        timezoneView = (TextView) view.findViewById(android.R.id.text1);
        currencyView = (TextView) view.findViewById(android.R.id.text2);
        areaUnitView = (TextView)view.findViewById(android.R.id.icon);
        mailReplyToView = (TextView)view.findViewById(R.id.mailReplyTo);

        // All four rows share this fragment as their click handler, and onClick dispatches on the
        // view id.
        timezoneView.setOnClickListener(this);
        currencyView.setOnClickListener(this);
        areaUnitView.setOnClickListener(this);
        mailReplyToView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Time zone row: the picker starts at the current id. A selection updates the field, then
        // the row text, then the server, in that order.
        if( id==android.R.id.text1 ) { // timezone
            if(settings!=null) {
                TimeZonePicker picker = TimeZonePicker
                        .newInstance(settings.timezoneId, new TimeZonePicker.OnTimeZoneSelectedListener() {
                            @Override
                            public void onTimeZoneSelected(String tzId) {
                                settings.timezoneId = tzId;
                                showTimezone();
                                saveSettings();
                            }
                        });
                // Uses the activity's platform FragmentManager.
                picker.show(getActivity().getFragmentManager(), "timezone");
            }
        } else if( id==android.R.id.text2 ) { // currency
            // Like the other rows, this dialog does not open while settings is null.
            if (settings == null) return;
            // The dialog reads current values through getSettings. On save it overwrites all five
            // currency fields at once, then redisplays the row and saves.
            CurrencyDialog dlg = CurrencyDialog.show(new CurrencyDialog.SaveListener() {
                @Override
                public void onSave(String ccId, String symbol, String abbrev, String desc, String subunit) {
                    settings.currency = ccId;
                    settings.currSymbol = symbol;
                    settings.currAbbrev = abbrev;
                    settings.currLong = desc;
                    settings.currDecimal = subunit;
                    showCurrency();
                    saveSettings();
                }

                @Override
                public SocietySettings getSettings() {
                    return settings;
                }
            });
            dlg.show(getActivity().getFragmentManager(), "currency");
        } else if( id==android.R.id.icon ) {
            if (settings != null) {
                // The dialog starts from the current unit, and cancelling it changes nothing.
                DialogUtils.showOptionalTextInputDialog(requireContext(), "Flat Area Unit",
                        "Provide area unit name you want to display in app and reports",
                        1,
                        settings.areaUnit, new DialogUtils.TextInputListener() {

                            @Override
                            public void onTextEntered(String value) {
                                // Empty text is rejected with a toast and the unit stays
                                // unchanged. Any other value replaces it.
                                if (value.isEmpty()) {
                                    Toast.makeText(requireContext(), "ERROR: Invalid Area Unit",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                settings.areaUnit = value;
                                areaUnitView.setText(settings.areaUnit);
                                saveSettings();
                            }

                            @Override
                            public void onTextCancelled() {

                            }
                        });
            }
        } else if( id==R.id.mailReplyTo ) {
            if (settings != null) {
                DialogUtils.showOptionalTextInputDialog(requireContext(), "E-Mail",
                        "Provide society email id where you want to receive responses from society members",
                        1, settings.mailReplyTo,
                        new DialogUtils.TextInputListener() {

                            @Override
                            public void onTextEntered(String value) {
                                // Empty input is accepted and clears the address. Non-empty input
                                // must pass InputValidator.isValidEmail; otherwise it is rejected
                                // with a toast and nothing changes.
                                if (!value.isEmpty() && !InputValidator.isValidEmail(value)) {
                                    Toast.makeText(requireContext(), "ERROR: Invalid E-Mail Id",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                settings.mailReplyTo = value;
                                if (settings.mailReplyTo.isEmpty()) {
                                    mailReplyToView.setText(R.string.no_value_set);
                                } else {
                                    mailReplyToView.setText(settings.mailReplyTo);
                                }
                                saveSettings();
                            }

                            @Override
                            public void onTextCancelled() {

                            }
                        });
            }
        }
    }

    /**
     * Implemented by the host activity. getSettings supplies an already known settings object,
     * onSettingsChanged receives loaded settings and each local edit, and showError receives the
     * server's error text from loading and saving.
     */
    public interface SocietySettingsListener {
        SocietySettings getSettings();
        void onSettingsChanged(SocietySettings settings);
        void showError(String error);
    }
}
