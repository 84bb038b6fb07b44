/*
 * Tests the admin's creation of notices, meetings and polls, and a resident's read-only view of
 * each, against JobServer answers. Saving tests type into the forms, trigger the toolbar action
 * through menu() so that the delayed save runs, and check the JSON body that JobServer recorded.
 * Resident tests grant a single view permission, open an item and build a fresh options menu to
 * show that the edit actions are hidden. The last test feeds a file into the notice's attachment
 * picker result and checks the intent used to open it.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import app.api.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class NoticeMeetingPollTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    /**
     * Used wherever an action saves. The attachment test calls app.menu directly because nothing
     * is saved after that tap.
     */
    private void menu(int itemId) {
        app.menu(itemId);
        // The screens save half a second after the tap, once the focus has moved.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /** Signs in and opens a new notice from the notices screen. */
    private SocietyNoticeActivity composeNotice() {
        // Each caller registers its own notices answers before this runs.
        app.signInToDashboard();
        app.openDrawer(R.id.nav_notices);
        app.tap(R.id.fabAdd);
        return (SocietyNoticeActivity) app.follow();
    }

    @Test
    public void anAdminPublishesANoticeToAllMembers() {
        server.admin()
                .on("GET rest/societies/1/notices", "[]")
                .on("POST rest/societies/1/notices", "{\"id\":7,\"societyId\":1,\"subject\":\"Water cut\",\"published\":true}");
        composeNotice();
        // Choosing all members for a notice sends targetType 0.
        app.tap(R.id.allMembers);
        app.type(R.id.notice_subject, "Water cut");
        app.type(R.id.notice_message, "No water on Sunday");
        // Save publishes the notice, so the body carries published true.
        menu(R.id.action_save);

        JsonObject sent = app.sentJson(server, "POST", "rest/societies/1/notices", 1);
        assertEquals("Water cut", sent.get("subject").getAsString());
        assertTrue(sent.get("published").getAsBoolean());
        assertEquals(0, sent.get("targetType").getAsInt());
    }

    @Test
    public void aDraftSavedAfterAFailedPublishStaysUnpublished() {
        server.admin()
                .on("GET rest/societies/1/notices", "[]")
                .on("POST rest/societies/1/notices", "{\"id\":7,\"societyId\":1,\"subject\":\"Water cut\",\"published\":false}");
        SocietyNoticeActivity compose = composeNotice();
        app.type(R.id.notice_subject, "Water cut");
        // The first save has an empty message, so validation stops it and sends nothing.
        menu(R.id.action_save);
        assertTrue("the empty message is marked", ((TextView) compose.findViewById(R.id.notice_message)).getError() != null);
        app.type(R.id.notice_message, "No water on Sunday");
        // The menu is read from the toolbar itself, so visibility reflects what the user sees
        // after the failed publish.
        android.view.Menu shown = ((androidx.appcompat.widget.Toolbar) compose.findViewById(R.id.toolbar)).getMenu();
        assertTrue(shown.findItem(R.id.action_save_draft).isVisible());
        // performIdentifierAction runs the item directly. The idle that follows covers the same
        // half-second save delay that menu() waits out.
        shown.performIdentifierAction(R.id.action_save_draft, 0);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        // A count of 1 shows that the failed publish sent nothing and this draft was the only
        // POST.
        JsonObject sent = app.sentJson(server, "POST", "rest/societies/1/notices", 1);
        assertEquals("Water cut", sent.get("subject").getAsString());
        assertFalse("the draft is sent unpublished", sent.get("published").getAsBoolean());
    }

    @Test
    public void anAdminSavesAMeetingWithItsDuration() {
        server.admin()
                .on("GET rest/societies/1/meetings", "[]")
                .on("PUT rest/societies/1/meetings", "{\"id\":3,\"societyId\":1,\"subject\":\"AGM\"}");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_meetings);
        app.tap(R.id.addMeeting);
        app.follow();
        app.type(R.id.meeting_subject, "AGM");
        app.type(R.id.agenda, "Accounts of the year");
        ((Spinner) app.current.findViewById(R.id.durationMinutes)).setSelection(2);
        menu(R.id.action_save);

        JsonObject sent = app.sentJson(server, "PUT", "rest/societies/1/meetings", 1);
        assertEquals("AGM", sent.get("subject").getAsString());
        // 90 * 60 * 1000 = 5,400,000 ms must separate the end from the start.
        assertEquals(90 * 60 * 1000L, sent.get("meetingEnd").getAsLong() - sent.get("meetingOn").getAsLong());
    }

    @Test
    public void anAdminCreatesAPollForFlatOwnersWithTwoChoices() {
        server.admin()
                .on("GET rest/societies/1/polls", "[]")
                .on("GET rest/societies/1/polls/my", "[]")
                .on("PUT rest/societies/1/polls", "{\"id\":8,\"societyId\":1,\"title\":\"Garden benches\"}");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_polls);
        app.tap(R.id.fabAdd);
        SocietyPollWizardActivity wizard = (SocietyPollWizardActivity) app.follow();
        app.type(R.id.name, "Garden benches");
        app.tap(R.id.txtNext);
        ViewGroup choices = wizard.findViewById(R.id.items);
        // The choices page shows three rows. Only two are filled, and the options count below
        // shows that the empty row is not sent.
        app.waitFor(() -> choices.getChildCount() == 3);
        ((TextView) choices.getChildAt(0).findViewById(android.R.id.text1)).setText("Wooden");
        ((TextView) choices.getChildAt(1).findViewById(android.R.id.text1)).setText("Stone");
        app.tap(R.id.txtNext);
        // The settings page is found among the wizard's fragments by type. Selecting position 2
        // yields contributors 2.
        for (Fragment page : wizard.getSupportFragmentManager().getFragments())
            if (page instanceof SocietyPollWizardActivity.VoteSettingsFragment)
                ((Spinner) page.getView().findViewById(android.R.id.list)).setSelection(2);
        // The three remaining Next taps walk through the last pages, and the final tap saves.
        app.tap(R.id.txtNext);
        app.tap(R.id.txtNext);
        app.tap(R.id.txtNext);

        JsonObject sent = app.sentJson(server, "PUT", "rest/societies/1/polls", 1);
        assertEquals("Garden benches", sent.get("title").getAsString());
        assertEquals(2, sent.getAsJsonArray("options").size());
        assertEquals(2, sent.get("contributors").getAsInt());
    }

    @Test
    public void anAdminSavesPollsWhoseResultsShowOnCloseAndNever() {
        server.admin()
                .on("GET rest/societies/1/polls", "[]")
                .on("GET rest/societies/1/polls/my", "[]")
                .on("PUT rest/societies/1/polls", "{\"id\":8,\"societyId\":1,\"title\":\"Garden benches\"}");
        app.signInToDashboard();
        android.app.Activity polls = app.openDrawer(R.id.nav_polls);

        // The first poll keeps the default "On close", sent as showResult 1. The second confirms
        // the default again and then picks "Never", sent as 2.
        JsonObject onClose = savePoll("Garden benches", "On close", null, 1);
        // The test returns to the polls list so that the second fabAdd taps that screen's button.
        app.current = polls;
        JsonObject never = savePoll("Lift repair", "On close", "Never", 2);

        assertEquals(1, onClose.get("showResult").getAsInt());
        assertEquals(2, never.get("showResult").getAsInt());
    }

    /** Makes a poll of two choices through the wizard, checking its results' pick shown and picking another when given. */
    private JsonObject savePoll(String title, String shown, String picked, int count) {
        app.tap(R.id.fabAdd);
        SocietyPollWizardActivity wizard = (SocietyPollWizardActivity) app.follow();
        app.type(R.id.name, title);
        app.tap(R.id.txtNext);
        ViewGroup choices = wizard.findViewById(R.id.items);
        app.waitFor(() -> choices.getChildCount() == 3);
        ((TextView) choices.getChildAt(0).findViewById(android.R.id.text1)).setText("Yes");
        ((TextView) choices.getChildAt(1).findViewById(android.R.id.text1)).setText("No");
        app.tap(R.id.txtNext);
        app.tap(R.id.txtNext);
        // The check runs only if ResultSettingsFragment is among the fragments; if it is absent,
        // nothing is asserted and no pick is made.
        for (Fragment page : wizard.getSupportFragmentManager().getFragments())
            if (page instanceof SocietyPollWizardActivity.ResultSettingsFragment) {
                Spinner showResult = page.getView().findViewById(android.R.id.list);
                assertEquals(shown, String.valueOf(showResult.getSelectedItem()));
                if (picked != null)
                    AppDriver.pick(showResult, picked);
            }
        app.tap(R.id.txtNext);
        app.tap(R.id.txtNext);
        // count selects which PUT of this test to read, 1 for the first poll and 2 for the second.
        JsonObject sent = app.sentJson(server, "PUT", "rest/societies/1/polls", count);
        // The wizard must be finishing before returning, so the caller's next tap lands on the
        // list and not on the wizard.
        app.waitFor(wizard::isFinishing);
        return sent;
    }

    @Test
    public void aResidentVotesOnAPollWithoutItsEditControls() {
        // The creator, 2, is not the signed-in user, whose id in the login answer is 1.
        String poll = "{\"id\":8,\"societyId\":1,\"title\":\"Garden benches\",\"createdBy\":2,\"createdOn\":1700000000000,\"multiSelect\":0,"
                + "\"options\":[{\"id\":81,\"pollId\":8,\"optionText\":\"Wooden\"},{\"id\":82,\"pollId\":8,\"optionText\":\"Stone\"}]}";
        server.dashboard("Resident", "\"viewPolls\":2")
                .on("GET rest/societies/1/polls", "[" + poll + "]")
                .on("GET rest/societies/1/polls/my", "[]")
                .on("GET rest/societies/1/polls/8", poll)
                .on("POST rest/societies/1/polls/response", "{\"id\":5,\"pollId\":8,\"userId\":1,\"optionIds\":[82]}");
        server.features("\"polls\":true");
        app.signInToDashboard();
        ViewSocietyPollsActivity polls = (ViewSocietyPollsActivity) app.openDrawer(R.id.nav_polls);
        ListView list = polls.findViewById(android.R.id.list);
        app.tapRow(list, 0);
        ViewSocietyPollActivity view = (ViewSocietyPollActivity) app.follow();
        ViewGroup options = view.findViewById(android.R.id.list);
        app.waitFor(() -> options.getChildCount() == 2);
        // A fresh RoboMenu lets the test inflate the options menu itself and read each item's
        // visibility.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        for (int item : new int[]{R.id.action_edit, R.id.action_stop})
            assertFalse("a resident sees no poll edit control", menu.findItem(item).isVisible());
        // The second option is id 82. button1 is the dialog's positive button, which sends the
        // vote.
        options.getChildAt(1).performClick();
        app.tap(android.R.id.button1);

        JsonObject sent = app.sentJson(server, "POST", "rest/societies/1/polls/response", 1);
        assertEquals(82, sent.getAsJsonArray("optionIds").get(0).getAsLong());
    }

    @Test
    public void aResidentReadsAPublishedNoticeWithoutItsEditControls() {
        // The notice arrives already read and published, so the resident view is expected.
        String notice = "{\"id\":7,\"societyId\":1,\"subject\":\"Water cut\",\"message\":\"No water on Sunday\",\"published\":true,\"read\":true,\"readOn\":1700000100000,"
                + "\"lang\":\"en\",\"addedBy\":2,\"addedDate\":1700000000000,\"modifiedDate\":1700000000000}";
        server.dashboard("Resident", "\"viewNotices\":2")
                .on("GET rest/societies/1/notices", "[" + notice + "]")
                .on("GET rest/societies/1/notices/7", notice)
                .on("GET rest/societies/1/notices/7/attachments", "[]");
        app.signInToDashboard();
        app.tap(R.id.notice);
        SocietyNoticesActivity notices = (SocietyNoticesActivity) app.follow();
        ListView list = notices.findViewById(R.id.noticesList);
        app.tapRow(list, 0);
        SocietyNoticeActivity view = (SocietyNoticeActivity) app.follow();
        // The resident view appears only after the notice loads, so the assertions wait for it.
        app.waitFor(() -> view.findViewById(R.id.resident_view).isShown());

        assertEquals("Water cut", ((TextView) view.findViewById(R.id.resident_subject)).getText().toString());
        // The editable subject field must stay hidden while the read-only subject shows.
        assertFalse(view.findViewById(R.id.notice_subject).isShown());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        for (int item : new int[]{R.id.action_save, R.id.action_edit, R.id.action_save_draft})
            assertFalse(menu.findItem(item).isVisible());
    }

    @Test
    public void aResidentReadsAMeetingWithoutItsEditControls() {
        // The minutes are empty, and the minutes field is expected to stay hidden for a resident.
        String meeting = "{\"id\":3,\"societyId\":1,\"subject\":\"AGM\",\"agenda\":\"Accounts of the year\",\"minutes\":\"\",\"meetingOn\":1700604800000,"
                + "\"meetingEnd\":1700612000000,\"createdBy\":2,\"createdOn\":1700000000000,\"managerInvited\":true,\"memberInvited\":true,\"lang\":\"en\","
                + "\"momLang\":\"en\",\"attachments\":[]}";
        server.dashboard("Resident", "\"viewMeetings\":2")
                .on("GET rest/societies/1/meetings", "[" + meeting + "]")
                .on("GET rest/societies/1/meetings/3", meeting);
        server.features("\"meetings\":true");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_meetings);
        app.tapRow(android.R.id.list, "AGM");
        SocietyMeetingActivity view = (SocietyMeetingActivity) app.follow();
        app.waitFor(() -> view.findViewById(R.id.resident_view).isShown());

        assertEquals("AGM", ((TextView) view.findViewById(R.id.resident_subject)).getText().toString());
        assertFalse(view.findViewById(R.id.meeting_subject).isShown());
        assertFalse(view.findViewById(R.id.minutes).isShown());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        for (int item : new int[]{R.id.action_save, R.id.action_edit})
            assertFalse(menu.findItem(item).isVisible());
    }

    @Test
    public void anAdminOpensAFileAttachedToANewNotice() throws Exception {
        server.admin().on("GET rest/societies/1/notices", "[]");
        // The storage permissions are granted up front, because the test expects the picker to be
        // the next activity started after the menu tap.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SocietyNoticeActivity compose = composeNotice();
        app.menu(R.id.action_add_attachment);
        // The picker request is recorded, and its intent is needed to deliver a result back to the
        // same request.
        android.content.Intent picker = org.robolectric.Shadows.shadowOf(compose).getNextStartedActivityForResult().intent;
        java.io.File file = new java.io.File(compose.getCacheDir(), "rules.pdf");
        // Only the file's existence and name matter; its contents are never checked.
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 rules".getBytes());
        // A FileProvider content URI under the app's authority stands in for what a picker
        // returns.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(compose, AppConfig.fileProviderAuthority, file);
        // receiveResult delivers RESULT_OK with the URI, as if the user had chosen the file.
        org.robolectric.Shadows.shadowOf(compose).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
        // The attachment row is found by its displayed name, which comes from the file.
        app.tapText(null, "rules.pdf");

        // The app starts a chooser titled with open_file that wraps an ACTION_VIEW intent for the
        // same URI.
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(compose).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(compose.getString(R.string.open_file), chooser.getStringExtra(android.content.Intent.EXTRA_TITLE));
        android.content.Intent open = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
    }
}
