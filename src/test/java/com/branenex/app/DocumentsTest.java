/*
 * Drives the app's document screens against canned server answers, covering the society's document
 * list, its search, and a flat's document upload and approval. Each test adds its routes to the
 * rule's server, signs in through the driver, moves through the screens by taps and drawer items,
 * and waits on a condition. It then asserts on what the screen shows or on the requests the server
 * recorded. setUp answers the society's flat list, flat 11 by id and the short-token route, so
 * every test begins with that one flat on file as the admin.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The society's document repository and a flat's documents with their verification. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * One flat document, id 31 of flat 11 in society 1, still Pending verification. The upload
     * test expects it back as the POST's reply, and the approval test both embeds it in the
     * verification request and serves it by id.
     */
    static final String LEASE = "{\"id\":31,\"apartmentId\":11,\"societyId\":1,\"type\":\"RentAgreement\",\"fileName\":\"lease.pdf\",\"fileId\":77,"
            + "\"addedDate\":1700000000000,\"addedBy\":7,\"description\":\"Lease 2024\",\"societyVerificationStatus\":\"Pending\"}";
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own server and
     * its own record of sent requests.
     */
    @Rule
    public final JobServer server = new JobServer();
    /**
     * Driver whose current field is the activity that taps and finds act on; later steps move it
     * on with follow or followTo.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Chained after admin(), so these routes sit on top of the admin's dashboard answers; flat
        // 11 is reached by the list route in some tests and by id in others, so both are served.
        server.admin().on("GET rest/societies/1/apartments", "[" + BuildingsFlatsTest.FLAT + "]")
                .on("GET rest/apartments/11", BuildingsFlatsTest.FLAT)
                .on("GET rest/login/auth/token/short", "{\"tokens\":{\"token\":\"sh0rt\"}}");
    }

    @Test
    public void adminOpensASocietyDocument() {
        // The screen asks for both society 1's and society 0's lists, so society 0 is answered
        // empty. The OPTIONS reply carries the file name that the download dialog later shows.
        server.on("GET rest/societies/1/documents", "[{\"id\":5,\"societyId\":1,\"addedOn\":1700000000000,\"fileName\":\"bylaws.pdf\",\"fileId\":50,\"fileSize\":20480,"
                        + "\"description\":\"Society bylaws\",\"memberRead\":true,\"managerRead\":true,\"addedBy\":1}]")
                .on("GET rest/societies/0/documents", "[]")
                .on("OPTIONS rest/societies/1/documents/5/attachment", "{\"stateCode\":0,\"tokens\":{\"filename\":\"bylaws.pdf\"}}");
        // Granted up front so the download path is not held at a runtime permission request.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.signInToDashboard();
        app.openDrawer(R.id.nav_documents);
        app.tapRow(android.R.id.list, "Society bylaws");
        // The download state lives in a platform (android.app) fragment tagged fileDownload. Its
        // downloadId argument is the id DownloadManager gave the enqueued request, and the shadow
        // looks that request up so its URI can be checked against the attachment route of document
        // 5.
        app.waitFor(() -> app.current.getFragmentManager().findFragmentByTag("fileDownload") != null);
        android.app.Fragment shown = app.current.getFragmentManager().findFragmentByTag("fileDownload");
        DownloadManager downloads = (DownloadManager) app.current.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = Shadows.shadowOf(downloads).getRequest(shown.getArguments().getLong("downloadId"));
        assertTrue(Shadows.shadowOf(request).getUri().toString().endsWith("/rest/societies/1/documents/5/attachment"));
        // The dialog must hold exactly one text, the download line, and no other label beside it.
        assertEquals("the download's state alone", java.util.Arrays.asList("Downloading: bylaws.pdf"), app.visibleTexts(app.dialogView()));
    }

    @Test
    public void aSearchWithACapitalLetterFindsTheDocument() {
        // Template filled with id, file name and description; documents 5 and 6 differ only in
        // these three fields.
        String doc = "{\"id\":%d,\"societyId\":1,\"addedOn\":1700000000000,\"fileName\":\"%s\",\"fileId\":50,\"fileSize\":20480,\"description\":\"%s\",\"addedBy\":1}";
        server.on("GET rest/societies/1/documents", "[" + String.format(doc, 5, "bylaws.pdf", "Society bylaws") + "," + String.format(doc, 6, "agm.pdf", "Minutes of the AGM") + "]")
                .on("GET rest/societies/0/documents", "[]");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_documents);
        android.widget.GridView list = app.current.findViewById(android.R.id.list);
        // Waits until both rows are in the adapter, so the query filters the full list rather than
        // one still loading.
        app.waitFor(() -> list.getAdapter().getCount() == 2);

        ((android.widget.SearchView) ((android.view.View) list.getParent()).findViewById(android.R.id.text1)).setQuery("Bylaws", false);

        // The grid is laid out again after the query so its child views match the filtered
        // adapter. "Bylaws" with a capital B must still match "Society bylaws", and "Minutes of
        // the AGM" must drop out.
        AppDriver.layOut(list);
        java.util.List<String> shown = app.visibleTexts(list);
        assertTrue(shown.toString(), shown.contains("Society bylaws") && !shown.contains("Minutes of the AGM"));
    }

    @Test
    public void adminUploadsAFlatDocument() throws Exception {
        // Flat 11 starts with zero documents, so its document tab shows the "No documents" text
        // the test waits on; the POST answers with LEASE.
        server.on("GET rest/societies/1/apartments/directory", "[{\"apartment\":" + BuildingsFlatsTest.FLAT + ",\"members\":[],\"ownerId\":7,\"ownerName\":\"Ravi Kumar\"}]")
                .on("GET rest/apartments/11/summary", "{\"apartment\":" + BuildingsFlatsTest.FLAT + ",\"ownerCount\":1,\"tenantCount\":0,\"managerCount\":0,"
                        + "\"staffCount\":0,\"visitorCount\":0,\"vehicles\":1,\"documents\":0,\"parking\":\"P-7\",\"isResident\":false,\"dues\":0}")
                .on("GET rest/apartments/11/attributes", "[]")
                .on("GET rest/apartments/11/documents", "[]")
                .on("POST rest/apartments/11/documents", LEASE);
        app.signInToDashboard();
        app.tap(R.id.flatBox);
        app.followTo(SocietyApartmentsActivity.class);
        app.tapRow(R.id.apartments, "A-101");
        app.followTo(ViewFlatActivity.class);
        app.waitFor(() -> app.visibleTexts().contains("No documents"));
        app.tap(R.id.document);
        // The add button sits inside the fragment hosted in fragmentHost. performClick returns
        // true only when a click listener is set, so the assertion also proves the button is
        // wired.
        assertTrue(app.current.findViewById(R.id.fragmentHost).findViewById(R.id.fabAdd).performClick());
        ApartmentDocumentActivity upload = app.followTo(ApartmentDocumentActivity.class);
        app.tap(R.id.documentFile);
        // Tapping documentFile started a picker activity. The test writes a small file into the
        // upload screen's cache and hands its file URI back as that picker's OK result.
        File lease = new File(upload.getCacheDir(), "lease.pdf");
        Files.write(lease.toPath(), "%PDF-1.4 lease".getBytes());
        Shadows.shadowOf(upload).receiveResult(Shadows.shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(lease)));
        app.type(R.id.documentDescription, "Lease 2024");
        app.tap(R.id.documentUpload);
        app.waitFor(upload::isFinishing);

        // The one POST body must contain both the file's bytes and the typed description.
        String sent = server.sent("POST", "rest/apartments/11/documents").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("%PDF-1.4 lease") && sent.contains("Lease 2024"));
        assertTrue(upload.isFinishing());
    }

    @Test
    public void adminApprovesAFlatDocument() {
        // The requests answer holds one documentVerification entry, request 61 for document 31 of
        // flat 11, with LEASE embedded. The POST on request 61 is the approval, answered with an
        // empty body.
        server.on("GET rest/societies/1/requests", "{\"include\":[3],\"documentVerification\":[{\"id\":61,\"societyId\":1,\"apartmentId\":11,\"documentId\":31,"
                        + "\"requestedDate\":1700000000000,\"documentType\":\"RentAgreement\",\"flatNo\":\"A-101\",\"requestedBy\":7,\"requestedByName\":\"Ravi Kumar\",\"document\":" + LEASE + "}]}")
                .on("GET rest/apartments/11/documents/31", LEASE)
                .on("POST rest/societies/1/apartments/documents/requests/61", "");
        app.signInToDashboard();
        app.tap(R.id.actions);
        app.tapRow(android.R.id.list, "A-101");
        ApartmentDocumentActivity review = app.followTo(ApartmentDocumentActivity.class);
        app.waitFor(() -> app.visibleTexts().contains("lease.pdf"));
        // Approve first asks for confirmation; only the dialog's positive button sends the POST,
        // after which the review screen finishes.
        app.tap(R.id.documentApprove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor(review::isFinishing);

        // Exactly one approval request: a second POST would count 2 and fail.
        assertEquals(1, server.sent("POST", "rest/societies/1/apartments/documents/requests/61").size());
        assertTrue(review.isFinishing());
    }
}
