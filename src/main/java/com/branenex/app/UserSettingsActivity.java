/*
 * Hosts the user settings screens: headers lead to profile, privacy, language and diagnostics
 * fragments, each a PreferenceFragment over the default SharedPreferences. The profile fragment
 * seeds preference keys from the session user, then binds them to one static
 * PreferenceChangeHandler that sets summaries and routes each edited value to a save method. Each
 * save method compares the new value with the session user, shows a progress dialog and sends a
 * changed copy through UserFetchTask. On success it stores the server's answer and may broadcast
 * on the local "action" action. The activity also applies the app locale through a LocaleHelper
 * delegate and forwards crop results to UserPhotoPreference as a code 67 broadcast.
 */
package com.branenex.app;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.branenex.model.ResourceState;
import com.branenex.model.User;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.api.ApiSession;
import app.api.AppStorage;
import app.api.FilePicker;
import app.callback.ResourceFetchTask;
import app.callback.TaskCallback;
import app.callback.UserFetchTask;

import locale.LocaleHelper;
import locale.LocaleHelperActivityDelegate;
import locale.LocaleHelperActivityDelegateImpl;

import java.util.List;
import java.util.Locale;

public class UserSettingsActivity extends DelegatingPreferenceActivity {

    /**
     * Key of the mobile preference; it is bound only for its summary, since the change handler has
     * no save branch for it.
     */
    public static String mobilePreferenceKey = "user_mobile";
    /**
     * Static so the static bindPreferenceSummary can reach it from the fragments; replaced in each
     * onCreate with a handler for the newest activity, which language changes recreate.
     */
    private static PreferenceChangeHandler changeListener;
    /**
     * Supplies the locale-aware AppCompat delegate and contexts used by the overrides below.
     */
    private final LocaleHelperActivityDelegate delegate2 = new LocaleHelperActivityDelegateImpl();


    /**
     * Attaches the shared handler and calls it once with the stored string (empty if absent) so
     * the summary is filled at once. That call also reaches the save methods, which return early
     * when the stored value matches the session user.
     */
    private static void bindPreferenceSummary(Preference preference) {
        PreferenceChangeHandler listener = changeListener;
        if( listener == null  )
            return;
        preference.setOnPreferenceChangeListener(listener);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        String value = preferences.getString(preference.getKey(), "");
        changeListener.onPreferenceChange(preference, value);
    }

    private static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout: with the platform constants a large screen (3)
        // gives false and an xlarge one (4) gives true.
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        int size = Configuration.SCREENLAYOUT_SIZE_MASK;
        int mask = size & screenLayout;
        return mask >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Set up the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private static void saveGender(final Context context, int gender)
    {
        // The session user is the baseline; an unchanged gender sends nothing.
        final User currentUser = SessionHelper.loadUser(context);
        if( currentUser.gender == gender )
            return; //No change

        final Dialog progressDialog = FilePicker.showProgressDialog(context, "Saving");
        // A copy carries the change, so the session user is only updated once the server accepts
        // it.
        User user = new User(currentUser);
        user.gender = gender;
        UserFetchTask fetchTask = new UserFetchTask(0, user, null, new TaskCallback<User>() {
            @Override
            protected void onSuccess(User obj) {
                progressDialog.dismiss();
                // Both the in-memory user and the stored session take the server's value; code 68
                // tells listeners the profile changed.
                currentUser.gender = obj.gender;
                SessionHelper.saveUser(context, obj);
                Intent intent = new Intent("action");
                intent.putExtra("code", 68);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            protected void onWarn(int code, String message) {
                progressDialog.dismiss();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
        fetchTask.execute();
    }

    /**
     * Sets the flag on the loaded user itself and sends that object; success only dismisses the
     * dialog, without saving the session user or broadcasting.
     */
    private static void saveHideContact(final Context context, boolean hide)
    {
        final User user = SessionHelper.loadUser(context);
        if( user.hideContact == hide )
            return; //No change

        user.hideContact = hide;
        final Dialog progressDialog = FilePicker.showProgressDialog(context, "Saving");
        UserFetchTask fetchTask = new UserFetchTask(0, user, null, new TaskCallback<User>() {
            @Override
            protected void onSuccess(User obj) {
                progressDialog.dismiss();
            }

            @Override
            protected void onWarn(int code, String message) {
                progressDialog.dismiss();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
        fetchTask.execute();
    }

    private static void saveLoginId(final Context context, String loginId)
    {
        final User currentUser = SessionHelper.loadUser(context);
        // A missing loginId counts as empty, so clearing an already empty field is no change; the
        // comparison ignores case, so a case-only edit is not sent.
        if( currentUser.loginId == null )
            currentUser.loginId = "";
        if( currentUser.loginId.equalsIgnoreCase(loginId) )
            return; //No change

        final Dialog progressDialog = FilePicker.showProgressDialog(context, "Saving");
        User user = new User(currentUser);
        user.loginId = loginId;
        UserFetchTask fetchTask = new UserFetchTask(0, user, null, new TaskCallback<User>() {
            @Override
            protected void onSuccess(User obj) {
                progressDialog.dismiss();
                currentUser.loginId = obj.loginId;
                SessionHelper.saveUser(context, obj);
                Intent intent = new Intent("action");
                intent.putExtra("code", 68);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            protected void onWarn(int code, String message) {
                progressDialog.dismiss();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
        fetchTask.execute();
    }

    /**
     * The Preference is passed in so a rejected change can be rolled back in its stored value and
     * summary.
     */
    private static void saveEmail(final Context context, final Preference preference, String email)
    {
        final User currentUser = SessionHelper.loadUser(context);
        final String prevEmail = currentUser.email;
        // Same null-as-empty, case-insensitive check as the login id.
        if( (prevEmail == null ? "" : prevEmail).compareToIgnoreCase(email) == 0 )
            return; //No change

        final Dialog progressDialog = FilePicker.showProgressDialog(context, "Saving");
        User user = new User(currentUser);
        user.email = email;
        UserFetchTask fetchTask = new UserFetchTask(0, user, null, new TaskCallback<User>() {
            @Override
            protected void onSuccess(User obj) {
                // The session is saved before the dialog closes and before either broadcast.
                String newEmail = obj.email;
                currentUser.email = newEmail;
                SessionHelper.saveUser(context, obj);
                progressDialog.dismiss();
                // An empty email from the server gets code 1; a non-empty one gets code 3 and
                // opens LoginVerificationActivity with that email as the login id.
                if( newEmail == null || newEmail.isEmpty() )
                {
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                else
                {
                    //The new email has to be verified
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 3);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Intent intentNext = new Intent(context, LoginVerificationActivity.class);
                    intentNext.putExtra("loginId", obj.email);
                    context.startActivity(intentNext);
                }
            }

            @Override
            protected void onWarn(int code, String message) {
                progressDialog.dismiss();
                // The preference already holds the rejected value because the handler returned
                // true, so the previous email is written back to user_email and the summary; a
                // null prevEmail removes the key.
                SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
                editor.putString("user_email", prevEmail);
                editor.apply();
                preference.setSummary(prevEmail);
                // Error code 50002 gets its own message; any other code shows the server message.
                if( code == 50002 )
                    Toast.makeText(context, "ERROR: Given email is already registered. Please provide another email id.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, "ERROR: " + message, Toast.LENGTH_LONG).show();
            }
        });
        fetchTask.execute();
    }

    private static void saveName(final Context context, String name)
    {
        final User currentUser = SessionHelper.loadUser(context);
        // Exact, case-sensitive comparison, unlike the email and login id checks; currentUser.name
        // must be non-null since compareTo is called on it.
        if( currentUser.name.compareTo(name) == 0 )
            return; //No change
        final Dialog progressDialog = FilePicker.showProgressDialog(context, "Saving");
        User user = new User(currentUser);
        user.name = name;
        UserFetchTask fetchTask = new UserFetchTask(0, user, null, new TaskCallback<User>() {
            @Override
            protected void onSuccess(User obj) {
                progressDialog.dismiss();
                currentUser.name = obj.name;
                SessionHelper.saveUser(context, obj);
            }

            @Override
            protected void onWarn(int code, String message) {
                progressDialog.dismiss();
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
        fetchTask.execute();
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // Wraps the default AppCompat delegate so the locale delegate can adjust it.
        return delegate2.getAppCompatDelegate(super.getDelegate());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is swapped for the one the locale delegate returns before the activity
        // uses it, so resources resolve with its locale.
        super.attachBaseContext(delegate2.attachBaseContext(base));
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        Context context = super.createConfigurationContext(overrideConfiguration);
        // Contexts created for other configurations get the same LocaleHelper treatment.
        return LocaleHelper.Companion.onAttach(context);
    }

    @Override
    public Context getApplicationContext() {
        return delegate2.getApplicationContext(super.getApplicationContext());
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Only these fragment classes may be started from headers or intents; PreferenceActivity
        // rejects any other name.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || UserProfileFragment.class.getName().equals(fragmentName)
                || UserPrivacyFragment.class.getName().equals(fragmentName)
                || LanguageFragment.class.getName().equals(fragmentName)
                || DiagnosticsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //203: result of the crop activity
        if( requestCode == 203 ) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // Only a successful crop is forwarded; the URI goes out as code 67 to the photo
            // preference's receiver, which exists only while its dialog is open. A non-OK crop
            // result is dropped.
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Intent intent = new Intent("action");
                intent.putExtra("code", 67);
                intent.putExtra("uri", resultUri);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(19)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers come from XML, and the notifications header is removed by id before display on
        // older versions.
        loadHeadersFromResource(R.xml.pref_headers, target);
        //The notifications header is only shown from API 26 on
        if( Build.VERSION.SDK_INT < 26 )
        {
            // The header is removed after the loop rather than inside it, since removing during a
            // for-each over the list would break the iteration.
            PreferenceActivity.Header header = null;
            for (PreferenceActivity.Header h : target) {
                if (h.id == R.id.notifications_header) {
                    header = h;
                    break;
                }
            }
            if (header != null)
                target.remove(header);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the fragments are created, restored ones included inside super.onCreate,
        // because bindPreferenceSummary does nothing while the handler is null.
        changeListener = new PreferenceChangeHandler(this);
        super.onCreate(savedInstanceState);
        setupActionBar();
        delegate2.onCreate(this);
        setTitle(R.string.title_activity_user_settings);
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        super.onHeaderClick(header, position);
        // From API 26 the notifications header also opens the system's per-app notification
        // settings for this package.
        if( header.id == R.id.notifications_header && android.os.Build.VERSION.SDK_INT >= 26 )
        {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }

    @Override
    public boolean onIsMultiPane()
    {
        // Two panes only on xlarge screens, as decided by isLargeScreen.
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the activity simply closes it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are passed on to the locale delegate after the superclass handles them.
        delegate2.onPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate2.onResumed(this);
    }

    /**
     * Shared change listener for the bound preferences. It always returns true, so every edit is
     * stored before any server save, and a failed save has to undo the stored value itself, as
     * saveEmail does.
     */
    private static class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener
    {
        private final UserSettingsActivity activity;
        PreferenceChangeHandler(UserSettingsActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if( preference instanceof ListPreference )
            {
                ListPreference listPreference = (ListPreference)preference;
                // The summary shows the entry label at the value's index, or none when the value
                // is not in the list, for example the empty string on a first bind.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        (index >= 0)
                                ? listPreference.getEntries()[index]
                                : null);

                // Gender is saved as the entry index, not as the stored value string; a value
                // outside the list passes -1.
                if( preference.getKey().equals("user_gender") )
                    UserSettingsActivity.saveGender(preference.getContext(), index);

                if( preference.getKey().equals("App.Language") )
                {
                    if( index == 0 ) //System
                    {
                        // Choosing the system clears the language and country saved under
                        // LocaleHelper's preferences, then takes the first system locale: the
                        // locale list from API 24, the system configuration locale before that.
                        preference.getContext()
                                .getSharedPreferences(LocaleHelper.class.getName(), MODE_PRIVATE)
                                .edit()
                                .remove("Locale.Helper.Selected.Language")
                                .remove("Locale.Helper.Selected.Country")
                                .apply();
                        Locale locale = null;
                        if (Build.VERSION.SDK_INT >= 24)
                        {
                            if( !LocaleList.getDefault().isEmpty() )
                                locale = LocaleList.getDefault().get(0);
                        }
                        else
                            locale = Resources.getSystem().getConfiguration().locale;

                        // The activity is recreated and the amount format rebuilt only when the
                        // default locale actually changes, so reselecting the current one does
                        // nothing.
                        if (locale != null && !Locale.getDefault().equals(locale))
                        {
                            Locale.setDefault(locale);
                            activity.recreate();
                            DialogUtils.initAmountFormat();
                        }
                    }
                    else //Use the selected locale
                    {
                        // Entry 1 maps to Locale.US; any other entry uses its stored value as a
                        // language code, so a value of "fr" becomes new Locale("fr").
                        Locale locale = null;
                        if( index == 1 ) //US
                        {
                            locale = Locale.US;
                        }
                        else
                            locale = new Locale(stringValue);

                        if( !Locale.getDefault().equals(locale) ) {
                            LocaleHelper.Companion.setLocale(preference.getContext(), locale);
                            activity.recreate();
                            DialogUtils.initAmountFormat();
                        }
                    }
                }
            }
            else {
                // Non-list preferences show the raw text. Only the name, email and login id keys
                // are sent to the server; other keys, such as the mobile, only update the summary.
                preference.setSummary(stringValue);

                String prefKey = preference.getKey();
                if( prefKey.compareTo("user_name") == 0 )
                    UserSettingsActivity.saveName(preference.getContext(), stringValue);
                else if( prefKey.compareTo("user_email") == 0 )
                    UserSettingsActivity.saveEmail(preference.getContext(), preference, stringValue);
                else if( prefKey.compareTo("user_loginId") == 0 )
                    UserSettingsActivity.saveLoginId(preference.getContext(), stringValue);
            }

            return true;
        }
    }

    /**
     * Base for the settings fragments: Up inside a fragment starts UserSettingsActivity again
     * instead of going back.
     */
    @TargetApi(19)
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {

                startActivity(new Intent(getActivity(), UserSettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class UserProfileFragment extends SettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needed so onOptionsItemSelected receives the Up item.
            setHasOptionsMenu(true);

            // The session user's values are written to the preference keys before the XML is
            // inflated, so the preferences show them and the first handler call finds no change.
            // Gender is stored as a string because ListPreference values are strings.
            User user = SessionHelper.loadUser(getActivity());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putString("user_name", user.name);
            editor.putString("user_email", user.email);
            editor.putString(mobilePreferenceKey, PhoneNumbers.formatMobile(user));
            editor.putString("user_loginId", user.loginId);
            editor.putString("user_gender", "" + user.gender);
            editor.apply();

            addPreferencesFromResource(R.xml.pref_user_profile);

            // Binding comes last, once the values above exist in SharedPreferences.
            bindPreferenceSummary(findPreference("user_name"));
            bindPreferenceSummary(findPreference("user_email"));
            bindPreferenceSummary(findPreference(mobilePreferenceKey));
            bindPreferenceSummary(findPreference("user_loginId"));
            bindPreferenceSummary(findPreference("user_gender"));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class UserPrivacyFragment extends SettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            // Seeds the checkbox from the session user before inflating, as the profile fragment
            // does.
            User user = SessionHelper.loadUser(getActivity());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("user_hide_contact", user.hideContact);
            editor.apply();

            addPreferencesFromResource(R.xml.pref_user_privacy);

            // This preference uses its own listener because its new value is a Boolean that goes
            // straight to saveHideContact.
            findPreference("user_hide_contact").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean checked = (Boolean)newValue;
                    if( preference.getKey().compareTo("user_hide_contact") == 0 )
                        UserSettingsActivity.saveHideContact(preference.getContext(), checked);
                    return true;
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class LanguageFragment extends SettingsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            addPreferencesFromResource(R.xml.pref_language);

            // Bound to the shared handler, which sets the summary and applies the language choice.
            bindPreferenceSummary(findPreference("App.Language"));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static class DiagnosticsFragment extends SettingsFragment {

        private ErrorHandler notifier;

        /**
         * Builds the test URL from the initialized API session's base URL and the user id and runs
         * it. For example, "testEmail=true" gives <base>/rest/users/<id>/test?testEmail=true.
         * Failures go to ErrorHandler and success shows successMessage.
         */
        private void runTest(String testParam, final String successMessage)
        {
            User user = SessionHelper.loadUser(getActivity());
            String url = ApiSession.initialize(getActivity().getApplicationContext(), ApiConfig.getBaseUrl())
                    .getBaseUrl() + "/rest/users/" + user.id + "/test?" + testParam;
            ResourceFetchTask fetchTask = new ResourceFetchTask(0, url, null
                    , new TaskCallback<ResourceState>() {
                @Override
                protected void onWarn(int code, String message) {
                    notifier.showError(message);
                }
                @Override
                protected void onSuccess(ResourceState obj) {
                    Toast.makeText(getActivity(), successMessage, Toast.LENGTH_SHORT).show();
                }
            });
            fetchTask.execute();
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            addPreferencesFromResource(R.xml.pref_diagnostics);

            notifier = new ErrorHandler(getView());

            Preference testNotification = findPreference("test_notification");
            // Each test asks for confirmation first; only acknowledging the dialog calls runTest.
            testNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String message = "This will send test notification to your registered devices.\nAre you sure?";
                    DialogUtils.showMessageDialog(getActivity(), "Test Notification", message, true
                            , new DialogUtils.MessageListener() {
                                @Override
                                public void onAcknowledged() {
                                    String testParam = "testNotification=true";
                                    String successMessage = "Test notification sent";
                                    runTest(testParam, successMessage);
                                }
                            });
                    return true;
                }
            });

            Preference testEmail = findPreference("test_email");
            testEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    User user = SessionHelper.loadUser(getActivity());
                    String email = user.email;
                    // The email test needs an email on the session user; otherwise an info dialog
                    // is shown and nothing is requested.
                    if( email == null || email.isEmpty() )
                        DialogUtils.showInfoDialog(getActivity(), "No E-Mail", "You have not provided email. Please edit your user profile and add email.");
                    else {
                        String message = "This will send test email to your registered email address(" + user.email + ").\nAre you sure?";
                        DialogUtils.showMessageDialog(getActivity(), "Test E-Mail", message, true
                                , new DialogUtils.MessageListener() {
                                    @Override
                                    public void onAcknowledged() {
                                        String testParam = "testEmail=true";
                                        String successMessage = "Test E-Mail sent";
                                        runTest(testParam, successMessage);
                                    }
                                });
                    }
                    return true;
                }
            });

            Preference testSMS = findPreference("test_sms");
            testSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    User user = SessionHelper.loadUser(getActivity());
                    String mobile = user.mobile;
                    // The SMS and IVR tests both need a mobile number on the session user.
                    if( mobile == null || mobile.isEmpty() )
                        DialogUtils.showInfoDialog(getActivity(), "No Mobile", "You have not provided mobile number. Please edit your user profile and add mobile.");
                    else {
                        String message = "This will send test SMS to your registered mobile number(" + user.mobile + ").\nAre you sure?";
                        DialogUtils.showMessageDialog(getActivity(), "Test SMS", message, true
                                , new DialogUtils.MessageListener() {
                                    @Override
                                    public void onAcknowledged() {
                                        String testParam = "testSMS=true";
                                        String successMessage = "Test SMS sent";
                                        runTest(testParam, successMessage);
                                    }
                                });
                    }
                    return true;
                }
            });

            Preference testIVR = findPreference("test_ivr");
            testIVR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    User user = SessionHelper.loadUser(getActivity());
                    String mobile = user.mobile;
                    if( mobile == null || mobile.isEmpty() )
                        DialogUtils.showInfoDialog(getActivity(), "No Mobile", "You have not provided mobile number. Please edit your user profile and add mobile.");
                    else {
                        String message = "This will send test IVR call to your registered mobile number(" + user.mobile + ").\nAre you sure?";
                        DialogUtils.showMessageDialog(getActivity(), "Test IVR", message, true
                                , new DialogUtils.MessageListener() {
                                    @Override
                                    public void onAcknowledged() {
                                        String testParam = "testIVR=true";
                                        String successMessage = "Test call request submitted";
                                        runTest(testParam, successMessage);
                                    }
                                });
                    }
                    return true;
                }
            });

            Preference cacheClear = findPreference("clear_cache");
            cacheClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                private void showCacheCleared(Dialog progressDialog)
                {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Cache cleared", Toast.LENGTH_SHORT).show();
                }
                // Runs off the main thread. Each directory is trimmed in its own try, so a failure
                // on the internal cache still lets the external one be trimmed, and errors are
                // only recorded with Crashlytics.
                private void clearCache(Dialog progressDialog)
                {
                    try {
                        AppStorage.trim(getActivity().getCacheDir(), 0, 8);
                    }
                    catch(Exception e)
                    {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    try {
                        AppStorage.trim(getActivity().getExternalCacheDir(), 0, 8);
                    }
                    catch(Exception e)
                    {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // Dialogs and toasts must be touched on the main thread, so the dismissal is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> showCacheCleared(progressDialog));
                }
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The progress dialog is shown on the UI thread before the worker starts and
                    // is dismissed through showCacheCleared once trimming ends.
                    Dialog progressDialog = FilePicker.showProgressDialog(getActivity(), "Clearing cache");
                    new Thread(() -> clearCache(progressDialog)).start();
                    return true;
                }
            });

        }
    }
}
