/*
 * Tests a society's import and its API keys as a manager, reached through the society screen's
 * menu. The server rule overrides dispatch so that multipart uploads to the import path are
 * recorded in uploads and answered with parsed data. Every other request, including the JSON
 * import of that data, falls through to the rule's canned answers. dropFirstUpload makes the first
 * upload end with a dropped connection so that a retry can be checked.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.branenex.model.SocietyImportData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiSession;
import app.callback.SocietyImportUploadTask;
import app.callback.TaskCallback;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** The society screen that a manager opens from the drawer's header, and its import and API keys. */
@RunWith(RobolectricTestRunner.class)
public class SocietySettingsTest {
    /**
     * A one-row CSV; tests look for it verbatim in upload bodies to show the bytes were sent.
     */
    private static final String FLATS = "Block,Flat,Owner\nA,A-101,Asha Rao\n";
    /**
     * Filled on the mock server's thread and read on the test thread, hence a copy-on-write list.
     */
    private final List<RecordedRequest> uploads = new CopyOnWriteArrayList<>();
    private boolean dropFirstUpload;

    /** Answers an import file's upload with the data read from it, and the imported data with its state. */
    @Rule
    public final JobServer server = new JobServer() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Only multipart bodies count as uploads; the JSON POST of the imported data goes to
            // the same path and must reach super.dispatch.
            if (request.getPath().startsWith("/rest/societies/1/import") && request.getHeader("Content-Type").startsWith("multipart/")) {
                uploads.add(request);
                // Checked after adding, so with the flag set the first upload gets a disconnect
                // and any later one gets the parsed answer.
                if (dropFirstUpload && uploads.size() == 1)
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                return new MockResponse().setHeader("Content-Type", "application/json")
                        .setBody("{\"buildings\":[{\"id\":0,\"name\":\"A\"}],\"apartments\":[],\"users\":[],\"apartmentMembers\":[],\"societyMembers\":[],\"parkings\":[],\"errors\":[]}");
            }
            return super.dispatch(request);
        }
    };
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // The society's GET is registered here because SocietyTest.openSociety relies on it and
        // SocietyTest's own setUp does not run for this class.
        server.dashboard("Admin", "\"canRead\":true,\"editSociety\":2")
                .on("GET rest/societies/1", "{\"id\":1,\"uniqueName\":\"greenpark\",\"name\":\"Green Park Residency\",\"city\":\"Pune\"}");
    }

    /** From the dashboard, the society picture in the drawer's header opens the society, then its menu item. */
    private Activity openFromSocietyMenu(int itemId) {
        SocietyTest.openSociety(app);
        app.menu(itemId);
        return app.follow();
    }

    @Test
    public void aPickedFileIsImportedIntoTheSociety() throws IOException {
        server.on("POST rest/societies/1/import", "{\"stateCode\":110001}");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flats.csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(FLATS.getBytes());
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImportSocietyActivity importer = (ImportSocietyActivity) openFromSocietyMenu(R.id.action_import);

        app.tap(R.id.browseFile);
        // The chooser never runs; its intent is answered with a content URI for the cached file,
        // as a document picker would answer it.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(importer).getNextStartedActivityForResult();
        Uri picked = FileProvider.getUriForFile(importer, "com.gatewell.app.fileprovider", file);
        Shadows.shadowOf(importer).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        app.waitFor(() -> "flats.csv".contentEquals(((TextView) importer.findViewById(R.id.fileName)).getText()));
        // The first Next uploads the file and shows the parsed data in dataList; the second sends
        // that data as JSON and finishes the importer.
        app.tap(R.id.nextButton);
        app.waitFor(() -> importer.findViewById(R.id.dataList) != null);
        app.tap(R.id.nextButton);
        app.waitFor(importer::isFinishing);

        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).getBody().readUtf8().contains(FLATS));
        String imported = server.sent("POST", "rest/societies/1/import").get(0).getBody().readUtf8();
        // Building A comes from the parsed data the upload was answered with, which shows the two
        // steps are chained.
        assertTrue(imported, imported.contains("\"name\":\"A\""));
        assertTrue(importer.isFinishing());
    }

    @Test
    public void anUploadRetriedOnAFreshConnectionSendsItsBytesAgain() {
        dropFirstUpload = true;
        app.signInToDashboard();
        // OkHttp retries a dropped request only on a kept-alive connection: the dashboard's calls end first and leave theirs idle.
        okhttp3.Dispatcher calls = ApiSession.getInstance().getHttpClient().dispatcher();
        app.waitFor(() -> calls.runningCallsCount() == 0);
        AtomicReference<SocietyImportData> read = new AtomicReference<>();

        // The upload task runs on its own, outside any screen, and reads its bytes from the
        // stream; the second upload must still contain all of them.
        new SocietyImportUploadTask(0, 1, "flats.csv", "text/csv", new ByteArrayInputStream(FLATS.getBytes()), 91, null, new TaskCallback<SocietyImportData>() {
            @Override
            protected void onSuccess(SocietyImportData result) {
                read.set(result);
            }
        }).execute();
        app.waitFor(() -> read.get() != null);

        // Two uploads: the dropped one and the retry, and only the retry is answered with building
        // A.
        assertEquals(2, uploads.size());
        assertTrue(uploads.get(1).getBody().readUtf8().contains(FLATS));
        assertEquals("A", read.get().buildings.get(0).name);
    }

    @Test
    public void aManagerAddsAnApiKeyWithItsPermissions() {
        server.on("GET rest/societies/1/apiKeys", "[]")
                .on("POST rest/societies/1/apiKeys", "{\"id\":4,\"societyId\":1,\"apiKey\":\"k3y4\",\"purpose\":\"Gate display\",\"viewNotices\":true}");
        assertTrue(openFromSocietyMenu(R.id.action_keys) instanceof ApiKeysActivity);

        app.tap(R.id.fabAdd);
        ApiKeyActivity key = (ApiKeyActivity) app.follow();
        app.type(android.R.id.text2, "Gate display");
        ((CheckBox) key.findViewById(R.id.viewNotices)).setChecked(true);
        app.menu(R.id.action_save);
        // The list loads once on opening and again after the save, so a second GET marks the save
        // as done.
        app.waitFor(() -> server.sent("GET", "rest/societies/1/apiKeys").size() == 2);

        String sent = server.sent("POST", "rest/societies/1/apiKeys").get(0).getBody().readUtf8();
        // Unchecked permissions are sent as false, so viewAccounts appears even though the test
        // never touched it.
        assertTrue(sent, sent.contains("\"purpose\":\"Gate display\"") && sent.contains("\"viewNotices\":true") && sent.contains("\"viewAccounts\":false"));
        // The label joins societyId 1 and the answered key k3y4 as "S1-k3y4".
        assertEquals("Api Key: S1-k3y4", ((TextView) key.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(2, server.sent("GET", "rest/societies/1/apiKeys").size());
    }
}
