/*
 * Runs a guard patrol: it loads one patrol, either by id or by choosing among the society's
 * current ones, shows its checkpoints in a paged list and its route on a map, and lets the user
 * scan a QR code at each point, add up to three photos and a note, and submit. A single overlay
 * container, fragmentHost, is swapped between the picker, the scanner, the point detail and a
 * completion animation. onBackPressed closes the scanner first, then the point detail.
 * currentState and visitedDate carry the point being visited from the scan through the photo
 * uploads and the location request until savePatrolling sends the whole patrol to the server.
 * Photos are uploaded first to a file cache created in onCreate, and every save sends that cache
 * id.
 */
package com.branenex.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.Result;
import com.branenex.model.FileInfo;
import com.branenex.model.Patrolling;
import com.branenex.model.PatrollingBarCodeEntry;
import com.branenex.model.PatrollingState;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.FilePicker;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.PatrollingApi;
import app.callback.TaskCallback;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;

public class PatrollingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Callback from PatrollingAdapter when a point card is tapped; the activity uses it to open
	 * that point's detail.
	 */
	private interface OnStateSelectedListener {
		void onStateSelected(PatrollingState state);
	}

	/**
	 * Binds patrol points to cards in the ViewPager2. The adapter itself is the click listener for
	 * every card and reads the tapped point back from the view's tag.
	 */
	public static class PatrollingAdapter extends RecyclerView.Adapter<PatrollingViewHolder> implements View.OnClickListener {

		private final List<PatrollingState> points;
		private final OnStateSelectedListener listener;
		private final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
		private final Context context;
		/**
		 * True when the whole patrol is finished, which turns unvisited points from pending into
		 * not visited.
		 */
		private final boolean completed;

		PatrollingAdapter(Context context, OnStateSelectedListener listener, List<PatrollingState> points, boolean completed) {
			this.context = context;
			this.listener = listener;
			this.points = points;
			this.completed = completed;
		}

		@Override
		public int getItemCount() {
			return points.size();
		}

		/**
		 * Status depends on visitedOn first. Unvisited points show pending or not visited
		 * according to completed. Visited points show the visit time, with a warning icon when
		 * locationIssue is set. The note line is hidden when the note is null or empty, so cards
		 * without notes collapse.
		 */
		@Override
		public void onBindViewHolder(PatrollingViewHolder holder, int position) {
			PatrollingState state = points.get(position);

			holder.nameText.setText(state.name);
			if (state.visitedOn == null) {
				if (completed) {
					holder.icon.setImageResource(R.drawable.clear_red);
					holder.statusText.setText("Not Visited");
				} else {
					holder.icon.setImageResource(R.drawable.meeting_clock);
					holder.statusText.setText("Pending");
				}
			} else {
				if (state.locationIssue) {
					holder.icon.setImageResource(R.drawable.exclamation_small);
				} else {
					holder.icon.setImageResource(R.drawable.selected_item);
				}
				holder.statusText.setText(dateFormat.format(state.visitedOn));
			}
			if (state.note == null || state.note.isEmpty()) {
				holder.noteText.setVisibility(View.GONE);
			} else {
				holder.noteText.setVisibility(View.VISIBLE);
				holder.noteText.setText(state.note);
			}
			// onClick reads this tag, so it must be reset on every bind because holders are
			// recycled for other points.
			holder.itemView.setTag(state);
		}

		@Override
		public PatrollingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);

			View view = inflater.inflate(R.layout.patrolling_item, parent, false);
			view.setOnClickListener(this);

			return new PatrollingViewHolder(view);
		}

		@Override
		public void onClick(View v) {
			PatrollingState state = (PatrollingState) v.getTag();
			listener.onStateSelected(state);
		}
	}

	/**
	 * Caches the four views of a patrolling_item card, found by the platform's generic ids plus
	 * label1 for the note.
	 */
	static class PatrollingViewHolder extends RecyclerView.ViewHolder {

		final ImageView icon;
		final TextView nameText;
		final TextView statusText;
		final TextView noteText;

		PatrollingViewHolder(View view) {
			super(view);
			icon = view.findViewById(android.R.id.icon);
			nameText = view.findViewById(android.R.id.text1);
			statusText = view.findViewById(android.R.id.text2);
			noteText = view.findViewById(R.id.label1);
		}
	}

	/**
	 * The patrol as last received from the server; showPatrolling replaces it wholesale after each
	 * load or save.
	 */
	private Patrolling patrolling;
	/**
	 * Server file cache that photo uploads go to and that is sent with each save; 0 or less means
	 * none yet, which makes onCreate create one.
	 */
	private long fileCacheId;
	private long societyId;
	/**
	 * Which of the three photo positions, 0 to 2, the next cropped image fills; it is set before
	 * the cropper starts and read when the upload returns.
	 */
	private int photoSlot;
	/**
	 * Local Uris of photos uploaded in this session, keyed by file id, so they display from the
	 * device instead of the server.
	 */
	private final LongSparseArray<Uri> photoUris = new LongSparseArray<>();
	/**
	 * Pager position to restore after the adapter is rebuilt; -1 means keep the default.
	 */
	private int currentPage = -1;
	private Menu menu;

	private ErrorHandler messageHandler;
	private LocationFinder locationClient;

	/**
	 * Point whose detail overlay is open, or null when none is; location callbacks check it to
	 * drop results that arrive after the overlay closed.
	 */
	private PatrollingState currentState;
	/**
	 * Time of a successful scan, held until the point is submitted, so backing out of the detail
	 * leaves the point unvisited.
	 */
	private Date visitedDate;
	private TextView statusText;
	private FrameLayout fragmentHost;
	private ImageView photoView1;
	private ImageView photoView2;
	private ImageView photoView3;
	private TextView addPhotoLabel1;
	private TextView addPhotoLabel2;
	private TextView addPhotoLabel3;

	private ViewPager2 pointPager;
	private Button actionButton;
	private GoogleMap googleMap;
	private MapView mapView;
	private CodeScannerView codeScannerView;
	private CodeScanner codeScanner;
	/**
	 * Set while the camera permission dialog is open, so a grant restarts the scanner.
	 */
	private boolean cameraPermissionPending;
	private View gpsWarningView;
	/**
	 * Tells the location request made on opening a point, which only checks GPS, from the one made
	 * on submit, which must go on to fetch the location.
	 */
	private boolean awaitingLocationPermission;

	/**
	 * Shows the warning in the point detail when the GPS provider is off. It also clears
	 * awaitingLocationPermission because the permission step that flag tracks is done.
	 */
	private void checkGpsEnabled() {
		awaitingLocationPermission = false;
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsWarningView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the route from scratch: every point with coordinates becomes a vertex of a blue
	 * polyline, in list order. Points at exactly 0,0 count as having no location and are skipped.
	 * The first located point gets a start marker, added with visible set to false, and the camera
	 * moves there at zoom 12. If no point has a location, the map is left cleared.
	 */
	private void drawRoute() {
		googleMap.clear();
		PolylineOptions options = new PolylineOptions().width(5).color(Color.BLUE);
		boolean found = false;
		double lat = 0, lng = 0;
		for (PatrollingState point : patrolling.points) {
			if (point.latitude == 0 && point.longitude == 0) {
				continue;
			}
			options.add(new LatLng(point.latitude, point.longitude));
			if (!found) {
				lat = point.latitude;
				lng = point.longitude;
			}
			found = true;
		}


		if (found) {
			googleMap.addPolyline(options);

			LatLng latLng = new LatLng(lat, lng);

			MarkerOptions startPoint = new MarkerOptions();
			startPoint.visible(false);
			startPoint.position(latLng);
			startPoint.title("Start");
			BitmapDescriptor icon = BitmapDescriptorFactory.
					defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
			startPoint.icon(icon);
			googleMap.addMarker(startPoint);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
		}
	}

	/**
	 * Copies the pending scan time onto the current point and clears it, only if a scan set it, so
	 * repeat calls do nothing.
	 */
	private void commitVisitedDate() {
		if (visitedDate != null) {
			currentState.visitedOn = visitedDate;
			visitedDate = null;
		}
	}

	/**
	 * Closes the detail and saves without touching the point's coordinates; this path runs when
	 * the location could not be obtained.
	 */
	private void finishPointWithoutLocation() {
		fragmentHost.setVisibility(View.GONE);
		currentState = null;
		savePatrolling();
	}

	/**
	 * Marks the point visited first, then asks LocationFinder for a location. The callbacks may
	 * arrive off the main thread, so both switch to it with runOnUiThread before touching views.
	 */
	private void fetchLocation() {
		commitVisitedDate();
		locationClient.start(new TaskCallback<Location>() {
			private void finishPointWithLocation(Location location) {
				// The first result clears currentState. A later update, or one arriving after the
				// user closed the detail, is ignored here.
				if (currentState == null) {
					return;
				}
				currentState.latitude = location.getLatitude();
				currentState.longitude = location.getLongitude();
				fragmentHost.setVisibility(View.GONE);
				currentState = null;
				savePatrolling();
			}

			@Override
			public void onFail(int code, String message) {
				runOnUiThread(PatrollingActivity.this::finishPointWithoutLocation);
			}

			@Override
			public void onUpdate(Location location) {
				runOnUiThread(() -> finishPointWithLocation(location));
			}
		}, true);
	}

	/**
	 * Close button of the scanner overlay. Releasing the camera and nulling codeScanner also makes
	 * onBackPressed and resumeScanning treat the scanner as gone.
	 */
	private void closeScanner(View v) {
		if (codeScanner != null) {
			codeScanner.releaseResources();
			codeScanner = null;
		}
		fragmentHost.removeAllViews();
		fragmentHost.setVisibility(View.GONE);
	}

	/**
	 * Shifts each page toward the center by margin times its offset so neighbours peek in.
	 * Example: with a margin of 40 px, the next page at position 1 moves by -40 px and is scaled
	 * to 0.75 height; the current page at 0 is unchanged.
	 */
	private static void applyPageTransform(float margin, View page, float position) {
		page.setTranslationX(-margin * position);
		// Next line scales the item's height. You can remove it if you don't want this effect
		page.setScaleY(1 - (0.25f * Math.abs(position)));
	}

	/**
	 * Runs from the menu's cancel action after confirmation: it marks the patrol completed now and
	 * saves it, whatever points remain unvisited.
	 */
	private void completePatrolling() {
		patrolling.completed = true;
		patrolling.completedOn = new Date();
		savePatrolling();
	}

	/**
	 * Decode callback of the scanner. Everything runs on the UI thread because it updates views
	 * and shared state.
	 */
	private void handleScan(Result result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String data = result.getText();
				PatrollingBarCodeEntry entry;
				// The QR text is read as JSON. Anything that fails to parse is rejected, and the
				// scanner restarts after a second.
				try {
					Gson gson = new GsonBuilder().create();
					entry = gson.fromJson(data, PatrollingBarCodeEntry.class);
				} catch (Exception ex) {
					Toast.makeText(PatrollingActivity.this, "Invalid QR Code", Toast.LENGTH_SHORT).show();
					scheduleScannerRestart();
					return;
				}
				// A code for a different patrol configuration is refused even if its point id
				// matches.
				if (entry.configId != patrolling.configId) {
					Toast.makeText(PatrollingActivity.this, "Incorrect QR Code", Toast.LENGTH_SHORT).show();
					scheduleScannerRestart();
					return;
				}
				// Finds the point by id along with its position in the list, which then moves the
				// pager. Example: if the match is the third point, index is 2.
				int index = 0;
				PatrollingState state = null;
				for (PatrollingState point : patrolling.points) {
					if (point.pointId == entry.id) {
						state = point;
						break;
					}
					index++;
				}
				// The point's code must also match. Only then is the visit time recorded and the
				// scanner released before the detail opens.
				if (state != null && state.code != null && state.code.equals(entry.code)) {
					visitedDate = new Date();
					currentState = state;
					codeScanner.releaseResources();
					codeScanner = null;
					currentPage = index;
					pointPager.setCurrentItem(currentPage);
					showPoint();
				} else {
					Toast.makeText(PatrollingActivity.this, "Incorrect QR Code", Toast.LENGTH_SHORT).show();
					scheduleScannerRestart();
				}
			}
		});
	}

	/**
	 * Callback of getMapAsync; the route can only be drawn once the map exists.
	 */
	private void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		getActivity().runOnUiThread(this::drawRoute);
	}

	/**
	 * Tap on the third photo view: the new image goes to the first free position, so the list has
	 * no gaps. Example: with one photo stored, size 1 gives photoSlot 1, so the image fills the
	 * second position.
	 */
	private void pickThirdPhoto(View v) {
		boolean hasTwo = currentState.photos.size() >= 2;
		boolean hasOne = currentState.photos.size() >= 1;
		if (hasTwo) {
			photoSlot = 2;
		} else if (hasOne) {
			photoSlot = 1;
		} else {
			photoSlot = 0;
		}
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

	/**
	 * Close button of the detail; dropping visitedDate discards a scan that was not submitted.
	 */
	private void closePointDetail(View v) {
		currentState = null;
		fragmentHost.setVisibility(View.GONE);
		visitedDate = null;
	}

	/**
	 * Saves the note onto the point, then needs location permission. Request code 3 with
	 * awaitingLocationPermission false makes onRequestPermissionsResult go on to fetchLocation, or
	 * save without a location if permission is denied.
	 */
	private void submitPoint(EditText editText, View v) {
		currentState.note = editText.getText().toString();
		if (ContextCompat.checkSelfPermission(PatrollingActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(PatrollingActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
		} else {
			fetchLocation();
		}
	}

	/**
	 * Each picker sets photoSlot before launching the cropper, because the upload handler in
	 * onDeferredActivityResult decides where the image goes from that field alone.
	 */
	private void pickFirstPhoto(View v) {
		photoSlot = 0;
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

	private void pickSecondPhotoSlot(View v) {
		photoSlot = 1;
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

	private void pickThirdPhotoSlot(View v) {
		photoSlot = 2;
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

	private void retakeFirstPhoto(View v) {
		photoSlot = 0;
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

	/**
	 * Tap on the second photo view: uses position 1 only when a first photo exists, otherwise
	 * fills position 0.
	 */
	private void pickSecondPhoto(View v) {
		boolean hasOne = currentState.photos.size() >= 1;
		if (hasOne) {
			photoSlot = 1;
		} else {
			photoSlot = 0;
		}
		CropImage.activity()
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(this);
	}

	/**
	 * Restarts the preview after a rejected code, unless the scanner was closed meanwhile.
	 */
	private void resumeScanning() {
		if (codeScanner != null) {
			codeScanner.startPreview();
		}
	}

	/**
	 * Called from both onCreateOptionsMenu and showPatrolling, since either the menu or the data
	 * can arrive first; the cancel item is hidden once the patrol is completed.
	 */
	private void updateMenu() {
		if (menu != null && patrolling != null) {
			menu.findItem(R.id.action_cancel).setVisible(!patrolling.completed);
		}
	}

	/**
	 * Sends the whole patrol together with the file cache that holds its uploaded photos; the
	 * first save stamps the start time. On success, the server copy replaces the local one and the
	 * screen is rebuilt from it. A local broadcast then reports the change, and a completed patrol
	 * with no issue plays the completion animation, which closes the activity.
	 */
	private void savePatrolling() {
		if (patrolling.startedOn == null) {
			patrolling.startedOn = new Date();
		}
		Call<Patrolling> call = initState().loadingDialog.createService(PatrollingApi.class)
				.createPatrol(societyId, fileCacheId, patrolling);
		new ApiCallback<Patrolling>(call, initState(), this) {
			@Override
			public void onError(int code, String message) {
				messageHandler.showError(message);
			}

			@Override
			public void onSuccess(Patrolling patrolling1) {
				showPatrolling(patrolling1);
				Toast.makeText(PatrollingActivity.this, "Saved Successfully", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("action");
				intent.putExtra("code", 69);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				if (patrolling1.completed && !patrolling1.hasIssue) {
					showCompletion();
				}
			}
		};
	}

	/**
	 * Needs camera permission. Without it, the request goes out with code 40, and the flag lets
	 * the grant call this method again. An existing scanner is reused, so reopening does not
	 * create a second one.
	 */
	private void startScanner() {
		cameraPermissionPending = false;
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			cameraPermissionPending = true;
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.CAMERA}, 40);
			return;
		}
		if (codeScanner == null) {
			codeScanner = new CodeScanner(this, codeScannerView);
		}
		codeScanner.setDecodeCallback(this::handleScan);
		codeScanner.startPreview();
	}

	/**
	 * Rebuilds everything shown from a patrol: title, status line, menu, pager and map. The
	 * completed branch reads startedOn, which savePatrolling sets before any save. It marks the
	 * line in the rejected color when the start came after planEndTime. A new adapter is made each
	 * time so the completed flag and point list are current, and the last page is restored. The
	 * map is requested once; later calls redraw on the existing one.
	 */
	private void showPatrolling(Patrolling patrolling) {
		this.patrolling = patrolling;
		updateMenu();
		setTitle(this.patrolling.name);
		DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
		if (this.patrolling.completed) {
			actionButton.setVisibility(View.GONE);
			if (this.patrolling.planEndTime != null && this.patrolling.startedOn.getTime() > this.patrolling.planEndTime.getTime()) {
				statusText.setText("Completed (" + dateFormat.format(patrolling.startedOn)
						+ " to " + dateFormat.format(patrolling.completedOn) + ", Time constraint violated");
				statusText.setTextColor(ContextCompat.getColor(this, R.color.rejectedColor));
			} else {
				statusText.setText("Completed (" + dateFormat.format(patrolling.startedOn)
						+ " to " + dateFormat.format(patrolling.completedOn));
			}
		} else if (this.patrolling.startedOn != null) {
			statusText.setText("In Progress (" + dateFormat.format(patrolling.startedOn) + ")");
		} else {
			statusText.setText("Not Started");
		}
		RecyclerView.Adapter<?> adapter = new PatrollingAdapter(this, new OnStateSelectedListener() {
			@Override
			public void onStateSelected(PatrollingState state) {
				currentState = state;
				showPoint();
			}
		}, this.patrolling.points, this.patrolling.completed);
		pointPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		if (currentPage > -1) {
			pointPager.setCurrentItem(currentPage);
		}
		if (googleMap == null) {
			mapView.getMapAsync(this::onMapReady);
		} else {
			drawRoute();
		}
	}

	/**
	 * Plays the completion animation in the overlay and closes the activity 1.5 seconds after the
	 * animation ends.
	 */
	private void showCompletion() {
		View fragView = getLayoutInflater().inflate(R.layout.action_completed, null);
		fragmentHost.removeAllViews();
		fragmentHost.addView(fragView);
		fragmentHost.setVisibility(View.VISIBLE);
		LottieAnimationView animationView = fragView.findViewById(android.R.id.icon1);
		animationView.addAnimatorListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				Handler handler = new Handler(getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1500);
			}
		});
		animationView.playAnimation();
	}

	/**
	 * Opens the detail overlay for currentState. It is read only when the patrol is completed or
	 * the point was already visited; otherwise the note, photos and submit button are editable.
	 */
	private void showPoint() {
		// Photos may come back null from the server, and both the code below and the upload
		// handler index into this list.
		if(currentState.photos == null) {
			currentState.photos = new ArrayList<>();
		}
		fragmentHost.removeAllViews();
		View fragView = getLayoutInflater().inflate(R.layout.fragment_patrolling_point, null);
		fragmentHost.addView(fragView);
		gpsWarningView = fragView.findViewById(R.id.label10);
		// Status section
		((TextView) fragView.findViewById(R.id.label2)).setText(currentState.name);
		TextView distanceTextView = fragView.findViewById(R.id.label6);
		// A distance of 0 or less means none is known. It shows as a failure when locationIssue is
		// set and as N/A otherwise.
		if (currentState.locationIssue) {
			distanceTextView.setTextColor(Color.RED);
			if (currentState.distance <= 0) {
				distanceTextView.setText("Failed to get location");
			} else {
				distanceTextView.setText(currentState.distance + " Meters, Violated");
			}
		} else {
			distanceTextView.setTextColor(Color.BLACK);
			if (currentState.distance <= 0) {
				distanceTextView.setText("N/A");
			} else {
				distanceTextView.setText(currentState.distance + " Meters");
			}
		}
		fragView.findViewById(android.R.id.button1)
				.setOnClickListener(this::closePointDetail);
		// Note Section
		EditText pointNote = fragView.findViewById(R.id.label4);
		if (currentState.note != null) {
			pointNote.setText(currentState.note);
		}
		// Image Section
		photoView1 = (ImageView) fragView.findViewById(R.id.image1);
		photoView2 = (ImageView) fragView.findViewById(R.id.image2);
		photoView3 = (ImageView) fragView.findViewById(R.id.image3);
		addPhotoLabel1 = fragView.findViewById(R.id.label7);
		addPhotoLabel2 = fragView.findViewById(R.id.label8);
		addPhotoLabel3 = fragView.findViewById(R.id.label9);

		// Submit Button
		Button submitButton = fragView.findViewById(android.R.id.button2);
		// The flags are cumulative, so hasOne is true whenever any photo exists. Example: with two
		// photos, hasThree is false while hasTwo and hasOne are true.
		boolean hasThree = currentState.photos.size() >= 3;
		boolean hasTwo = hasThree || currentState.photos.size() >= 2;
		boolean hasOne = hasTwo || currentState.photos.size() >= 1;

		// Load any existing photos
		if (hasOne) {
			Long photoId = currentState.photos.get(0).longValue();
			// A photo uploaded in this session loads from its local Uri; others are fetched from
			// the server by society, patrol, point and file id.
			Uri uri = photoUris.get(photoId);
			if (uri != null) {
				RequestManagers.forFragmentActivity(this).load(uri).into(photoView1);
			} else {
				RequestManagers.forFragmentActivity(this).load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId +
						"/patrolling/" + patrolling.id + "/points/" + currentState.id + "/photos/" + photoId).into(photoView1);
			}
		}
		if (hasTwo) {
			Long photoId = currentState.photos.get(1).longValue();
			Uri uri = photoUris.get(photoId);
			if (uri != null) {
				RequestManagers.forFragmentActivity(this).load(uri).into(photoView2);
			} else {
				RequestManagers.forFragmentActivity(this).load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId +
						"/patrolling/" + patrolling.id + "/points/" + currentState.id + "/photos/" + photoId).into(photoView2);
			}
		}
		if (hasThree) {
			Long photoId = currentState.photos.get(2).longValue();
			Uri uri = photoUris.get(photoId);
			if (uri != null) {
				RequestManagers.forFragmentActivity(this).load(uri).into(photoView3);
			} else {
				RequestManagers.forFragmentActivity(this).load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId +
						"/patrolling/" + patrolling.id + "/points/" + currentState.id + "/photos/" + photoId).into(photoView3);
			}
		}

		// Read only: no submit and no photo changes.
		if (patrolling.completed || currentState.visitedOn != null) {
			submitButton.setVisibility(View.GONE); // completed or already visited
			FilePicker.hideKeyboard(pointNote);
			addPhotoLabel1.setVisibility(View.GONE);
			addPhotoLabel2.setVisibility(View.GONE);
			addPhotoLabel3.setVisibility(View.GONE);
		} else {
			// Asking for location here lets the GPS warning show before submit;
			// awaitingLocationPermission routes the result to checkGpsEnabled only.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
				awaitingLocationPermission = true;
			} else {
				checkGpsEnabled();
			}
			submitButton.setOnClickListener(v -> submitPoint(pointNote, v));
			addPhotoLabel1.setOnClickListener(this::pickFirstPhoto);
			addPhotoLabel2.setOnClickListener(this::pickSecondPhotoSlot);
			addPhotoLabel3.setOnClickListener(this::pickThirdPhotoSlot);
			// Each label is shown only when the photo at its position exists.
			if (hasOne) {
				addPhotoLabel1.setVisibility(View.VISIBLE);
			} else {
				addPhotoLabel1.setVisibility(View.GONE);
			}
			if (hasTwo) {
				addPhotoLabel2.setVisibility(View.VISIBLE);
			} else {
				addPhotoLabel2.setVisibility(View.GONE);
			}
			if (hasThree) {
				addPhotoLabel3.setVisibility(View.VISIBLE);
			} else {
				addPhotoLabel3.setVisibility(View.GONE);
			}
			// Tapping the first view always replaces position 0, while the second and third views
			// pick the first free position.
			photoView1.setOnClickListener(this::retakeFirstPhoto);
			photoView2.setOnClickListener(this::pickSecondPhoto);
			photoView3.setOnClickListener(this::pickThirdPhoto);
		}
		fragmentHost.setVisibility(View.VISIBLE);
	}

	/**
	 * Resumes the preview one second later on the main looper; resumeScanning does nothing if the
	 * scanner was closed in between.
	 */
	private void scheduleScannerRestart() {
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(() -> resumeScanning(), 1000);
	}

	/**
	 * Handles the cropper result: the cropped image is streamed to the file cache as a JPEG part,
	 * and on success its file id goes into currentState.photos at photoSlot. The stream is closed
	 * in both callbacks because the upload reads it after this method returns.
	 */
	@Override
	protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				Uri resultUri = result.getUri();
				InputStream stream;
				try {
					stream = getContentResolver().openInputStream(resultUri);
				} catch (FileNotFoundException e) {
					messageHandler.showError("Cannot read the image file. File Not Found");
					return;
				}
				// A null stream is reported instead of being uploaded.
				if (stream == null) {
					messageHandler.showError("Cannot read the image file. Invalid data stream");
					return;
				}

				FileCacheService cacheService = initState().loadingDialog.createService(FileCacheService.class);
				MultipartBody.Part part = FileUtils.streamPart("driver.jpeg", stream, "image/jpeg");

				Call<FileInfo> call = cacheService.uploadAttachment(fileCacheId, part);

				new ApiCallback<FileInfo>(call, initState(), this) {
					@Override
					public void onError(int code, String message) {
						try {
							stream.close();
						} catch (Exception ex) {
							// Ignore
						}
						messageHandler.showError(message);
						photoSlot = 0;
					}

					@Override
					public void onSuccess(FileInfo info) {
						try {
							stream.close();
						} catch (Exception ex) {
							// Ignore
						}
						// Remembered so showPoint can later show this photo from the local file.
						photoUris.put(info.id, resultUri);
						// Slot 0 replaces the first photo or creates it. Slots 1 and 2 append
						// while the list is shorter than the slot needs, and replace otherwise.
						// Example: with one photo and slot 1, size is 1, so the id is appended,
						// size becomes 2 and label 2 is shown.
						switch (photoSlot) {
							case 0:
								if (currentState.photos.isEmpty()) {
									currentState.photos.add(info.id);
								} else {
									currentState.photos.set(0, info.id);
								}
								addPhotoLabel1.setVisibility(View.VISIBLE);
								RequestManagers.forFragmentActivity(PatrollingActivity.this).load(resultUri).into(photoView1);
								break;
							case 1:
								if (currentState.photos.size() < 2) {
									currentState.photos.add(info.id);
									if (currentState.photos.size() == 2) {
										addPhotoLabel2.setVisibility(View.VISIBLE);
									} else {
										addPhotoLabel1.setVisibility(View.VISIBLE);
									}
								} else {
									currentState.photos.set(1, info.id);
								}
								RequestManagers.forFragmentActivity(PatrollingActivity.this).load(resultUri).into(photoView2);
								break;
							case 2:
								if (currentState.photos.size() < 3) {
									currentState.photos.add(info.id);
									if (currentState.photos.size() == 3) {
										addPhotoLabel3.setVisibility(View.VISIBLE);
									} else if (currentState.photos.size() == 2) {
										addPhotoLabel2.setVisibility(View.VISIBLE);
									} else {
										addPhotoLabel1.setVisibility(View.VISIBLE);
									}
								} else {
									currentState.photos.set(2, info.id);
								}
								RequestManagers.forFragmentActivity(PatrollingActivity.this).load(resultUri).into(photoView3);
								break;
						}
					}
				};
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE && result != null) {
				Exception error = result.getError();
				messageHandler.showError(error.getMessage());
			}
		}
	}

	/**
	 * Back closes the scanner first, then an open point detail, dropping any unsubmitted scan, and
	 * only then leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (codeScanner != null) {
			codeScanner.releaseResources();
			fragmentHost.removeAllViews();
			fragmentHost.setVisibility(View.GONE);
			codeScanner = null;
		} else if (currentState != null) {
			currentState = null;
			fragmentHost.setVisibility(View.GONE);
			visitedDate = null;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Only the action button opens the scanner overlay; startScanner may ask for camera permission
	 * instead of starting.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == android.R.id.button1) {
			// Open scanner
			View fragView = getLayoutInflater().inflate(R.layout.fragment_patrolling_barcode, null);
			fragmentHost.removeAllViews();
			fragmentHost.addView(fragView);
			codeScannerView = fragView.findViewById(android.R.id.icon1);
			fragView.findViewById(android.R.id.button1)
					.setOnClickListener(this::closeScanner);
			fragmentHost.setVisibility(View.VISIBLE);
			startScanner();
		}
	}

	/**
	 * Restores the patrol and file cache id saved by onSaveInstanceState, creates a file cache if
	 * none exists and sets up the pager. It then loads a specific patrol when patrollingId is
	 * given, otherwise the society's current patrols.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patrolling);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		long pid = intent.getLongExtra("patrollingId", 0);
		societyId = intent.getLongExtra("societyId", 0);

		statusText = findViewById(android.R.id.text2);
		pointPager = findViewById(android.R.id.list);
		actionButton = findViewById(android.R.id.button1);
		mapView = findViewById(R.id.mapView);
		fragmentHost = findViewById(R.id.fragmentHost);

		messageHandler = new ErrorHandler(this);

		if (savedInstanceState != null) {
			patrolling = (Patrolling) savedInstanceState.getSerializable("patrolling");
			fileCacheId = savedInstanceState.getLong("fileCacheId");
		}

		// A cache must exist before photos can be uploaded or the patrol saved. Creation is
		// asynchronous, so fileCacheId stays 0 until it returns.
		if (fileCacheId <= 0) {
			FileCacheService cacheService = initState().loadingDialog.createService(FileCacheService.class);

			Call<Long> call = cacheService.createFileCache();

			new ApiCallback<Long>(call, initState(), this) {
				@Override
				public void onError(int code, String message) {
					messageHandler.showError(message);
				}

				@Override
				public void onSuccess(Long result) {
					fileCacheId = result;
				}
			};
		}

		// MapView needs the lifecycle calls forwarded, here and in onResume, onPause and
		// onSaveInstanceState.
		mapView.onCreate(savedInstanceState);

		actionButton.setOnClickListener(this);

		// Show Patrolling Screen
		pointPager.setOffscreenPageLimit(3);
		final float pageMarginPx =
				getResources().getDimension(R.dimen.viewpager_item_margin);
		final float nextItemVisiblePx = getResources().getDimension(R.dimen.viewpager_next_item_visible);
		// Distance each side page is pulled in: the margin plus the visible part of the neighbour.
		// Example: a margin of 16 px and 24 px visible give 40 px.
		final float pageOffsetPx = pageMarginPx + nextItemVisiblePx;
		ViewPager2.PageTransformer pageTransformer = (page, position) ->
				applyPageTransform(pageOffsetPx, page, position);
		SocietyResidentDashboardFragment.SpacingItemDecoration spacingItemDecoration =
				new SocietyResidentDashboardFragment.SpacingItemDecoration((int) nextItemVisiblePx);
		pointPager.setPageTransformer(pageTransformer);
		pointPager.addItemDecoration(spacingItemDecoration);
		pointPager.setOnClickListener(this);

		PatrollingApi patrollingApi = initState().loadingDialog.createService(PatrollingApi.class);
		if (pid > 0) {
			Call<Patrolling> call = patrollingApi.getPatrol(societyId, pid);
			new ApiCallback<Patrolling>(call, initState(), this) {
				@Override
				public void onError(int code, String message) {
					messageHandler.showError(message);
				}

				@Override
				public void onSuccess(Patrolling patrolling1) {
					showPatrolling(patrolling1);
				}
			};
		} else {
			Call<List<Patrolling>> call = patrollingApi.getCurrentPatrols(societyId);
			new ApiCallback<List<Patrolling>>(call, initState(), this) {
				@Override
				public void onError(int code, String message) {
					messageHandler.showError(message);
				}

				@Override
				public void onSuccess(List<Patrolling> result) {
					// No patrol ends the screen and one is shown directly. Several show a picker
					// overlay, and choosing one shows it and closes the picker.
					if (result.isEmpty()) {
						Toast.makeText(PatrollingActivity.this, "No active patrolling configuration.", Toast.LENGTH_SHORT).show();
						finish();
					} else if (result.size() == 1) {
						showPatrolling(result.get(0));
					} else {
						View fragView = getLayoutInflater().inflate(R.layout.fragment_patrolling_picker, null);
						fragmentHost.removeAllViews();
						fragmentHost.addView(fragView);
						ListView listView = fragView.findViewById(android.R.id.list);
						PatrollingListAdapter adapter = new PatrollingListAdapter(PatrollingActivity.this);
						listView.setAdapter(adapter);
						adapter.setSourceItems(result);
						adapter.notifyDataSetChanged();
						fragmentHost.setVisibility(View.VISIBLE);
						listView.setOnItemClickListener((parent, itemView, position, id) -> {
							Patrolling patrolling = adapter.getItem(position);
							showPatrolling(patrolling);
							fragmentHost.setVisibility(View.GONE);
						});
					}
				}
			};
		}
		// Only fetchLocation uses this, and that runs after user actions, so creating it last is
		// enough.
		locationClient = new LocationFinder(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_patroling, menu);
		this.menu = menu;
		updateMenu();
		return true;
	}

	/**
	 * Cancel asks for confirmation and then completes the patrol through completePatrolling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_cancel) {
			DialogUtils.showMessageDialog(this, getString(R.string.confirmation), getString(R.string.are_you_sure),
					true, this::completePatrolling);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	/**
	 * Request code 40 is the camera and code 3 is location. A location grant either checks GPS for
	 * an opened point or fetches the location for a submit, as awaitingLocationPermission tells. A
	 * denied submit still records the visit and saves without coordinates.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 40 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (cameraPermissionPending) {
				startScanner();
			}
		} else if (requestCode == 3) {
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (awaitingLocationPermission) {
					checkGpsEnabled();
				} else {
					fetchLocation();
				}
			} else {
				if (awaitingLocationPermission) {
					awaitingLocationPermission = false;
					// Ignored by user
				} else {
					commitVisitedDate();
					finishPointWithoutLocation();
				}
			}
		}
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	/**
	 * The patrol and file cache id are saved only once a patrol is loaded, and onCreate reads them
	 * back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		if (patrolling != null) {
			outState.putSerializable("patrolling", patrolling);
			outState.putLong("fileCacheId", fileCacheId);
		}
		super.onSaveInstanceState(outState);
	}
}
