/*
 * Shows a society's documents and a global document set in two swipeable tabs, each a
 * DocumentListFragment that browses a folder tree in a grid, filters it by a search query and
 * downloads or edits entries. The activity and its fragments talk both ways. Fragments report
 * folder changes through the SocietyDocumentView callbacks, while menu actions, back presses and
 * picked files reach the fragments as local "action" broadcasts. The "code" extra says what to do
 * and the "tag" extra ("society" or "global") says which tab should act. The activity keeps the
 * current tab and a selected folder id per tab, and refreshMenu derives item visibility from these
 * and the manage permission.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.SocietyDocument;

import app.api.FilePicker;
import app.api.BillDataProvider;
import app.api.PermissionCache;
import app.api.ApiCallback;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Document repository with two tabs: society documents and global (default)
 * documents.
 */
public class DocumentRepositoryActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, SocietyDocumentView {

    /**
     * Read from the launching intent. It is used for the society tab and in download links for
     * that tab.
     */
    private long societyId;
    private ErrorHandler toaster;

    /**
     * True while page 0, the society tab, is shown. It picks the tag for outgoing broadcasts and
     * which folder id onBackPressed checks.
     */
    private boolean societyTabSelected = true;
    /**
     * Folder ids reported by each fragment through updateDocumentName. A value of 0 means that tab
     * is at its root.
     */
    private long selectedSocietyFolderId;
    private long selectedGlobalFolderId;
    /**
     * Read once in onCreate; it decides whether the add items are shown outside the restricted
     * global-tab case.
     */
    private boolean canManage;
    /**
     * Null until onCreateOptionsMenu runs; refreshMenu returns early while it is null.
     */
    private Menu menu;

    /**
     * Always holds two pages. Page 0 is the society list built with the society id, and every
     * other position gets the global list with id 0.
     */
    static class DocumentPagerAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final long societyId;

        public DocumentPagerAdapter(final Context context, final FragmentManager fm,
                final long societyId) {
            super(fm, 1);
            this.context = context;
            this.societyId = societyId;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return DocumentListFragment.newInstance("society", societyId);
                default:
                    return DocumentListFragment.newInstance("global", 0);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
	            case 0:
	                return context.getResources().getString(R.string.tab_society_repo);
	            case 1:
	                return context.getResources().getString(R.string.tab_global_repo);
            }
            // Reached only for positions other than 0 and 1, which getCount() never reports.
            return null;
        }
    }

    /**
     * Browses one tab's folder tree. folderStack holds the open folders from the root outward,
     * currentFolderId is the id of its last entry or 0 at the root, and allDocuments holds the
     * unfiltered contents of that folder.
     */
    public static class DocumentListFragment extends BaseFragment {
        /**
         * Either "society" or "global". It is compared with the broadcast tag so that only the
         * matching tab reacts to codes 77 to 81.
         */
        private String tag;
        private long societyId;
        private SocietyDocumentAdapter adapter;
        private List<SocietyDocument> allDocuments = new ArrayList<SocietyDocument>();
        private List<SocietyDocument> folderStack;
        /**
         * Passed to the list calls and used as parentId for new folders and uploads.
         */
        private long currentFolderId;

        private View emptyView;
        private GridView gridView;
        private SocietyDocumentView host;
        private EditText pathField;
        /**
         * Starts empty so the first applyFilter shows everything that was loaded.
         */
        private String query = "";

        /**
         * The arguments are read back in onCreate, which runs before onCreateView, so tag and
         * societyId are set before the first load.
         */
        public static DocumentListFragment newInstance(String tag, long societyId) {
            DocumentListFragment f = new DocumentListFragment();

            Bundle args = new Bundle();
            args.putString("tag", tag);
            args.putLong("societyId", societyId);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.fragment_document_repository,
                    container, false);

            // The hosting activity must implement SocietyDocumentView, or this cast fails.
            host = (SocietyDocumentView) getActivity();

            // A newly created view always starts at the root with an empty stack.
            folderStack = new ArrayList<SocietyDocument>();

            currentFolderId = 0;
            adapter = new SocietyDocumentAdapter(getActivity());

            gridView = (GridView) v.findViewById(android.R.id.list);
            emptyView = v.findViewById(android.R.id.empty);
            pathField = (EditText) v.findViewById(android.R.id.text2);
            gridView.setAdapter(adapter);

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    // The detail dialog gets the tapped entry with the current folder as its
                    // parent, or null at the root. Returning true consumes the long press.
                    SocietyDocument doc = (SocietyDocument) adapter.getItem(position);
                    SocietyDocument parentDoc = folderStack.isEmpty() ? null
                            : folderStack.get(folderStack.size() - 1);

                    DocumentDetailFragment
                            .newInstance(societyId, null, doc, parentDoc)
                            .show(getActivity().getSupportFragmentManager(),
                                    "editDocument");
                    return true;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    SocietyDocument doc = (SocietyDocument) adapter.getItem(position);

                    // The up entry built in applyFilter is given no id, so it lands in this
                    // branch.
                    if (doc.id <= 0) {
                        navigateUp(); // UP cell
                    } else if (doc.folder) {
                        // Opening a folder pushes it, updates the path field, loads its contents,
                        // and then reports the new id so the activity can update its menu.
                        folderStack.add(doc);
                        currentFolderId = doc.id;
                        updatePath();
                        loadDocuments(false);

                        // Update toolbar.
                        host.updateDocumentName(currentFolderId, tag);
                    } else { // download
                        host.showDocument(doc);
                    }
                }
            });
            SearchView searchView = (SearchView) v.findViewById(android.R.id.text1);
            searchView.setIconifiedByDefault(false);
            searchView.setSubmitButtonEnabled(false);
            // Each text change re-filters the already loaded list locally, with no new request.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    query = newText;
                    applyFilter();
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
            // The first load uses the cached list call.
            loadDocuments(false);

            return v;
        }

        /**
         * New entries copy memberRead, managerRead, managerWrite and accountantManage from the
         * open folder. For example, inside a folder with memberRead false, a new upload also has
         * memberRead false. At the root, only the two read flags are set to true.
         */
        private SocietyDocument newDocumentTemplate() {
            // Inherit access flags of the current folder.
            SocietyDocument newDoc = new SocietyDocument();
            if (!folderStack.isEmpty()) {
                SocietyDocument folder = folderStack.get(folderStack.size() - 1);
                newDoc.memberRead = folder.memberRead;
                newDoc.managerRead = folder.managerRead;
                newDoc.managerWrite = folder.managerWrite;
                newDoc.accountantManage = folder.accountantManage;
            } else { // root folder
                newDoc.memberRead = true;
                newDoc.managerRead = true;
            }
            return newDoc;
        }

        /**
         * Rebuilds the shown list from allDocuments and the current query. For example, the query
         * "Min" keeps a document named "minutes.pdf" through its lower-cased file name.
         */
        private void applyFilter() {
            final List<SocietyDocument> filtered = new ArrayList<SocietyDocument>();

            if (query.trim().isEmpty()) {
                filtered.addAll(allDocuments);

            } else {
                // Match on description or file name.
                for (SocietyDocument doc : allDocuments) {

                    // The query and the text are both lower-cased, so matching ignores case.
                    // fileName is dereferenced without a null check.
                    if ((doc.description != null
                            && doc.description.toLowerCase().contains(query.toLowerCase()))
                            || doc.fileName.toLowerCase().contains(query.toLowerCase())) {

                        filtered.add(doc);
                    }
                }
            }

            // Restore UP button.
            if (!folderStack.isEmpty()) {
                // A new up entry is created on every call and inserted at index 0, after
                // filtering. It is therefore always first and never hidden by the query.
                SocietyDocument upFolder = new SocietyDocument();
                upFolder.fileName = getString(R.string.folder_up);
                upFolder.description = "";
                filtered.add(0, upFolder);
            }
            adapter.setDocuments(filtered);
        }

        /**
         * Loads all documents in current folder.
         */
        private void loadDocuments(final boolean force) {
            // The grid is disabled while a request is in flight and re-enabled in both the success
            // and error paths.
            gridView.setEnabled(false);

            SocietyApi api = getClientHolder().retrofit
                    .create(SocietyApi.class);
            // force selects the no-cache variant, used when broadcast code 31 asks for a reload.
            retrofit2.Call call = force
                    ? api.listDocumentsNoCache(societyId, currentFolderId)
                    : api.listDocuments(societyId, currentFolderId);

            new ApiCallback<List<SocietyDocument>>(call, getClientHolder(), host.getDocumentApi()) {
                @Override
                public void onSuccess(List<SocietyDocument> result) {
                    // The current query is reapplied to the new folder's contents, so a typed
                    // filter stays in effect across folders.
                    allDocuments = result;
                    applyFilter();
                    gridView.setEmptyView(emptyView);

                    gridView.setEnabled(true);
                }

                @Override
                public void onError(int statusCode, String message) {
                    host.showError(message);
                    gridView.setEnabled(true);
                }
            };
        }

        /**
         * Pops the current folder and falls back to the new top of the stack, or to the root id 0
         * when the stack empties. It expects at least one entry on the stack: the up cell is shown
         * just when the stack is non-empty.
         */
        private void navigateUp() {
            // Forget current folder.
            folderStack.remove(folderStack.size() - 1);
            if (!folderStack.isEmpty()) {
                currentFolderId = folderStack.get(folderStack.size() - 1).id;
            } else {
                currentFolderId = 0;
            }

            // Reports the new folder id before reloading, so the activity's menu and back handling
            // follow the change at once.
            host.updateDocumentName(currentFolderId, tag);
            updatePath();
            loadDocuments(false);
        }

        /**
         * Builds the folder_url_prefix string followed by each folder name and a slash. For
         * example, a stack holding folders "A" and "B" gives the prefix then "A/B/".
         */
        private void updatePath() {
            StringBuilder path = new StringBuilder(getString(R.string.folder_url_prefix));
            for (final SocietyDocument doc : folderStack) {
                path.append(doc.fileName).append("/");
            }
            pathField.setText(path.toString());
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getArguments() != null) {
                tag = getArguments().getString("tag");
                societyId = getArguments().getLong("societyId");
            }
        }

        @Override
        protected void onBroadcastReceived(final Intent intent, final int code) {
            if (code == 31) {
                loadDocuments(true);

                // If the broadcast carries the folder that is currently open, it replaces the top
                // of the stack so the path field shows its new name.
                SocietyDocument doc = (SocietyDocument) intent.getSerializableExtra("document");
                if (doc != null && !folderStack.isEmpty()
                        && currentFolderId == doc.id) {
                    folderStack.set(folderStack.size() - 1, doc);
                    updatePath();
                }
            } else if (code == 77) {
                // Code 77 is sent by onBackPressed when this tab is inside a folder.
                if (intent.getStringExtra("tag").equals(tag)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateUp();
                        }
                    });
                }
            } else if (code == 78) {
                if (intent.getStringExtra("tag").equals(tag)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 78, from the edit action, opens the current folder with its own
                            // parent: the second-to-last stack entry, or null when the folder is
                            // one level deep.
                            final SocietyDocument parentFolder = folderStack
                                    .size() > 1 ? folderStack
                                    .get(folderStack.size() - 2) : null;

                            DocumentDetailFragment
                                    .newInstance(
                                            societyId,
                                            null,
                                            folderStack
                                                    .get(folderStack.size() - 1),
                                            parentFolder)
                                    .show(getActivity().getSupportFragmentManager(),
                                            "editDocument");
                        }
                    });
                }
            } else if (code == 79) {
                if (intent.getStringExtra("tag").equals(tag)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Code 79, from the download action: at the root a null document is
                            // passed, which startDownload turns into the all-documents zip;
                            // otherwise the open folder is passed.
                            if (currentFolderId == 0) { // base folder
                                host.showDocument(null);
                            } else {
                                host.showDocument(folderStack.get(folderStack.size() - 1));
                            }
                        }
                    });
                }
            } else if (code == 80) {
                if (intent.getStringExtra("tag").equals(tag)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Code 80, from the add-folder action: a template with inherited flags
                            // is marked as a folder and placed in the current folder.
                            SocietyDocument newFolder = newDocumentTemplate();
                            newFolder.folder = true;
                            newFolder.parentId = currentFolderId;

                            SocietyDocument parentFolder = folderStack.isEmpty() ? null
                                    : folderStack.get(folderStack.size() - 1);
                            DocumentDetailFragment
                                    .newInstance(
                                            societyId,
                                            null,
                                            newFolder, parentFolder)
                                    .show(getActivity().getSupportFragmentManager(),
                                            "addFolder");
                        }
                    });
                }
            } else if (code == 81) {
                // Code 81 is sent by onDeferredActivityResult with the Uri of the picked file.
                final String receivedTag = intent.getStringExtra("tag");
                final Uri fileUri = intent.getParcelableExtra("fileUri");

                if (receivedTag.equals(tag)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SocietyDocument newDoc = newDocumentTemplate();

                            // Get file name and size.
                            Cursor cursor = getActivity().getContentResolver().query(fileUri,
                                    null, null, null, null);
                            // Without a cursor, no name or size is available, so the error is
                            // shown and no dialog opens.
                            if (cursor == null) {
                                host.showError("Cannot get file details");
                                return;
                            }

                            /*
                             * Get the column indexes of the data in the Cursor,
                             * move to the first row in the Cursor and read the data.
                             */
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            // Only the first row is read for the display name and size.
                            cursor.moveToFirst();

                            newDoc.fileName = cursor.getString(nameIndex);
                            newDoc.fileSize = cursor.getLong(sizeIndex);
                            cursor.close();

                            newDoc.parentId = currentFolderId;
                            SocietyDocument parentFolder = folderStack.isEmpty() ? null
                                    : folderStack.get(folderStack.size() - 1);
                            // The dialog receives the file Uri along with the prepared entry.
                            DocumentDetailFragment
                                    .newInstance(
                                            societyId,
                                            fileUri,
                                            newDoc, parentFolder)
                                    .show(getActivity().getSupportFragmentManager(),
                                            "addDocument");
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPageSelected(int index) {
        // Tracks which tab is shown and re-evaluates menu visibility for it.
        societyTabSelected = index == 0;
        refreshMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_repository);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        societyId = getIntent().getLongExtra("societyId", 0);
        toaster = new ErrorHandler(this);

        DocumentPagerAdapter adapter = new DocumentPagerAdapter(this,
                getSupportFragmentManager(), societyId);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Registered so that onPageSelected keeps societyTabSelected in step with swipes and tab
        // taps.
        viewPager.addOnPageChangeListener(this);

        canManage = SessionHelper.getPermissions(this, societyId).permissions.canManage();

        // On first creation the menu is not inflated yet, so this returns early;
        // onCreateOptionsMenu calls it again.
        refreshMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_document_repository, menu);
        // Kept for refreshMenu and updateDocumentName, which change item visibility later.
        this.menu = menu;

        refreshMenu();
        return true;
    }

    /**
     * Example: on the global tab with no agent logged in and selectedGlobalFolderId 12, only
     * download is visible. On the society tab, download is always shown, add items follow
     * canManage, and edit needs a society folder id above 0.
     */
    private void refreshMenu() {
        if (menu == null) {
            return;
        }

        // On the global tab without an agent login, only download of a selected folder is
        // offered.
        if (!societyTabSelected && !PermissionCache.agentLoggedIn) {
            menu.findItem(R.id.action_add_attachment).setVisible(false);
            menu.findItem(R.id.action_add_folder).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_download).setVisible(selectedGlobalFolderId > 0);

        } else {
            menu.findItem(R.id.action_add_attachment).setVisible(canManage);
            menu.findItem(R.id.action_add_folder).setVisible(canManage);

            menu.findItem(R.id.action_download).setVisible(true);

            // Edit needs a selected folder; on the global tab an agent must also have logged in.
            menu.findItem(R.id.action_edit).setVisible(
                    (societyTabSelected && selectedSocietyFolderId > 0)
                            || (PermissionCache.agentLoggedIn && !societyTabSelected && selectedGlobalFolderId > 0));
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_attachment) {
            // A picked file comes back through onDeferredActivityResult and is forwarded to the
            // active tab as code 81.
            openFilePicker();
            return true;
        } else if (id == R.id.action_add_folder) {
            // The add-folder, edit and download actions are forwarded as codes 80, 78 and 79,
            // tagged with the current tab, so only that tab's fragment responds.
            Intent intent = new Intent("action");
            intent.putExtra("code", 80);
            intent.putExtra("tag", societyTabSelected ? "society" : "global");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            return true;
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent("action");
            intent.putExtra("code", 78);
            intent.putExtra("tag", societyTabSelected ? "society" : "global");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            return true;
        } else if (id == R.id.action_download) {
            Intent intent = new Intent("action");
            intent.putExtra("code", 79);
            intent.putExtra("tag", societyTabSelected ? "society" : "global");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a file picker to choose a document to upload
     */
    private void openFilePicker() {

        // Without read permission, a request is made with code 7, and onRequestPermissionsResult
        // calls this method again once it is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    7);

        } else {
            try {
                FilePicker.startFilePicker(this, false);

            } catch (ActivityNotFoundException e) {
                toaster.showError("No file explorer found");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 7 retries the file picker. Code 8 resumes the download saved by showDocument.
        if (requestCode == 7) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        } else if (requestCode == 8) {
            // External storage is required to download and open document.

            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startDownload(pendingDocument, pendingSocDocList);

            }
        }
    }

    /**
     * Set by showDocument while the write-permission request is pending. The tab is stored too, so
     * a tab switch during the prompt does not change which link is built.
     */
    private SocietyDocument pendingDocument;
    private boolean pendingSocDocList;

    /**
     * Downloads at once if write permission is held; otherwise it requests permission with code 8
     * and stores the document and the current tab.
     */
    @Override
    public void showDocument(final SocietyDocument document) {
        // Check for WRITE_EXTERNAL_STORAGE permission.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    8);

            // Store document for later download.
            pendingDocument = document;
            pendingSocDocList = societyTabSelected;

        } else {
            startDownload(document, societyTabSelected);
        }
    }

    /**
     * Builds the attachment path and hands it to DialogUtils.downloadFile. For example, folder id
     * 12 named "Board Minutes" on the society tab with society id 5 gives
     * "/rest/societies/5/documents/12/attachment" saved as "Board_Minutes.zip". On the global tab
     * the society segment is 0.
     */
    private void startDownload(final SocietyDocument document, boolean socDocList) {

        long socId = 0;
        long documentId;
        String fileName;
        String description;

        // A null document means the whole set, using document id 0 and a fixed zip name.
        if (document == null) {
            // Download all documents as ZIP.
            socId = 0;
            documentId = 0;
            fileName = "all_documents.zip";
            description = "All society documents";

        } else {
            documentId = document.id;
            fileName = document.fileName;
            if (document.folder) {
                // Download zip file from server.
                fileName = fileName.replace(" ", "_") + ".zip";
            }
            description = document.description;
        }
        // The society id is used only for the society tab; global documents keep 0.
        if (socDocList) {
            socId = societyId;
        }

        String downloadLink = "/rest/societies/" + socId
                + "/documents/" + documentId + "/attachment";

        DialogUtils.downloadFile(getActivity(), initState(), toaster,
                downloadLink, fileName, description);
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first picked Uri is used; other request codes and null data are ignored.
        if (requestCode == 9 && data != null) {
            final List<Uri> picked = FilePicker.getUrisFromIntent(data);
            if (!picked.isEmpty()) {

                Uri fileUri = picked.get(0);

                Intent intent = new Intent("action");
                intent.putExtra("code", 81);
                intent.putExtra("tag", societyTabSelected ? "society" : "global");
                intent.putExtra("fileUri", fileUri);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Called by a fragment whenever its open folder changes. It stores the id for that tab and
     * updates the edit and download items using the same conditions as refreshMenu.
     */
    @Override
    public void updateDocumentName(final long documentId, final String tag) {

        if (tag.equals("society")) {
            selectedSocietyFolderId = documentId;
            menu.findItem(R.id.action_edit).setVisible(selectedSocietyFolderId > 0);

        } else {
            selectedGlobalFolderId = documentId;

            menu.findItem(R.id.action_edit).setVisible(
                    PermissionCache.agentLoggedIn && selectedGlobalFolderId > 0);
            menu.findItem(R.id.action_download).setVisible(selectedGlobalFolderId > 0);
        }
    }

    @Override
    public void showError(final String error) {
        toaster.showError(error);
    }

    @Override
    public BillDataProvider getDocumentApi() {
        // Fragments pass this activity as the callback context for their list requests.
        return this;
    }

    @Override
    public void onBackPressed() {
        // At a tab's root, back leaves the activity normally. Inside a folder, code 77 is
        // broadcast with that tab's tag, so its fragment navigates up and reports the new folder
        // id.
        if (societyTabSelected) {

            if (selectedSocietyFolderId <= 0) {
                super.onBackPressed();

            } else {
                // Navigate up in the society folder tree.
                Intent intent = new Intent("action");
                intent.putExtra("code", 77);
                intent.putExtra("tag", "society");

                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } else {
            if (selectedGlobalFolderId <= 0) {
                super.onBackPressed();

            } else {
                // Navigate up in the global folder tree.
                Intent intent = new Intent("action");
                intent.putExtra("code", 77);
                intent.putExtra("tag", "global");

                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }
}
