/*
 * Shows one payment import configuration in two tabs. One tab offers a template download and a
 * file upload, and the other lists past import runs fetched from the server. The fragments reach
 * the activity through ScreenHost: refresh() downloads the template after any write-storage
 * permission prompt, and openNextScreen() opens a file picker after any read-storage prompt. A
 * picked file flows through onDeferredActivityResult into uploadFile, which creates a file cache
 * entry, uploads the stream, asks for invoice and due dates, and then creates an import run. Local
 * broadcasts with a numeric code make the past-imports list reload and announce that the
 * configuration was deleted.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.FileInfo;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyPaymentImportConfig;
import com.branenex.model.SocietyPaymentImportRun;

import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.ApiSession;
import app.api.FilePicker;
import app.api.DateUtils2;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.PaymentsApi;
import app.api.PendingUpload;
import app.api.UrlService;

import okhttp3.MultipartBody;
import retrofit2.Call;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

public class ViewPaymentImportSourceActivity extends BaseActivity implements ScreenHost {

	/**
	 * Actions tab that holds no logic of its own. The template text calls host.refresh(), and both
	 * the upload button and the text under it call host.openNextScreen().
	 */
	public static class ActionsFragment extends Fragment {

		private ScreenHost host;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_import_payment_actions, container, false);
			// The host activity must implement ScreenHost, or this cast throws
			// ClassCastException.
			host = (ScreenHost) getActivity();

			TextView textView = view.findViewById(R.id.importTemplate);
			textView.setText(DialogUtils.fromHtml(getString(R.string.download_import_payment_template)));
			textView.setOnClickListener(this::onTemplateClicked);

			Button button = view.findViewById(R.id.uploadData);
			button.setOnClickListener(this::onUploadClicked);

			textView = view.findViewById(R.id.uploadDataText);
			textView.setText(DialogUtils.fromHtml(getString(R.string.upload_import_payment_file)));
			// The text under the button starts the same picker path as the button itself.
			textView.setOnClickListener(this::onUploadClicked);

			return view;
		}

		public static ActionsFragment newInstance() {
			ActionsFragment fragment = new ActionsFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			return fragment;
		}

		private void onUploadClicked(View view) {
			host.openNextScreen();
		}

		/**
		 * In this activity refresh() checks storage permission and downloads the template; it does
		 * not reload any data.
		 */
		private void onTemplateClicked(View view) {
			host.refresh();
		}

	}

	/**
	 * Holds a row's child views so that getView looks them up only once for each inflated row.
	 */
	private static class RunViewHolder {
		private final TextView importedOnView;
		private final TextView importedByView;
		private final TextView fileNameView;
		private final TextView titleView;
		private final View statusColorView;

		RunViewHolder(View view) {
			importedOnView = view.findViewById(R.id.importedOn);
			importedByView = view.findViewById(R.id.importedBy);
			fileNameView = view.findViewById(R.id.fileName);
			titleView = view.findViewById(R.id.title);
			statusColorView = view.findViewById(R.id.statusColor);
		}
	}

	private static class PastImportsAdapter extends BaseItemAdapter<SocietyPaymentImportRun> {

		PastImportsAdapter(Activity activity) {
			super(activity);
		}

		/**
		 * Stores the given list reference as the adapter's items. Callers must then call
		 * notifyDataSetChanged, as loadRuns does.
		 */
		void setRuns(List<SocietyPaymentImportRun> runs) {
			this.items = runs;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			SocietyPaymentImportRun entry = getItem(i);
			RunViewHolder holder;
			// Recycled rows keep their holder in the view tag, so only new rows are inflated and
			// have their views looked up.
			if (view == null) {
				view = activity.getLayoutInflater().inflate(R.layout.society_payment_import_list_item, viewGroup, false);
				holder = new RunViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (RunViewHolder) view.getTag();
			}

			// Shows the time relative to now with second resolution. For example, an import added
			// 90 seconds ago reads about "1 minute ago" in English.
			CharSequence importedOn = DateUtils.getRelativeTimeSpanString(entry.addedOn.getTime(), new Date().getTime(),
					DateUtils.SECOND_IN_MILLIS);
			holder.importedOnView.setText("Created: " + importedOn);

			holder.importedByView.setText("Imported By: " + entry.addedByName);

			holder.fileNameView.setText(entry.fileName);

			// jobStatus sets both the colour strip and the title. A status other than 1, 2, 4, 5
			// or 6 changes neither, so the row keeps whatever it showed before.
			switch (entry.jobStatus) {
				case 4:
					holder.statusColorView.setBackgroundColor(Color.RED);
					String status = entry.message != null ?
							"Stopped due to error\n" + entry.message : "Stopped due to error";
					holder.titleView.setText(status);
					break;
				case 1:
					holder.statusColorView.setBackgroundColor(Color.YELLOW);
					holder.titleView.setText("Queued");
					break;
				case 2:
					holder.statusColorView.setBackgroundColor(Color.YELLOW);
					holder.titleView.setText("Sending Payment Requests");
					break;
				case 5:
					// For status 5 a non-empty message is shown as a count: message "3" gives "3
					// Pending Payments" in yellow. A null or empty message gives green "All
					// Payments Received".
					if (entry.message != null && !entry.message.isEmpty()) {
						holder.statusColorView.setBackgroundColor(Color.YELLOW);
						holder.titleView.setText(entry.message + " Pending Payments");
					} else {
						holder.statusColorView.setBackgroundColor(Color.GREEN);
						holder.titleView.setText("All Payments Received");
					}
					break;
				case 6:
					// Status 6 shows the server message as the title, and a null message leaves
					// the title empty.
					holder.statusColorView.setBackgroundColor(Color.DKGRAY);
					holder.titleView.setText(entry.message);
					break;
			}

			return view;
		}
	}

	/**
	 * Past-imports tab. It loads the run list when its view is created and loads it again when
	 * certain local broadcast codes arrive.
	 */
	public static class PastImportsFragment extends BaseFragment {

		private ListView pastImportsList;
		private PastImportsAdapter adapter;
		private ScreenHost host;
		private long organizationId;
		private long societyId;
		private View emptyView;

		public static PastImportsFragment newInstance(long organizationId, long societyId) {
			PastImportsFragment fragment = new PastImportsFragment();

			Bundle args = new Bundle();
			// The organization id is stored under "societyId" and the second id under "configId".
			// onCreate reads them back with the same keys, so both sides must stay paired.
			args.putLong("societyId", organizationId);
			args.putLong("configId", societyId);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		protected void onBroadcastReceived(Intent intent, int code) {
			// Codes 37, 38 and 39 trigger a reload. This activity sends 38 after creating an
			// import run and 37 after deleting the configuration. The reload is posted to the UI
			// thread because loadRuns ends by touching the adapter and list.
			switch (code) {
				case 37:
				case 38:
				case 39:
					Activity activity = getActivity();
					activity.runOnUiThread(this::loadRuns);
					break;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_import_payment_past_imports, container, false);
			host = (ScreenHost) getActivity();

			adapter = new PastImportsAdapter(getActivity());
			pastImportsList = (ListView) view.findViewById(R.id.pastImports);
			pastImportsList.setAdapter(adapter);
			emptyView = view.findViewById(android.R.id.empty);
			pastImportsList.setOnItemClickListener(this::onRunClicked);
			// Loading starts only after the adapter and list are assigned, because onSuccess
			// writes to both.
			loadRuns();
			return view;
		}

		/**
		 * Opens the detail screen for the tapped run and passes the run's own config id, not this
		 * fragment's second id.
		 */
		private void onRunClicked(AdapterView<?> parent, View view, int position, long id) {
			SocietyPaymentImportRun run = adapter.getItem(position);
			Intent intent = new Intent(getContext(), ViewPaymentImportRunActivity.class);
			intent.putExtra("societyId", organizationId);
			intent.putExtra("configId", run.configId);
			intent.putExtra("runId", run.id);
			intent.putExtra("fileName", run.fileName);
			startActivity(intent);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			organizationId = args.getLong("societyId");
			societyId = args.getLong("configId");
		}

		private void loadRuns() {
			Call<List<SocietyPaymentImportRun>> call = getClientHolder()
					.loadingDialog.createService(PaymentsApi.class)
					.listImportRuns(organizationId, societyId, 0, 0);
			new ApiCallback<List<SocietyPaymentImportRun>>(call, getClientHolder(), null) {
				@Override
				public void onError(int code, String error) {
					// Errors go to the host's showMessage, which this activity routes to its
					// ErrorHandler.
					host.showMessage(error);
				}

				@Override
				public void onSuccess(List<SocietyPaymentImportRun> runs) {
					adapter.setRuns(runs);
					adapter.notifyDataSetChanged();
					// The empty view is attached only after the first result arrives, so it does
					// not show while loading.
					pastImportsList.setEmptyView(emptyView);
				}
			};
		}

	}

	/**
	 * Non-static so that getItem can read the activity's organizationId and configId. Position 0
	 * is the actions tab, and any other position gives past imports.
	 */
	public class SourcePagerAdapter extends FragmentPagerAdapter {

		public SourcePagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "Action";
				case 1:
					return "Past Imports";
			}
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return ActionsFragment.newInstance();
			}
			return PastImportsFragment.newInstance(organizationId, configId);
		}
	}

	private long organizationId;
	private long configId;
	private ErrorHandler statusHelper;
	/**
	 * Read from the "config" extra. downloadTemplate, openEditWizard and sendReminder read its
	 * fields, so each throws if it is null.
	 */
	private SocietyPaymentImportConfig config;
	private ViewPager pager;
	/**
	 * Set when refresh() asks for write permission, so a grant for request 8 starts the download
	 * only in answer to that request.
	 */
	private boolean awaitingStoragePermission;

	/**
	 * Builds a unique name from the config name plus the current epoch milliseconds, then
	 * downloads from the config's template endpoint. For example, name "Rent" at time 12345 gives
	 * "ImportPayment_Rent12345.xlsx".
	 */
	private void downloadTemplate() {
		// Clears any visible snackbar so an earlier message does not stay up during the new
		// download.
		statusHelper.dismissSnackbar();
		String fileName = "ImportPayment_" + this.config.name + (new Date()).getTime() + ".xlsx";
		String url = "/rest/societies/" + organizationId
				+ "/payment/import-config/" + configId + "/template";
		DialogUtils.downloadFile(this, initState(), statusHelper, url, fileName, "Payment Import Template");
	}

	/**
	 * Through ScreenHost this starts the template download. Without write permission it first asks
	 * under request code 8, and onRequestPermissionsResult then resumes the download.
	 */
	@Override
	public void refresh() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					8);

			awaitingStoragePermission = true;
		} else {
			downloadTemplate();
		}
	}

	/**
	 * Starts file selection. Without read permission it asks under request code 7, and the grant
	 * handler opens the picker. If no picker app exists, an error message is shown instead.
	 */
	@Override
	public void openNextScreen() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
					7);
		} else {
			try {
				FilePicker.startFilePicker(this, false);
			} catch (ActivityNotFoundException anf) {
				statusHelper.showError("No file explorer found");
			}
		}
	}

	/**
	 * Each step of the upload runs only in the previous step's onSuccess. It creates a file cache
	 * entry to get its id, streams the file into it, and asks for invoice and due dates (today and
	 * seven days on by default). It then creates an import run that references the cached id. A
	 * failed step shows its error and ends the chain.
	 */
	private void uploadFile(PendingUpload fileUpload) {
		RequestTracker clientHolder = initState();
		FileCacheService fileCacheService = clientHolder.loadingDialog.createService(FileCacheService.class);
		Call<Long> call = fileCacheService.createFileCache();

		new ApiCallback<Long>(call, initState(), this) {
			@Override
			public void onError(int code, String error) {
				statusHelper.showError(error);
			}

			@Override
			public void onSuccess(Long result) {
				// The cache id is kept in a local so that the date dialog callback can pass it to
				// createImportRun.
				long fileId = result;
				ContentResolver contentResolver = getActivity().getContentResolver();
				InputStream stream;
				try {
					// The stream is opened only after the cache id arrives, and the upload call's
					// callbacks close it on both success and error.
					stream = contentResolver.openInputStream(fileUpload.getFileToUpload());
					// A null stream or an unreadable URI ends the chain before any bytes are
					// uploaded.
					if (stream == null) {
						statusHelper.showError("Cannot read the file: " + fileUpload.fileName);
						return;
					}
				} catch (FileNotFoundException e) {
					statusHelper.showError("Cannot read the file: " + fileUpload.fileName);
					return;
				}
				MultipartBody.Part file = FileUtils.streamPart(fileUpload.fileName, stream,
						fileUpload.contentType);
				Call<FileInfo> call2 = fileCacheService.uploadAttachment(result, file);

				new ApiCallback<FileInfo>(call2, initState(), ViewPaymentImportSourceActivity.this) {
					@Override
					public void onError(int code, String error) {
						try {
							stream.close();
						} catch (Exception ignored) {}
						statusHelper.showError(error);
					}

					@Override
					public void onSuccess(FileInfo result) {
						try {
							stream.close();
						} catch (Exception ignored) {}

						DialogUtils.showDateRangeDialog(ViewPaymentImportSourceActivity.this,
								new Date(), DateUtils2.addDays(new Date(), 7), "Select bill dates", null,
								"Invoice Date",
								"Due Date", false, false, new DialogUtils.DateRangeListener() {
									// Clearing the range does nothing, so no import run is
									// created.
									@Override
									public void onRangeCleared() {

									}

									@Override
									public void onRangeChosen(Date startDate, Date endDate) {
										// Both dates are sent as epoch milliseconds together with
										// the cached file id.
										RequestTracker clientHolder = initState();
										Call<SocietyPaymentImportRun> call = clientHolder.loadingDialog
												.createService(PaymentsApi.class)
												.createImportRun(organizationId, configId,
														startDate.getTime(), endDate.getTime(),
														fileId);

										new ApiCallback<SocietyPaymentImportRun>(call, initState(),
												ViewPaymentImportSourceActivity.this) {
											@Override
											public void onError(int code, String error) {
												statusHelper.showError(error);
											}

											@Override
											public void onSuccess(SocietyPaymentImportRun result) {
												// Code 38 makes PastImportsFragment reload. The
												// pager then moves to tab 1 to show the new run.
												Intent intent = new Intent("action");
												intent.putExtra("code", 38);
												LocalBroadcastManager.getInstance(getActivity())
														.sendBroadcast(intent);

												Toast.makeText(ViewPaymentImportSourceActivity.this,
														"Data Uploaded Successfully", Toast.LENGTH_SHORT).show();
												pager.setCurrentItem(1);
											}
										};


									}
								});
					}
				};
			}
		};
	}

	/**
	 * The delete request is sent only after the user acknowledges the dialog.
	 */
	private void confirmDelete() {
		DialogUtils.showMessageDialog(this,
				"Delete Confirmation",
				"This action cannot be reversed. Are you sure you want to delete the import configuration",
				true, new DialogUtils.MessageListener() {
					@Override
					public void onAcknowledged() {
						String path = "rest/societies/" + organizationId
								+ "/payment/import-config/" + configId;

						new ApiTask(path, initState(), ViewPaymentImportSourceActivity.this) {

							@Override
							protected void onSuccess() {
								// On success it broadcasts code 37 with the config id as
								// "sourceId" and closes this screen. PastImportsFragment also
								// reloads on code 37.
								Intent intent = new Intent("action");
								intent.putExtra("code", 37);
								intent.putExtra("sourceId", configId);
								LocalBroadcastManager.getInstance(getActivity())
										.sendBroadcast(intent);
								finish();
							}

							@Override
							protected void onError(int code, String error) {
								statusHelper.showError(error);
							}
						};
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_payment_import_source);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		// Missing ids default to 0.
		organizationId = intent.getLongExtra("societyId", 0);
		configId = intent.getLongExtra("configId", 0);
		config = (SocietyPaymentImportConfig) intent.getSerializableExtra("config");
		boolean openedViaWizard = intent.getBooleanExtra("downloadTemplate", false);

		SourcePagerAdapter pagerAdapter = new SourcePagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.container);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(pager);
		statusHelper = new ErrorHandler(tabLayout);

		pager.setAdapter(pagerAdapter);

		// When the "downloadTemplate" extra is true, the screen offers the template at once.
		// "Download" goes through refresh(), so the permission check still applies.
		if (openedViaWizard) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builder.setTitle("Success");
			builder.setMessage("Payment import configuration saved successfully.\n\n" +
					"Would you like to download the Excel Sheet for data entry?")
					.setPositiveButton("Download", (dialog, id) -> onDownloadTemplateConfirmed(dialog, id))
					.setNegativeButton("Cancel", (dialog, id) -> dismissDialog(dialog, id)).show();
		}
	}

	private void onDownloadTemplateConfirmed(DialogInterface dialog, int id) {
		refresh();
	}

	private static void dismissDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_view_payment_import_source, menu);
		return true;
	}

	/**
	 * Passes the whole config and its id to the wizard for editing.
	 */
	private void openEditWizard() {
		Intent intent = new Intent(ViewPaymentImportSourceActivity.this, ImportSourceWizardActivity.class);
		intent.putExtra("societyId", organizationId);
		intent.putExtra("sourceId", config.id);
		intent.putExtra("source", config);
		startActivity(intent);
	}

	/**
	 * Asks whether to add SMS, then fetches a reminder URL for this config as the target.
	 */
	private void sendReminder() {
		DialogUtils.showCheckboxDialog(this,
				"Send Reminder",
				"Do you want to send payment reminders for all pending bills of " + config.name + "?\n\n" +
						"Note: You can send reminder once in 48 Hr.",
				"Also send SMS reminder",
				new DialogUtils.CheckboxListener() {
					@Override
					public void onYes(boolean sendSms) {
						// The full URL is built by hand so that UrlService can fetch it directly.
						// For example, organizationId 5, configId 12 and no SMS give
						// ".../rest/societies/5/payments/pending/reminder?sendSms=false&targetId=12&targetCode=4".
						String path = ApiSession.initialize(getApplicationContext(),
								ApiConfig.getBaseUrl()).getBaseUrl() + "/rest/societies/" + organizationId +
								"/payments/pending/reminder?sendSms=" + sendSms +
								"&targetId=" + configId + "&targetCode=4";

						Call<ResourceState> call = initState()
								.loadingDialog.createService(UrlService.class)
								.fetchResourceState(path);

						new ApiCallback<ResourceState>(call, initState(),
								ViewPaymentImportSourceActivity.this) {

							@Override
							public void onError(int code, String error) {
								statusHelper.showError(error);
							}

							@Override
							public void onSuccess(ResourceState result) {
								Toast.makeText(ViewPaymentImportSourceActivity.this,
										"Reminder Sent", Toast.LENGTH_SHORT).show();
							}
						};
					}

					// Declining sends nothing.
					@Override
					public void onNo(boolean sendSms) {

					}
				});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_edit) {
			openEditWizard();

			return true;
		}

		if (id == R.id.action_delete) {
			confirmDelete();
			return true;
		} else if (id == R.id.action_reminder) {
			sendReminder();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles picker results for request code 9. Each returned URI gets its display name and MIME
	 * type and is uploaded separately, so several files start one upload chain each.
	 */
	@Override
	public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9 && data != null) {
			ContentResolver contentResolver = getActivity().getContentResolver();
			for (Uri uri : FilePicker.getUrisFromIntent(data)) {
				Cursor cursor = contentResolver.query(uri, null, null, null, null);
				// A URI the resolver cannot query is reported and skipped, and the remaining URIs
				// still go ahead.
				if (cursor == null) {
					statusHelper.showError("Cannot get file details");
					continue;
				}

				PendingUpload fileUpload = new PendingUpload();
				// Only the first row is read, and the cursor is closed before the upload begins.
				cursor.moveToFirst();
				fileUpload.fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				cursor.close();
				fileUpload.contentType = contentResolver.getType(uri);
				fileUpload.setFileToUpload(uri);
				uploadFile(fileUpload);
			}
		}
	}

	/**
	 * Code 7 opens the picker once read permission is granted. Code 8 downloads the template only
	 * if refresh() set the flag, and clears the flag first. A denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 7: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					FilePicker.startFilePicker(this, false);
				}
				break;
			}

			case 8: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& awaitingStoragePermission) {
					awaitingStoragePermission = false;
					downloadTemplate();
				}
			}
		}
	}

	/**
	 * Messages from the fragments are shown as errors through the same ErrorHandler.
	 */
	@Override
	public void showMessage(String message) {
		statusHelper.showError(message);
	}
}
