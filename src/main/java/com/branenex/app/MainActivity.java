/*
 * Runs the home screen after sign-in. It loads a dashboard for the chosen or last-used society,
 * then shapes the side drawer and the toolbar popup to the member type and permissions that come
 * back. onCreate wires the views, handles deep links and the admin-verification launch, registers
 * the push token, creates notification channels and starts an app-update check. loadUserDashboard
 * then sets the inherited societyId, memberType and permissions fields. It hands off to
 * applyMemberType, which syncs chat data, rebuilds the menus and opens any pending destinations.
 * Society switches from the picker, broadcasts and new intents all set pendingSocietyId2 and then
 * reload the dashboard.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.LongSparseArray;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.branenex.model.Apartment;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;
import com.branenex.model.DeviceRegistration;
import com.branenex.model.MobileDashboard;
import com.branenex.model.BranenexAgent;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.ResourceState;
import com.branenex.model.Society;
import com.branenex.model.SocietyDataChangeType;
import com.branenex.model.SocietyDataChanged;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.User;
import com.branenex.model.VisitorSettings;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.BillDataProvider;
import app.api.PermissionCache;
import app.api.SocietyApi;
import app.api.UserApi;
import app.api.VisitorService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import feedback.FeedbackDialog;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.List;

import preference.PreferenceStore;

import retrofit2.Call;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Acts as the listener for drawer item clicks, society picker choices, dashboard host callbacks,
 * visitor actions and toolbar popup items, so each of those callbacks lands in this activity.
 */
public class MainActivity extends BaseSocietyActivity
        implements com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener
        , SocietyPickerFragment.SocietyPickerListener, DefaultDashboardFragment.DashboardHost,
        VisitorActionFragment.VisitorActionListener, PopupMenu.OnMenuItemClickListener {
    /**
     * One request code is passed to every update flow started here, both immediate and flexible.
     */
    private static final int UPDATE_REQUEST_CODE = 42;
    private TextView welcomeText;
    private TextView societyNameText;
    private TextView gatekeeperSocietyText;
    private TextView userRoleText;
    private ImageView userImage;
    private ImageView profilePicImage;
    /**
     * Society to load on the next loadUserDashboard call, with 0 meaning none. loadUserDashboard
     * reads it and resets it to 0, so each value is used once.
     */
    private long pendingSocietyId2 = 0;
    private Menu optionsMenu;
    private DrawerLayout drawerLayout;
    /**
     * File id of the current society image. It is used as the image cache signature, so a new file
     * id forces the drawer image to reload.
     */
    private long societyImageFileId;
    /**
     * When true, the next drawer opening reloads the society image. It starts true so the first
     * opening always loads it.
     */
    private boolean societyImagePending = true;
    /**
     * Gate settings fetched on the first flat-directory request and reused afterwards. It stays
     * null until that first fetch succeeds.
     */
    private VisitorSettings visitorSettings;
    /**
     * Set through restartCapture while the back-press broadcast is delivered. onBackPressed clears
     * it after one use.
     */
    private boolean backPressHandled;
    private NavigationView navigationView;
    /**
     * Created lazily in checkForUpdate, registered when a flexible update starts, and unregistered
     * and nulled in completeUpdate.
     */
    private InstallStateUpdatedListener installStateListener;
    private View updateAnchorView;
    /**
     * True when the launch intent asks only for admin verification. The credential result is then
     * returned to the caller and this activity finishes.
     */
    private boolean verifyAdminMode;

    /**
     * The popup was bound to the menu icon when it was built in onCreate, so only show is needed
     * here.
     */
    private static void showPopupMenu(PopupMenu popupMenu, View anchor) {
        popupMenu.show();
    }

    /**
     * Builds a login-id and password dialog whose OK button sends both fields to
     * verifyAdminCredentials. Gatekeeper logout and the admin-verification launch both use it;
     * only the title differs.
     */
    private void showGateLogoutDialog(String dialogTitle) {
        View editView = View.inflate(this, R.layout.dialog_gate_logout, null);
        TextView loginIdText = editView.findViewById(android.R.id.text1);
        TextView passwordText = editView.findViewById(android.R.id.text2);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(dialogTitle);
        builder.setView(editView);
        // The default positive button closes the dialog, so an empty field just closes it after
        // validation returns early.
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> verifyAdminCredentials(loginIdText, passwordText, dialog, which));
        builder.show();
    }

    /**
     * Rebuilds drawer visibility for the given member type. Gatekeepers get a fixed set: flats,
     * patrol and history, plus vehicles when permitted. Other members get items that mostly need
     * both a permission check and a society feature flag. It reads the inherited permissions
     * field, so it must run after loadUserDashboard has assigned it.
     */
    private void updateNavigationMenu(SocietyMemberType memberType) {
        Menu menu = navigationView.getMenu();
        if (memberType == SocietyMemberType.GateKeeper) {
            // Set header for gatekeeper
            User user = SessionHelper.loadUser(this);
            userRoleText.setText(user.name);
            menu.setGroupVisible(R.id.nav_user_group, false);
            // The same id is hidden both as a group and as a menu item, so neither its entries nor
            // its header stay visible.
            menu.findItem(R.id.nav_user_group).setVisible(false);
            menu.setGroupVisible(R.id.nav_society_group, true);
            menu.findItem(R.id.nav_flats).setVisible(true);
            menu.findItem(R.id.nav_res_visitors).setVisible(false);
            menu.findItem(R.id.nav_user_visitors).setVisible(false);
            menu.findItem(R.id.nav_accounts).setVisible(false);
            menu.findItem(R.id.nav_collect_payment).setVisible(false);
            menu.findItem(R.id.nav_notices).setVisible(false);
            menu.findItem(R.id.nav_documents).setVisible(false);
            menu.findItem(R.id.nav_helpdesk).setVisible(false);
            menu.findItem(R.id.nav_meetings).setVisible(false);
            menu.findItem(R.id.nav_sms).setVisible(false);
            menu.findItem(R.id.nav_buildings).setVisible(false);
            menu.findItem(R.id.nav_parking).setVisible(false);
            // For gatekeepers, vehicles depend only on the permission; the vehicles feature flag
            // is not checked in this branch.
            menu.findItem(R.id.nav_vehicles).setVisible(permissions.permissions.canViewVehicles());
            menu.findItem(R.id.nav_polls).setVisible(false);
            menu.findItem(R.id.nav_facility).setVisible(false);
            menu.findItem(R.id.nav_visitor).setVisible(false);
            menu.findItem(R.id.nav_fence).setVisible(false);
            menu.findItem(R.id.nav_patrol).setVisible(true);
            menu.findItem(R.id.nav_history).setVisible(true);
            menu.findItem(R.id.nav_games).setVisible(false);
        } else {
            // Set header for all members
            menu.setGroupVisible(R.id.nav_society_group, true);
            // Admins and managers see the user group, and residents do not. Item and group
            // visibility are set together for the same reason as in the gatekeeper branch.
            menu.findItem(R.id.nav_user_group).setVisible(memberType != SocietyMemberType.Resident);
            menu.setGroupVisible(R.id.nav_user_group, memberType != SocietyMemberType.Resident);
            // The resident visitors entry needs the visitor feature and the resident type. The
            // management visitor entry further down needs the manage permission instead.
            menu.findItem(R.id.nav_res_visitors).setVisible(permissions.features.visitor && memberType == SocietyMemberType.Resident);
            menu.findItem(R.id.nav_accounts).setVisible(permissions.permissions.canViewAccounts() && permissions.features.accounts);
            menu.findItem(R.id.nav_collect_payment).setVisible(permissions.permissions.canViewAccounts() && permissions.features.payment && memberType != SocietyMemberType.Resident);
            menu.findItem(R.id.nav_notices).setVisible(permissions.permissions.canViewNotices() && permissions.permissions.canManage());
            menu.findItem(R.id.nav_documents).setVisible(permissions.permissions.canViewDocuments() && permissions.features.documents);
            menu.findItem(R.id.nav_helpdesk).setVisible(permissions.permissions.canViewHelpDesk() && memberType == SocietyMemberType.Resident);
            menu.findItem(R.id.nav_meetings).setVisible(permissions.permissions.canViewMeetings() && permissions.features.meetings);
            menu.findItem(R.id.nav_sms).setVisible(permissions.permissions.canManageSMS() && permissions.features.sms);
            menu.findItem(R.id.nav_buildings).setVisible(memberType != SocietyMemberType.Resident);
            menu.findItem(R.id.nav_facility).setVisible(permissions.permissions.canViewFacilities() && permissions.features.facility);
            menu.findItem(R.id.nav_vehicles).setVisible(permissions.permissions.canViewVehicles() && permissions.features.vehicles);
            menu.findItem(R.id.nav_visitor).setVisible(permissions.permissions.canManageVisitors() && permissions.features.visitor);
            menu.findItem(R.id.nav_fence).setVisible(false);
            menu.findItem(R.id.nav_patrol).setVisible(permissions.permissions.canManageVisitors() && permissions.features.visitor);
            menu.findItem(R.id.nav_history).setVisible(false);
            menu.findItem(R.id.nav_polls).setVisible(permissions.permissions.canViewPolls() && permissions.features.polls);
            menu.findItem(R.id.nav_games).setVisible(true);
            menu.findItem(R.id.nav_flats).setVisible(false);
            // Set text in drawer header
            if (memberType == SocietyMemberType.Admin) {
                userRoleText.setText(getString(R.string.societyMemberTypeAdmin));
            } else if (memberType == SocietyMemberType.Manager) {
                userRoleText.setText(getString(R.string.societyMemberTypeManager));
            } else {
                userRoleText.setText(getString(R.string.societyMemberTypeResident));
                // Parking is hidden only for residents. For admins and managers this method leaves
                // parking at whatever visibility the menu already had.
                menu.findItem(R.id.nav_parking).setVisible(false);
            }
        }
        // The toolbar popup also depends on memberType and permissions, so it is refreshed with
        // every drawer rebuild.
        updateToolbarActions();
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Broadcast code 52 carries a societyId extra. switchSociety ignores 0 and the current
        // society, and the drawer image is marked for reload either way.
        if (code == 52) {
            switchSociety(intent.getLongExtra("societyId", 0));
            societyImagePending = true;
        } else if (code == 84) {
            // Code 84 carries the updated society. Only its image file id is kept, and the next
            // drawer opening reloads the picture with it.
            final Society society = (Society) intent.getSerializableExtra("society");
            if (society != null) {
                societyImageFileId = society.imageFileId;
            }
            societyImagePending = true;
        } else if (code == 76) {
            // Code 76 re-reads the "elevated" preference to show or hide the agent action.
            // optionsMenu is null until onCreate has built the popup.
            if (optionsMenu != null) {
                SharedPreferences preferences = PreferenceStore.getPreferences(this);
                optionsMenu.findItem(R.id.action_agent).setVisible(preferences.getBoolean("elevated", false));
            }
        }
    }

    @Override
    public ErrorHandler getToaster() {
        return errorHandler;
    }

    @Override
    public void onBackPressed() {
        // Give the base the chance to do the processing
        Intent intent = new Intent("action");
        intent.putExtra("code", 83);
        // sendBroadcastSync runs the receivers before returning. Any receiver that calls
        // restartCapture has therefore already set backPressHandled when the next check runs. An
        // asynchronous send would be checked too early.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
        // You can pass this event to any fragment that is on top of this activity.
        // If it's handled indicate the same.
        if (backPressHandled) {
            backPressHandled = false;
            return;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes priority, so back only closes it and does not leave the current
        // view.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // A visible error banner is dismissed first and the back press stops there.
            if (errorHandler.hideIfShown()) {
                return;
            }
            // Inside the main view, back returns to the society home instead of leaving the
            // activity. Otherwise the default back behaviour runs.
            if (mainViewShown) {
                showSocietyHome();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    @SuppressLint("RtlHardcoded")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tags crash reports with a fixed numeric build key so reports can be grouped by build.
        FirebaseCrashlytics.getInstance().setCustomKey("build", 1643034572254L);

        ImageView menuView = findViewById(android.R.id.icon);
        final PopupMenu popupMenu = new PopupMenu(this, menuView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
        // Keeps the popup's menu so updateToolbarActions and the broadcast handler can toggle its
        // items later.
        optionsMenu = popupMenu.getMenu();
        User user = SessionHelper.loadUser(this);
        // The feedback prompt needs a signed-in user for the name in its message. Any exception
        // from building or showing it is swallowed, so a prompt failure cannot stop onCreate.
        if(user != null) {
            try {
                new FeedbackDialog.Builder(this)
                        .setThreshold(8)
                        .setMessage(getString(R.string.feedback_request, user.name))
                        .setFeedbackUri(Uri.parse("mailto:support@app.example"))
                        .build()
                        .show();
            }catch (Exception ignored) {
            }
        }

        popupMenu.setOnMenuItemClickListener(this);
        // Taps on the menu icon open the popup built above.
        menuView.setOnClickListener((View anchor) -> showPopupMenu(popupMenu, anchor));

        FrameLayout layout = findViewById(R.id.mainView);
        drawerLayout = findViewById(R.id.drawer_layout);
        updateAnchorView = findViewById(android.R.id.checkbox);
        // The drawer opens through this icon instead of a toolbar toggle. toggleDrawer also lazily
        // loads the society image.
        findViewById(android.R.id.icon1).setOnClickListener(this::toggleDrawer);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        welcomeText = findViewById(android.R.id.text1);
        societyNameText = findViewById(android.R.id.text2);
        gatekeeperSocietyText = findViewById(android.R.id.button1);
        userRoleText = navigationView.getHeaderView(0).findViewById(R.id.userRole);
        userImage = navigationView.getHeaderView(0).findViewById(R.id.userImage);
        profilePicImage = this.findViewById(R.id.profilePic);
        // The error handler must exist before the launch message and handleIntent below, which can
        // use it.
        errorHandler = new ErrorHandler(this);
        Intent intent = getIntent();
        String showMessage = intent.getStringExtra("showMessage");
        if (showMessage != null) {
            errorHandler.showInfo(showMessage);
        }
        // Deep links are parsed before the dashboard loads. Their pending ids are kept in
        // inherited fields for openPendingDestinations.
        handleIntent(intent);
        registerFirebaseToken();
        verifyAdminMode = intent.getBooleanExtra("verifyAdmin", false);
        // In verification mode the credential dialog is shown at once. Its result ends this
        // activity through setResult and finish.
        if (verifyAdminMode) {
            // Prompt for admin credentials
            showGateLogoutDialog("Admin Credentials");
        }
        // Launch extras are read only on a fresh start, so a recreated activity does not apply the
        // launch society and target view a second time.
        if (savedInstanceState == null) {
            pendingSocietyId2 = intent.getLongExtra("societyId", 0);
            pendingAction = intent.getIntExtra("openView", 0);
        }

        userImage.setOnClickListener(this::onSocietySettingsClick);
        profilePicImage.setOnClickListener(this::onAppSettingsClick);
        societyNameText.setOnClickListener(this::onSocietyHeaderClick);

        // Channels are created before the dashboard loads, so notifications from then on already
        // have channels.
        createNotificationChannels();
        loadUserDashboard();

        final AppUpdateManager updateManager = AppUpdateManagerFactory.create(this);
        // The update check is asynchronous, and checkForUpdate runs only if the info request
        // succeeds.
        updateManager.getAppUpdateInfo().addOnSuccessListener(updateInfo -> checkForUpdate(updateManager, updateInfo));
    }

    /**
     * Toolbar popup actions. Switch, join, agent, logout and leave return true. Settings, society
     * editor and logs act but fall through to return false, as do unknown ids.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int action = item.getItemId();

        if (action == R.id.action_settings) {
            openSettings();
        } else if (action == R.id.nav_settings) {
            openSocietyEditor();
        } else if (action == R.id.nav_logs) {
            Intent intent = new Intent(this, SocietyLogsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (action == R.id.action_switch) {
            showSocietyPicker();
            return true;
        } else if (action == R.id.action_join_society) {
            startActivity(new Intent(this, JoinSocietyActivity.class));
            return true;
        } else if (action == R.id.action_agent) {
            // First tries agent login with an empty OTP. If the server rejects it, onError opens
            // the OTP dialog.
            loginAgent("");
            return true;
        } else if (action == R.id.action_logout) {
            // Gatekeepers must enter admin credentials to log out. Other members only confirm, and
            // the confirmation goes to promptReLogin.
            if (memberType == SocietyMemberType.GateKeeper) {
                showGateLogoutDialog("Gatekeeper Logout");
            } else {
                DialogUtils.showMessageDialog(this, getString(R.string.logout),
                        getString(R.string.are_you_sure), true, this::promptReLogin);
            }
            return true;
        } else if (action == R.id.action_leave_society) {
            loadSocietyThenShow();
            return true;
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingSocietyId2 = intent.getLongExtra("societyId", 0);
        if (pendingSocietyId2 != 0) {
            pendingAction = intent.getIntExtra("openView", 0);
            // Deletes stored notifications for the incoming society before the reload.
            subscribeToSociety(pendingSocietyId2);
            // refreshSocieties posts loadUserDashboard to the UI thread. It then reads
            // pendingSocietyId2, which was set just above.
            refreshSocieties();
            String showMessage = intent.getStringExtra("showMessage");
            if (showMessage != null) {
                errorHandler.showInfo(showMessage);
            }
        } else {
            handleIntent(intent);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_apartments) {
            //Apartment or flat view
            startActivity(new Intent(this, UserApartmentsActivity.class));
        } else if (id == R.id.nav_accounts) {
            openAccounts();
        } else if (id == R.id.nav_collect_payment) {
            openPaymentCollection();
        } else if (id == R.id.nav_notices) {
            Intent intent = new Intent(getActivity(), SocietyNoticesActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.nav_sms) {
            openSmsCenter();
        } else if (id == R.id.nav_buildings) {
            openBlocks();
        } else if (id == R.id.nav_parking) {
            openParkingSlots();
        } else if (id == R.id.nav_vehicles) {
            openVehicles();
        } else if (id == R.id.nav_polls) {
            openPolls();
        } else if (id == R.id.nav_facility) {
            openFacilities();
        } else if (id == R.id.nav_visitor) {
            openVisitorManagement();
        } else if (id == R.id.nav_user_visitors || id == R.id.nav_res_visitors) {
            openVisitors();
        } else if (id == R.id.nav_meetings) {
            openMeetings();
        } else if (id == R.id.nav_documents) {
            openDocumentRepository();
        } else if (id == R.id.nav_helpdesk) {
            Intent intent = new Intent(this, HelpDeskActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            AboutFragment.newInstance().show(getSupportFragmentManager(), "aboutUs");
        } else if (id == R.id.nav_terms_condition) {
            // If no app can handle the view intent, the tap does nothing.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/terms-of-service/"));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException anfe) {
            }
        } else if (id == R.id.nav_report_bug) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.app.example/support/tickets/new"));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException anfe) {
            }
        } else if (id == R.id.nav_refer) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/referral/"));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException anfe) {
            }
        } else if (id == R.id.nav_games) {
            Intent intent = new Intent(this, GameZoneActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.nav_flats) {
            openFlatDirectory();
        } else if (id == R.id.intercom) {
            Intent intent = new Intent(getActivity(), IntercomActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.nav_fence) {
            Intent intent = new Intent(getActivity(), GeoFenceActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.nav_patrol) {
            Intent intent;
            // Gatekeepers get the patrol screen itself. Other members get the screen that manages
            // patrols.
            if(memberType == SocietyMemberType.GateKeeper) {
                intent = new Intent(this, PatrollingActivity.class);
            }else{
                intent = new Intent(this, ManagePatrollingActivity.class);
            }
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.nav_history) {
            Intent intent = new Intent(getActivity(), PatrollingHistoryActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Asks for a numeric OTP and retries loginAgent with it. Blank input and cancel do nothing, so
     * each failed attempt reopens this dialog from loginAgent's error path.
     */
    private void showAgentLoginDialog() {
        DialogUtils.showTextInputDialog(this
                , "Agent Login", "Please provide OTP", InputType.TYPE_CLASS_NUMBER, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String otp) {
                        if (!otp.isEmpty()) {
                            loginAgent(otp);
                        }
                    }

                    @Override
                    public void onTextCancelled() {

                    }
                });
    }

    /**
     * Runs once a society, its permissions and the member type are known. Every branch shows the
     * society home and rebuilds the drawer. openPendingDestinations runs last, so deep-link
     * targets open only after the society context is set.
     */
    private void applyMemberType() {
        syncSocietyData();

        if (memberType == SocietyMemberType.Resident) {
            showSocietyHome();
            updateNavigationMenu(memberType);
        } else if (memberType == SocietyMemberType.GateKeeper) {
            showSocietyHome();
            updateNavigationMenu(memberType);
        } else {
            showSocietyHome();
            updateNavigationMenu(memberType);
        }

        openPendingDestinations();
    }

    private void showSocietyPicker() {
        SocietyPickerFragment.newInstance(true).show(getSupportFragmentManager(), "societyPicker");
    }

    /**
     * Prefetches chat data once per society. The preference key adds the society id, so society 17
     * uses "firstSyncDone17". The flag is written only when onUpdate reaches the last group, so
     * with no groups the sync runs again on the next call.
     */
    private void syncSocietyData() {
        SharedPreferences preferences = PreferenceStore.getPreferences(this);
        boolean done = preferences.getBoolean("firstSyncDone" + societyId, false);
        if (!done) {
            // Progress is shown here and dismissed in onSuccess or onWarn of the groups request.
            showCurrentProgress();
            getSocietyDataLoader().getChatTable().getGroups(initState(), societyId, false, new TaskCallback<LongSparseArray<ChatGroup>>() {
                @Override
                protected void onWarn(int warnCode, String warnMessage) {
                    dismiss();
                }

                @Override
                protected void onSuccess(LongSparseArray<ChatGroup> itemList) {
                    dismiss();
                }

                @Override
                protected void onUpdate(LongSparseArray<ChatGroup> groups) {
                    for (int index = 0; index < groups.size(); index++) {
                        ChatGroup group = groups.valueAt(index);
                        // Requests messages for each group with callbacks that do nothing, so this
                        // screen waits for none of these loads.
                        getSocietyDataLoader().getChatTable().loadOlderMessages(initState(), group.id, 0, new TaskCallback<List<ChatMessage>>() {
                        }, new TaskCallback<List<ChatMessage>>() {
                        });
                        // The flag is written at the last index: with 3 groups, when index is 2.
                        // It is written once per update, not once per group.
                        if (index == groups.size() - 1) {
                            SharedPreferences.Editor editor = PreferenceStore.getPreferences(MainActivity.this).edit();
                            editor.putBoolean("firstSyncDone" + societyId, true);
                            editor.apply();
                        }
                    }
                }
            });
            // Members who can manage also prefetch apartment chat groups. Apartments with a chat
            // group id of 0 or less are skipped.
            if (permissions.permissions.canManage()) {
                showCurrentProgress();
                getSocietyDataLoader().getApartmentTable().loadApartmentMap(initState(), societyId, false, new TaskCallback<LongSparseArray<Apartment>>() {
                    @Override
                    protected void onSuccess(LongSparseArray<Apartment> itemList) {
                        dismiss();
                    }

                    @Override
                    protected void onWarn(int warnCode, String warnMessage) {
                        dismiss();
                    }

                    @Override
                    protected void onUpdate(LongSparseArray<Apartment> apartments) {
                        for (int index = 0; index < apartments.size(); index++) {
                            Apartment apartment = apartments.valueAt(index);
                            if (apartment.societyChatGroupId > 0) {
                                getSocietyDataLoader().getChatTable().loadOlderMessages(initState(), apartment.societyChatGroupId, 0, new TaskCallback<List<ChatMessage>>() {
                                }, new TaskCallback<List<ChatMessage>>() {
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Gate settings decide whether the flat directory may open. They are fetched only while
     * visitorSettings is null and kept after the first success. A failed fetch shows the error and
     * does not open the directory.
     */
    private void openFlatDirectory() {
        if (visitorSettings == null) {
            Call<VisitorSettings> call = initState().loadingDialog.createService(VisitorService.class)
                    .getGateSettings(societyId);
            new ApiCallback<VisitorSettings>(call, initState(), null) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorHandler.showError(errorMessage);
                }

                @Override
                public void onSuccess(VisitorSettings result) {
                    visitorSettings = result;
                    openApartments();
                }
            };
        } else {
            openApartments();
        }
    }

    /**
     * Clears local data, the session user, saved credentials and the remembered user before
     * returning to login. useSmartLock is switched off. PermissionCache.currentUserId is reset to
     * 0. The activity finishes and the login screen starts with CLEAR_TOP.
     */
    private void logoutUser() {
        getSocietyDataLoader().rebuildAll();
        SessionHelper.saveUser(this, null);
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(this).edit();
        editor.remove("loginId");
        editor.remove("password");
        //Clear the last selected user
        editor.remove("currentUserId");
        editor.putBoolean("useSmartLock", false);
        editor.apply();
        PermissionCache.currentUserId = 0;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    private void openApartments() {
        // Reached only after visitorSettings is set. When flats are hidden, an error is shown and
        // no directory opens.
        if (visitorSettings.hideFlats) {
            errorHandler.showError("Flat directory is disabled by management committee");
        } else {
            Intent intent = new Intent(this, SocietyApartmentsActivity.class);
            intent.putExtra("societyId", societyId);
            // The directory opened from here always gets all three restriction extras set to true.
            intent.putExtra("hideEmail", true);
            intent.putExtra("hideChat", true);
            intent.putExtra("maskMobile", true);
            startActivity(intent);
        }
    }

    /**
     * Notification channels exist only on API 26 and later, so older versions skip this method.
     * Channel ids are fixed strings. The platform keeps the importance and sound of a channel that
     * already exists, so re-creating one on every start changes only its name and description.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = getSystemService(NotificationManager.class);
            if(mgr == null) {
                return;
            }
            NotificationChannel notificationChannel;

            notificationChannel = new NotificationChannel("2", getString(R.string
                    .chat), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notify_chat));
            mgr.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("3", getString(R.string
                    .notices), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notify_notice));
            mgr.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("6", getString(R.string
                    .meeting), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notify_meeting));
            mgr.createNotificationChannel(notificationChannel);

            notificationChannel = new NotificationChannel("4", getString(R.string
                    .visitor_arrival), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notify_visitor));

            mgr.createNotificationChannel(notificationChannel);
            // Channel "5" is deleted on every start, so it never survives an app launch.
            mgr.deleteNotificationChannel("5");

            notificationChannel = new NotificationChannel("1", getString(R.string
                    .other), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notify_other));
            mgr.createNotificationChannel(notificationChannel);
            // Channels 7, 8 and 9 use high importance with the default ringtone. The vibration
            // pattern {1000, 1000} waits 1000 ms, then vibrates for 1000 ms.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel("7", getString(R.string
                    .visitor_approval), importance);
            notificationChannel.setDescription(getString(R.string.notify_visitor_approval));
            // Ringtone usage attributes make these channel sounds play as a ringtone, not as a
            // short notification tone.
            AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), att);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000});
            notificationChannel.setShowBadge(false);
            mgr.createNotificationChannel(notificationChannel);
            notificationChannel = new NotificationChannel("8", getString(R.string
                    .staff_ring), importance);
            notificationChannel.setDescription(getString(R.string.notify_staff_ring));
            att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), att);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000});
            notificationChannel.setShowBadge(false);
            mgr.createNotificationChannel(notificationChannel);

            //DATA Channel
            notificationChannel = new NotificationChannel("9", getString(R.string
                    .data_call), importance);
            notificationChannel.setDescription(getString(R.string.data_call_ring));
            att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), att);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000});
            notificationChannel.setShowBadge(false);
            mgr.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Requests agent details for the given OTP. Success sets the process-wide agentLoggedIn flag.
     * Any error reopens the OTP dialog, and the toast is skipped only for error 10013.
     */
    private void loginAgent(final String otpString) {
        Call<BranenexAgent> call = initState().loadingDialog.createService(UserApi.class).getAgent(otpString);
        new ApiCallback<BranenexAgent>(call, initState(), this) {

            @Override
            public void onError(int errorCode, String errorMessage) {
                showAgentLoginDialog();
                if (errorCode != 10013) {
                    Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess(BranenexAgent result) {
                PermissionCache.agentLoggedIn = true;
                Toast.makeText(MainActivity.this, "Agent Login Successful", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Parses app links whose second-to-last path segment names a target and whose last segment is
     * its numeric id. For example, a path ending in /notices/25 sets pendingNoticeId to 25 and
     * calls openPendingDestinations. Meetings and tickets also need a numeric societyId query
     * parameter.
     */
    private void handleDeepLink(Uri uri) {
        List<String> params = uri.getPathSegments();
        // Fewer than two segments cannot hold both a type and an id.
        if (params.size() < 2) {
            return;
        }
        // App link
        if (uri.getScheme() != null && uri.getScheme().compareToIgnoreCase("nebium") != 0) {
            return;
        }

        String param = params.get(params.size() - 2);
        String id;

        if (param.compareTo("notices") == 0) {
            id = uri.getLastPathSegment();
            if (id == null) {
                return;
            }
            try {
                pendingNoticeId = Long.parseLong(id);
                openPendingDestinations();
            } catch (NumberFormatException ignored) {
            }
        } else if (param.compareTo("meetings") == 0) {
            id = uri.getLastPathSegment();
            if (id == null) {
                return;
            }
            try {
                pendingMeetingId = Long.parseLong(id);
                // A missing or non-numeric societyId makes Long.parseLong throw
                // NumberFormatException. pendingMeetingId is then already set, but
                // openPendingDestinations is skipped.
                pendingSocietyId = Long.parseLong(uri.getQueryParameter("societyId"));
                openPendingDestinations();
            } catch (NumberFormatException ignored) {
            }
        } else if (param.compareTo("tickets") == 0) {
            id = uri.getLastPathSegment();
            if (id == null) {
                return;
            }
            try {
                pendingTicketId = Long.parseLong(id);
                // Same order as for meetings: pendingTicketId is set before societyId is parsed,
                // and a parse failure skips openPendingDestinations.
                pendingSocietyId = Long.parseLong(uri.getQueryParameter("societyId"));
                openPendingDestinations();
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Only ACTION_VIEW intents with data are treated as deep links. All others are ignored.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            handleDeepLink(data);
        }
    }

    /**
     * Checks the entered login id and password on the server for this society. Validation of an
     * empty field throws AppException, caught here, and no request is sent. In verification mode
     * both outcomes finish with RESULT_OK, and the caller reads the adminValidated extra.
     * Otherwise failure shows the error and success logs the gatekeeper out.
     */
    private void verifyAdminCredentials(TextView loginIdText, TextView passwordText, DialogInterface dialog, int which) {
        String loginId = loginIdText.getText().toString();
        String password = passwordText.getText().toString();
        try {
            InputValidator.requireNotEmpty(loginId, loginIdText, getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(password, passwordText, getString(R.string.error_field_required));
        } catch (AppException e) {
            return;
        }
        final ResourceState resourceState = new ResourceState();
        // The credentials travel in the tokens map of a ResourceState body, not as separate
        // parameters.
        resourceState.tokens.put("loginId", loginId);
        resourceState.tokens.put("password", password);

        Call<ResourceState> call = initState().loadingDialog.createService(VisitorService.class)
                .checkCanLogout(societyId, resourceState);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (verifyAdminMode) {
                    Intent intent = new Intent();
                    intent.putExtra("adminValidated", false);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    errorHandler.showError(errorMessage);
                }
            }

            @Override
            public void onSuccess(ResourceState result) {
                if (verifyAdminMode) {
                    Intent intent = new Intent();
                    intent.putExtra("adminValidated", true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // Outside verification mode a successful check goes through promptReLogin,
                    // which ends in logoutUser.
                    promptReLogin();
                }
            }
        };
    }

    /**
     * Loads the society picture from the API base URL, for example ".../rest/societies/12/image"
     * for society 12. The image file id is the cache signature, so the same URL reloads when the
     * file id changes. The load is skipped while the activity is finishing.
     */
    private void loadSocietyImage() {
        if (!isFinishing()) {
            RequestManagers.forFragmentActivity(this).load(ApiSession.getInstance().getBaseUrl() +
                    "/rest/societies/" + societyId +
                    "/image").placeholder(R.drawable.select_society_block).signature(new LongCacheKey(societyImageFileId)).into(userImage);
        }
    }

    /**
     * Opens or closes the drawer. Each time it opens with societyImagePending set, the society
     * image is refreshed once. Without a society, the placeholder is used.
     */
    private void toggleDrawer(View view) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
            if (societyImagePending) {
                if (societyId > 0) {
                    runOnUiThread(this::loadSocietyImage);
                } else {
                    userImage.setImageResource(R.drawable.select_society_block);
                }
                societyImagePending = false;
            }
        }
    }

    private void onSocietySettingsClick(View view) {
        openSocietyEditor();
    }

    private void onAppSettingsClick(View view) {
        openSettings();
    }

    private void onSocietyHeaderClick(View view) {
        showSocietyPicker();
    }

    /**
     * Registers the install listener before starting a flexible update, so a finished download
     * shows the restart snackbar. The update prompt area is hidden once the flow starts. A failed
     * launch shows the exception message.
     */
    private void startInAppUpdate(AppUpdateManager updateManager, AppUpdateInfo updateInfo, View anchorView) {
        try {
            updateManager.registerListener(installStateListener);
            updateAnchorView.setVisibility(View.GONE);
            updateManager.startUpdateFlowForResult(
                    // Immutable
                    updateInfo,
                    // Update type
                    AppUpdateType.FLEXIBLE,
                    // Activity
                    this,
                    // Request code
                    UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            errorHandler.showError(e.getMessage());
        }
    }

    /**
     * Chooses how to update. An update already running is resumed as immediate. A downloaded
     * flexible update gets the restart snackbar. Priority 5 or more, where immediate is allowed,
     * starts an immediate update. Otherwise, if flexible is allowed, the prompt area appears, and
     * the update starts only when its button is tapped.
     */
    private void checkForUpdate(final AppUpdateManager updateManager, final AppUpdateInfo updateInfo) {
        if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // If an in-app update is already running, resume the update.
            try {
                updateManager.startUpdateFlowForResult(
                        // Immutable
                        updateInfo,
                        // Update type
                        AppUpdateType.IMMEDIATE,
                        // Activity
                        this,
                        // Request code
                        UPDATE_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
            }
        } else if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar(updateManager);
            } else if (updateInfo.updatePriority() >= 5 /* High priority */ && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                //Instant Update
                try {
                    updateManager.startUpdateFlowForResult(
                            // Immutable
                            updateInfo,
                            // Update type
                            AppUpdateType.IMMEDIATE,
                            // Activity
                            this,
                            // Request code
                            UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                }
            } else /* Normal update */ if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // The listener is created only once and reused if checkForUpdate runs again before
                // completeUpdate clears it.
                if (installStateListener == null) {
                    installStateListener = new InstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(InstallState state) {
                            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                showUpdateSnackbar(updateManager);
                            }
                        }
                    };
                }
                updateAnchorView.setVisibility(View.VISIBLE);
                // The button keeps this updateInfo, so a tap starts the flow with the info from
                // this check.
                findViewById(android.R.id.button2).setOnClickListener(view -> {
                    startInAppUpdate(updateManager, updateInfo, view);
                });
            }
        }

    }

    /**
     * Removes the install listener before completing, so no further snackbar is raised.
     * completeUpdate then restarts the app to install the downloaded update.
     */
    private void completeUpdate(AppUpdateManager updateManager, @SuppressWarnings("unused") View anchorView) {
        if (installStateListener != null) {
            updateManager.unregisterListener(installStateListener);
            installStateListener = null;
        }
        updateManager.completeUpdate();
    }

    /**
     * Calls the "rest/login" endpoint, then logs out whether the call succeeds or fails, so logout
     * never waits on a working network.
     */
    private void promptReLogin() {
        new ApiTask("rest/login", initState(), this) {
            @Override
            protected void onError(int errorCode, String errorMessage) {
                logoutUser();
            }

            @Override
            protected void onSuccess() {
                logoutUser();
            }
        };
    }

    /**
     * Switches only to a positive id that differs from the current society. It remembers the
     * society for the current user and clears the saved flat id and number. loadUserDashboard then
     * requests the society with flat 0, not a flat from another society.
     */
    private void switchSociety(long societyId) {
        if (societyId > 0 && this.societyId != societyId) {
            //Save this in pending to be processed later
            this.pendingSocietyId2 = societyId;
            SharedPreferences preferences = PreferenceStore.getPreferences(this);
            long userId = preferences.getLong("currentUserId", 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Keys are built with the current user id, so each user on the device remembers a
            // separate society and flat.
            editor.putLong(DialogUtils.buildKey("lastUserSocietyId", userId), societyId);
            editor.putLong(DialogUtils.buildKey("lastUserApartmentId", userId), 0);
            editor.putString(DialogUtils.buildKey("lastUserFlatNo", userId), "");
            editor.apply();
            loadUserDashboard();
        }
    }

    /**
     * Reuses a saved push token. Otherwise it fetches one from Firebase Messaging and stores it
     * first. Either path registers the device on every start. A failed token fetch is ignored and
     * nothing is registered.
     */
    private void registerFirebaseToken() {
        SharedPreferences preferences = PreferenceStore.getPreferences(this);
        String token = preferences.getString("firebaseToken", "");
        if (token == null || token.isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    SharedPreferences.Editor editor = PreferenceStore.getPreferences(MainActivity.this).edit();
                    editor.putString("firebaseToken", s);
                    editor.apply();
                    registerDevice(s);
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } else {
            registerDevice(token);
        }
    }

    /**
     * The snackbar stays until the user taps restart, which calls completeUpdate.
     */
    private void showUpdateSnackbar(final AppUpdateManager updateManager) {
        // After the update is downloaded, show a notification
        // and request user confirmation to restart the app.
        Snackbar snackbar = Snackbar.make(updateAnchorView, R.string.update_downloaded, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.restart, view -> completeUpdate(updateManager, view));
        snackbar.show();
    }

    /**
     * Needs a signed-in user and returns at once without one. It shows the greeting and photo,
     * refreshes the stored user in the background and requests the dashboard. The society choice
     * comes first from pendingSocietyId2, then from the saved society and flat for this user. For
     * example, pending 0 with saved society 17 and flat 5 requests (17, 5), while pending 9
     * requests (9, 0) and resets pending to 0.
     */
    private void loadUserDashboard() {
        User user = SessionHelper.loadUser(this);

        if (user == null) {
            return;
        }
        welcomeText.setText(getString(R.string.welcome_user, user.name));
        RequestManagers.forFragmentActivity(this)
                .load(ApiSession.getInstance()
                        .getBaseUrl() + "/rest/users/" + user.id + "/photo")
                .circleCrop()
                .centerCrop()
                .placeholder(R.drawable.avatar)
                .signature(new LongCacheKey(user.modifiedOn.getTime()))
                .into(profilePicImage);
        // Get the latest information on user
        Call<User> userCall = initState().loadingDialog.createService(UserApi.class).getUser(user.id);
        // The refreshed user is saved but not applied to the views already set above.
        new ApiCallback<User>(userCall, initState(), null) {
            @Override
            public void onSuccess(User user) {
                getSocietyDataLoader().saveCurrentUser(user);
            }
        };

        SharedPreferences preferences = PreferenceStore.getPreferences(this);
        long userId = user.id;
        long societyId = pendingSocietyId2;
        long flatId = 0;
        if (societyId != 0) {
            pendingSocietyId2 = 0;
        } else {
            societyId = preferences.getLong(DialogUtils.buildKey("lastUserSocietyId", userId), 0);
            flatId = preferences.getLong(DialogUtils.buildKey("lastUserApartmentId", userId), 0);
        }

        Call<MobileDashboard> call = initState().loadingDialog.createService(SocietyApi.class)
                .getMobileDashboard(societyId, flatId);
        new ApiCallback<MobileDashboard>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // Error 10007 goes to promptReLogin, which logs the user out. Other errors are
                // only shown.
                if (errorCode == 10007) {
                    promptReLogin();
                } else {
                    errorHandler.showError(errorMessage);
                }
            }

            @Override
            public void onSuccess(MobileDashboard dashboard) {
                // Permissions are saved before any other field, so they are stored even when no
                // society is returned.
                SessionHelper.savePermissions(MainActivity.this, dashboard.permissions);

                // The server decides whether its chosen society or flat should be remembered for
                // the next launch.
                if (dashboard.saveFlat || dashboard.saveSociety) {
                    SharedPreferences preferences = PreferenceStore.getPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    if (dashboard.saveSociety) {
                        editor.putLong(DialogUtils.buildKey("lastUserSocietyId", dashboard.userId), dashboard.societyId);
                    }
                    if (dashboard.saveFlat) {
                        editor.putLong(DialogUtils.buildKey("lastUserApartmentId", dashboard.userId), dashboard.flatId);
                        editor.putString(DialogUtils.buildKey("lastUserFlatNo", dashboard.userId), dashboard.flatNo);
                    }
                    editor.apply();
                }

                // Both drawer groups are hidden first, so nothing from the previous society stays
                // visible if the next step fails or no society is returned.
                resetNavigation();

                // A society id of 0 or less means the user has no society, and the screen falls
                // back to the app-level home.
                if (dashboard.societyId > 0) {
                    permissions = dashboard.permissions;
                    MainActivity.this.societyId = dashboard.societyId;
                    societyImageFileId = dashboard.society.imageFileId;
                    societyImagePending = true;

                    memberType = dashboard.permissions.permissions.memberType;
                    // Gatekeepers see the society name in their own header field. The welcome text
                    // and society name are hidden, and the profile picture is made invisible.
                    if (memberType == SocietyMemberType.GateKeeper) {
                        welcomeText.setVisibility(View.GONE);
                        gatekeeperSocietyText.setText(dashboard.society.name);
                        societyNameText.setVisibility(View.GONE);
                        profilePicImage.setVisibility(View.INVISIBLE);
                    } else {
                        societyNameText.setText(dashboard.society.name);
                    }

                    // Clears stored notifications for this society before caching its data.
                    subscribeToSociety(dashboard.societyId);
                    getSocietyDataLoader().cacheSociety(dashboard.societyId, dashboard.changeInfo);
                    getSocietyDataLoader().getSocietyTable().saveSociety(dashboard.society);
                    FirebaseCrashlytics.getInstance().setCustomKey("societyId", dashboard.societyId);
                    FirebaseCrashlytics.getInstance().setCustomKey("societyName", dashboard.society.name);

                    // Runs last because syncing, menu rebuilding and pending destinations all need
                    // the societyId, permissions and memberType set above.
                    applyMemberType();
                } else {
                    clearSociety();
                }
            }
        };
    }

    /**
     * Resets to no society: the id becomes 0, the home view and app title are shown, and the
     * drawer groups are hidden.
     */
    private void clearSociety() {
        societyId = 0;
        showSocietyHome();
        setTitle(getString(R.string.app_name));
        resetNavigation();
    }

    /**
     * Hides both drawer groups and clears the header texts. updateToolbarActions then updates the
     * switch and leave actions for the current societyId.
     */
    private void resetNavigation() {
        Menu menu = navigationView.getMenu();
        menu.setGroupVisible(R.id.nav_society_group, false);
        menu.setGroupVisible(R.id.nav_user_group, false);
        menu.findItem(R.id.nav_user_group).setVisible(false);
        societyNameText.setText("");
        userRoleText.setText("");
        updateToolbarActions();
    }

    /**
     * Marks the back press being delivered as consumed. onBackPressed checks this flag after its
     * synchronous broadcast and clears it.
     */
    @Override
    public void restartCapture() {
        backPressHandled = true;
    }

    /**
     * Deletes every stored notification whose target is this society id.
     */
    private void subscribeToSociety(long societyId) {
        NotificationStore notificationStore = new NotificationStore(this);
        notificationStore.deleteByTarget(societyId);
    }

    /**
     * A null choice from the picker changes nothing.
     */
    @Override
    public void onSocietySelected(Society society) {
        // User has selected society in society picker
        if (society != null) {
            switchSociety(society.id);
        }
    }

    @Override
    public void refreshSocieties() {
        // runOnUiThread lets callers on any thread trigger a reload, because the dashboard load
        // touches views.
        runOnUiThread(this::loadUserDashboard);
    }

    /**
     * Registers the push token with the backend. Failures are logged to analytics only while a
     * user is signed in, and success needs no action.
     */
    private void registerDevice(String token) {
        DeviceRegistration registration = new DeviceRegistration();
        registration.deviceType = "android";
        registration.firebaseToken = token;
        registration.appVersion = "1.1.24";

        UserApi userApi = initState().loadingDialog.createService(UserApi.class);
        Call<DeviceRegistration> call = userApi.registerDevice(registration);
        new ApiCallback<DeviceRegistration>(call, initState(), null) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (SessionHelper.loadUser(MainActivity.this) != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("error_code", errorCode);
                    bundle.putString("error_message", errorMessage);
                    analytics.logEvent("device_registration_failed", bundle);
                }
            }

            @Override
            public void onSuccess(DeviceRegistration registration) {
            }
        };
    }

    /**
     * Shows or hides toolbar popup actions for the current society and role. Editing and logs
     * follow the edit permission when permissions exist. Gatekeepers cannot switch, join or leave.
     * Others can switch and leave only with a society set. The agent action follows the "elevated"
     * preference.
     */
    private void updateToolbarActions() {
        if (optionsMenu == null) {
            return;
        }

        if (permissions != null) {
            optionsMenu.findItem(R.id.nav_settings).setVisible(permissions.permissions.canEditSociety());
            optionsMenu.findItem(R.id.nav_logs).setVisible(permissions.permissions.canEditSociety());
        }

        if (memberType != null && memberType == SocietyMemberType.GateKeeper) {
            optionsMenu.findItem(R.id.action_switch).setVisible(false);
            optionsMenu.findItem(R.id.action_join_society).setVisible(false);
            optionsMenu.findItem(R.id.action_leave_society).setVisible(false);
        } else {
            optionsMenu.findItem(R.id.action_leave_society).setVisible(societyId > 0);
            optionsMenu.findItem(R.id.action_switch).setVisible(societyId > 0);
        }

        SharedPreferences preferences = PreferenceStore.getPreferences(getActivity());
        optionsMenu.findItem(R.id.action_agent).setVisible(preferences.getBoolean("elevated", false));
    }

    /**
     * Handles society data changes. A society-level change for the current society refetches it
     * and updates the title, header and crash key. Any other change, or a change for another
     * society, is passed to the data loader. It always returns false.
     */
    @Override
    public boolean onNotification(Notification notification, Object object) {
        if (notification.notificationType == NotificationType.SocietyDataChanged) {
            final SocietyDataChanged dataChanged = (SocietyDataChanged) object;
            if (dataChanged.societyId == societyId) {
                if (dataChanged.changeType == SocietyDataChangeType.Society) {
                    getSocietyDataLoader().getSocietyTable().fetchSociety(initState(), societyId, new TaskCallback<Society>() {
                        @Override
                        public void onSuccess(Society entity) {
                            setTitle(entity.name);
                            societyNameText.setText(entity.name);
                            FirebaseCrashlytics.getInstance().setCustomKey("societyName", entity.name);
                        }
                    });
                } else {
                    getSocietyDataLoader().applyChange(dataChanged);
                }
            } else {
                getSocietyDataLoader().applyChange(dataChanged);
            }
        }
        return false;
    }

    /**
     * Removal from the current society reloads the dashboard. With no pending id, the saved
     * society key for this user decides what loads next.
     */
    @Override
    public void onRemovedFromSociety(long societyId) {
        if (this.societyId == societyId) {
            runOnUiThread(this::loadUserDashboard);
        }
    }

    /**
     * This activity serves as the bill data provider for callers of getSession.
     */
    @Override
    public BillDataProvider getSession() {
        //noinspection UnnecessaryLocalVariable
        BillDataProvider provider = this;
        return provider;
    }
}
