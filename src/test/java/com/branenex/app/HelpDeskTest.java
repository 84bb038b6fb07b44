/*
 * Covers the help desk as a resident, who raises a ticket and comments on it, and as an admin, who
 * filters, assigns a ticket to staff and calls them. setUp signs in as a Resident with the
 * viewHelpDesk entry and answers the member's apartments with flat 11. TICKET is ticket 41 on that
 * flat, state 0, with no attachments. It is served by id and in lists, and edited by string
 * replacement to make the assigned copy.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The help desk: a resident's tickets and their comments. */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskTest {
    private static final String TICKET = "{\"id\":41,\"ticketNo\":\"T-41\",\"societyId\":1,\"flatId\":11,\"flatShortName\":\"A-101\",\"memberId\":1,\"memberName\":\"Asha Rao\","
            + "\"createdBy\":1,\"createdDate\":1765600000000,\"modifiedDate\":1765600000000,\"subject\":\"Lift not working\",\"details\":\"Lift B stops at floor 3\",\"state\":0,\"attachments\":[]}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // The second argument is passed as a raw JSON fragment of the dashboard answer.
        server.dashboard("Resident", "\"viewHelpDesk\":2");
        server.on("rest/societies/1/members/1/apartments", "[{\"id\":11,\"societyId\":1,\"flatNo\":\"101\",\"shortName\":\"A-101\"}]");
    }

    @Test
    public void residentRaisesATicketAndCommentsOnIt() {
        // My tickets start empty; the route is switched to include TICKET just before saving.
        server.on("GET rest/societies/1/helpdesk/tickets/my", "[]");
        server.on("POST rest/societies/1/helpdesk/tickets", TICKET);
        server.on("GET rest/helpdesk/tickets/41", TICKET);
        server.on("GET rest/helpdesk/tickets/41/attachments", "[]");
        server.on("GET rest/helpdesk/tickets/41/messages", "[]");
        server.on("POST rest/helpdesk/tickets/41/messages", "{\"id\":7,\"title\":\"Comment\",\"message\":\"Still stuck today\",\"addedBy\":1,"
                + "\"addedByName\":\"Asha Rao\",\"addedDate\":1765610000000}");
        app.signInToDashboard();

        HelpDeskActivity desk = (HelpDeskActivity) app.openDrawer(R.id.nav_helpdesk);
        app.tap(R.id.fabAdd);
        HelpDeskTicketActivity raise = (HelpDeskTicketActivity) app.follow();
        // Also waits, by reflection, for the desk's tickets field to be set, so the desk's first
        // load has finished before the tickets route is changed.
        app.waitFor(() -> ((TextView) raise.findViewById(R.id.member)).getText().toString().startsWith("A-101") && org.robolectric.util.ReflectionHelpers.getField(desk, "tickets") != null);
        app.type(R.id.subject, "Lift not working");
        app.type(R.id.details, "Lift B stops at floor 3");
        server.on("GET rest/societies/1/helpdesk/tickets/my", "[" + TICKET + "]");
        // Saving from the menu sends the POST, which must carry the subject, flat 11 and member 1.
        app.menu(R.id.action_save);
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/helpdesk/tickets").isEmpty());
        String raised = server.sent("POST", "rest/societies/1/helpdesk/tickets").get(0).getBody().readUtf8();
        assertTrue(raised, raised.contains("\"subject\":\"Lift not working\"") && raised.contains("\"flatId\":11") && raised.contains("\"memberId\":1"));
        app.waitFor(raise::isFinishing);

        // The raise screen has finished, so the driver is moved back to the desk to tap the new
        // row.
        app.current = desk;
        app.tapRow((ListView) desk.findViewById(R.id.tickets), 0);
        HelpDeskTicketActivity ticket = (HelpDeskTicketActivity) app.follow();
        // The ticket's messages must be loaded before commenting.
        app.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(ticket, "messages") != null);
        app.tap(R.id.comment);
        // Comment opens an AlertDialog whose text1 field holds the comment; its positive button
        // posts it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.text1)).setText("Still stuck today");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinearLayout comments = ticket.findViewById(R.id.commentsList);
        // Waits until the posted comment appears as a row below the ticket.
        app.waitFor(() -> comments.getChildCount() > 0);

        String comment = server.sent("POST", "rest/helpdesk/tickets/41/messages").get(0).getBody().readUtf8();
        assertTrue(comment, comment.contains("\"message\":\"Still stuck today\""));
        assertEquals("Still stuck today", ((TextView) comments.getChildAt(0).findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void filterRowsStartAtAnyAndAClearButtonShowsOnlyOnAPick() {
        // Admin view: no tickets and one handler of type 0.
        server.admin().on("GET rest/societies/1/helpdesk/tickets", "[]")
                .on("GET rest/societies/1/helpdesk/handlers", "[{\"handlerId\":21,\"handlerType\":0,\"name\":\"Ramesh\"}]");
        app.signInToDashboard().findViewById(R.id.actionView).findViewById(R.id.ticketsBox).performClick();
        HelpDeskActivity desk = app.followTo(HelpDeskActivity.class);
        // All four filter rows start at Any, and both clear icons are hidden.
        for (int row : new int[] {R.id.date, R.id.flat, R.id.typeText, R.id.exitText})
            assertEquals("Any", ((TextView) desk.findViewById(row)).getText().toString());
        assertEquals(View.GONE, desk.findViewById(R.id.image1).getVisibility());
        assertEquals(View.GONE, desk.findViewById(R.id.image2).getVisibility());

        // The exitText row is filled from the handler picker dialog. Once a handler is picked the
        // row shows the name and image2, the clear button, becomes visible.
        app.tap(R.id.exitText);
        app.tapRow(((DialogFragment) desk.getSupportFragmentManager().findFragmentByTag("societyHandlerPicker")).getDialog().getWindow().getDecorView(), R.id.memberList, "Ramesh");
        assertEquals("Ramesh", ((TextView) desk.findViewById(R.id.exitText)).getText().toString());
        assertEquals(View.VISIBLE, desk.findViewById(R.id.image2).getVisibility());
    }

    @Test
    public void adminAssignsATicketToAStaffMemberAndCallsHim() {
        // Here the handler is of type 2, and staff 21 has a mobile number and dial code 91.
        server.admin().on("GET rest/societies/1/helpdesk/tickets", "[" + TICKET + "]")
                .on("GET rest/helpdesk/tickets/41", TICKET)
                .on("GET rest/helpdesk/tickets/41/attachments", "[]")
                .on("GET rest/helpdesk/tickets/41/messages", "[]")
                .on("GET rest/societies/1/helpdesk/handlers", "[{\"handlerId\":21,\"handlerType\":2,\"name\":\"Ramesh\"}]")
                .on("GET rest/societies/1/staff/21", "{\"id\":21,\"societyId\":1,\"name\":\"Ramesh\",\"mobile\":\"9811111111\",\"dialCode\":91}");
        app.signInToDashboard().findViewById(R.id.actionView).findViewById(R.id.ticketsBox).performClick();
        HelpDeskActivity desk = app.followTo(HelpDeskActivity.class);
        app.tapRow((ListView) desk.findViewById(R.id.tickets), 0);
        HelpDeskTicketActivity ticket = (HelpDeskTicketActivity) app.follow();
        app.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(ticket, "messages") != null && org.robolectric.util.ReflectionHelpers.getField(ticket, "ticket") != null);
        // The assigned copy adds assignedTo, handlerType and the name right after the state field.
        // PUT and the re-read GET both answer with it, so the reloaded ticket shows the assignee.
        String assigned = TICKET.replace("\"state\":0", "\"state\":0,\"assignedTo\":21,\"handlerType\":2,\"assignedToName\":\"Ramesh\"");
        server.on("PUT rest/helpdesk/tickets/41", assigned).on("GET rest/helpdesk/tickets/41", assigned);
        app.tap(R.id.assignedTo);
        // Picking the handler saves at once: the PUT must carry assignedTo 21 and handlerType 2.
        app.tapRow(((DialogFragment) ticket.getSupportFragmentManager().findFragmentByTag("societyHandlerPicker")).getDialog().getWindow().getDecorView(), R.id.memberList, "Ramesh");
        app.waitFor(() -> !server.sent("PUT", "rest/helpdesk/tickets/41").isEmpty());
        String saved = server.sent("PUT", "rest/helpdesk/tickets/41").get(0).getBody().readUtf8();
        assertTrue(saved, saved.contains("\"assignedTo\":21") && saved.contains("\"handlerType\":2"));
        // Ramesh has no photo: the staff icon stands in for it.
        android.graphics.drawable.Drawable assignee = ((android.widget.ImageView) ticket.findViewById(R.id.image1)).getDrawable();
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertTrue("the assignee shows an icon", assignee != null && org.robolectric.Shadows.shadowOf(assignee).getCreatedFromResId() == R.drawable.helpdesk_staff);

        // image2 starts a dial intent. Its number is the dial code prefixed with + and a space, as
        // PhoneNumbers.formatWithDialCode does in InputRulesTest.
        app.tap(R.id.image2);
        app.waitFor(() -> org.robolectric.Shadows.shadowOf(ticket).peekNextStartedActivity() != null);
        assertEquals("tel:+91 9811111111", org.robolectric.Shadows.shadowOf(ticket).peekNextStartedActivity().getDataString());
    }
}
