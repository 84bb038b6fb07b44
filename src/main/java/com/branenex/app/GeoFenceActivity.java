/*
 * Shows a society's geofences as clickable circles on a Google map and lets the user add them,
 * step through them, resize them and delete them through SocietyApi calls and an ApiTask. onCreate
 * loads the fence list and asks for the map at the same time, and drawFences only draws once both
 * exist, so whichever of the two finishes last triggers the drawing. All handlers share the fences
 * list, selectedIndex and selectedFence, and keep them pointing at the same entry. The selected
 * circle gets the selected fill and the others get the unselected fill. Radius edits from the seek
 * bar are saved after an 800 ms pause through a Handler on the main looper.
 */
package com.branenex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.branenex.model.GeoFence;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.List;

public class GeoFenceActivity extends BaseActivity implements View.OnClickListener, com.google.android.gms.maps.GoogleMap.OnCircleClickListener, LocationListener {

	/**
	 * Pairs a server fence with the circle drawn for it. The marker stays null until drawFences or
	 * the create callback adds that circle.
	 */
	private static class FenceEntry {
		GeoFence fence;
		com.google.android.gms.maps.model.Circle marker;
	}

	private boolean locationPermissionGranted;
	private long societyId;
	private TextView fenceCountText;
	private TextView coordsText;
	private TextView radiusText;
	private SeekBar radiusSeekBar;
	private Button deleteButton, prevFenceButton, nextFenceButton;
	private View increaseButton, decreaseButton;
	private MapView mapView;
	private com.google.android.gms.maps.GoogleMap googleMap;
	private final List<FenceEntry> fences = new ArrayList<>();
	/**
	 * Position of selectedFence within fences, or -1 when nothing is selected; the previous/next
	 * handlers step round the list with it.
	 */
	private int selectedIndex = -1;
	private FenceEntry selectedFence;
	private Handler handler;
	private ErrorHandler errorHandler;
	private LocationManager locationManager;
	/**
	 * Posted with a delay by the seek bar listener and cancelled on each new change, so only the
	 * last change in a burst reaches saveFence.
	 */
	private final Runnable saveRunnable = () -> saveFence();
	/**
	 * Entry whose radius edit is waiting to be saved; saveFence takes it and clears it.
	 */
	private FenceEntry pendingFence;

	/**
	 * Adds one circle per loaded fence, moves the camera to the first fence at zoom 12 and makes
	 * that fence the selection. Returns without drawing until both the map and at least one fence
	 * are present.
	 */
	private void drawFences() {
		if (googleMap == null || fences.isEmpty()) return;

		// The first fence starts out selected
		int i = 0;
		for (FenceEntry fc : fences) {
			com.google.android.gms.maps.model.CircleOptions circleOptions = new com.google.android.gms.maps.model.CircleOptions();
			circleOptions.center(new LatLng(fc.fence.latitude, fc.fence.longitude));
			circleOptions.radius(fc.fence.radiusMeter);
			circleOptions.strokeColor(Color.BLACK);
			// i is 0 only on the first pass, so only fences.get(0) gets the selected fill, which
			// matches selectedIndex 0 below.
			if (i != 0) {
				circleOptions.fillColor(0x304E4E4E); // Unselected fill
			} else {
				circleOptions.fillColor(0xF0FF6C11); // Selected fill
			}
			circleOptions.strokeWidth(1);
			circleOptions.clickable(true);
			fc.marker = googleMap.addCircle(circleOptions);
			// The tag is how onCircleClick maps a clicked circle back to its fence.
			fc.marker.setTag(fc.fence);
			i = 1;
		}
		FenceEntry firstFence = fences.get(0);
		LatLng center = new LatLng(firstFence.fence.latitude, firstFence.fence.longitude);
		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(center, 12f));
		selectedIndex = 0;
		selectedFence = fences.get(selectedIndex);
		updateFenceViews();
	}

	/**
	 * Receives the map from getMapAsync, turns on the my-location layer if permission was already
	 * granted, and draws any fences already loaded.
	 */
	private void setupMap(com.google.android.gms.maps.GoogleMap googleMap) {
		this.googleMap = googleMap;

		if (locationPermissionGranted) {
			googleMap.setMyLocationEnabled(true);
		}

		googleMap.setOnCircleClickListener(this);
		runOnUiThread(() -> drawFences());
	}

	/**
	 * Sends the pending entry's current values with updateGeoFence. Clearing pendingFence first
	 * means a later edit starts a new pending entry instead of reusing this one. Failures go to
	 * errorHandler; success shows a "Saved" toast.
	 */
	private void saveFence() {
		SocietyApi api = initState().retrofit.create(SocietyApi.class);
		// Sends the fence whose radius was changed, even if the selection moved during the wait.
		FenceEntry entry = pendingFence;
		pendingFence = null;
		retrofit2.Call call = api.updateGeoFence(societyId, entry.fence.id, entry.fence);
		new ApiCallback<GeoFence>(call, initState(), null) {
			@Override
			public void onError(int code, String error) {
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(GeoFence result) {
				Toast.makeText(GeoFenceActivity.this, "Saved", Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Syncs the info panel with selectedFence. With no selection it blanks the texts and hides the
	 * seek bar, delete and plus/minus controls; otherwise it shows coordinates to six decimals,
	 * the radius and a 1-based number on the delete button, e.g. selectedIndex 2 gives "Delete
	 * Fence#3".
	 */
	private void updateFenceViews() {
		if (selectedFence == null) {
			coordsText.setText("");
			radiusText.setText("");
			radiusSeekBar.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			increaseButton.setVisibility(View.INVISIBLE);
			decreaseButton.setVisibility(View.INVISIBLE);
			return;
		}
		radiusSeekBar.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
		increaseButton.setVisibility(View.VISIBLE);
		decreaseButton.setVisibility(View.VISIBLE);
		coordsText.setText(String.format("Lat: %.6f, Lng: %.6f", selectedFence.fence.latitude, selectedFence.fence.longitude));
		radiusText.setText("Radius: " + selectedFence.fence.radiusMeter + " meter");
		// If this fires onProgressChanged, the value already equals the stored radius, so no save
		// is scheduled for radii of 5 or more.
		radiusSeekBar.setProgress(selectedFence.fence.radiusMeter);
		deleteButton.setText("Delete Fence#" + (selectedIndex + 1));
	}

	@Override
	public void onCircleClick(com.google.android.gms.maps.model.Circle marker) {
		GeoFence fence = (GeoFence) marker.getTag();
		if (fence == null) return;
		if (selectedFence != null) {
			selectedFence.marker.setFillColor(0x304E4E4E); // Unselected fill
		}
		int i = 0;
		for (FenceEntry fc : fences) {
			if (fence.id == fc.fence.id) {
				selectedFence = fc;
				fc.marker.setFillColor(0xF0FF6C11); // Selected fill
				break;
			}
			i++;
		}
		// i counts the entries passed before the match, so it equals the match's index in fences.
		selectedIndex = i;
		updateFenceViews();
	}

	@Override
	public void onClick(View view) {
		// Dispatches on view id: create, radius minus or plus one, previous or next fence, and
		// delete.
		int id = view.getId();
		if (id == android.R.id.button1) { //CreateButton
			// New fences are placed at the current camera target with a 25 m radius, so the map
			// must already be set.
			if (googleMap == null) return;
			CameraPosition position = googleMap.getCameraPosition();
			GeoFence fence = new GeoFence();
			fence.societyId = societyId;
			fence.enabled = true;
			fence.radiusMeter = 25;
			fence.latitude = position.target.latitude;
			fence.longitude = position.target.longitude;

			SocietyApi api = initState().retrofit.create(SocietyApi.class);
			retrofit2.Call call = api.addGeoFence(societyId, fence);
			new ApiCallback<GeoFence>(call, initState(), this) {
				@Override
				public void onError(int code, String error) {
					errorHandler.showError(error);
				}

				@Override
				public void onSuccess(GeoFence result) {
					// Draws the fence returned by the server already selected, appends it and
					// selects it at the last index; the previous/next buttons appear once there
					// are two or more fences.
					com.google.android.gms.maps.model.CircleOptions circleOptions = new com.google.android.gms.maps.model.CircleOptions();
					circleOptions.center(new LatLng(result.latitude, result.longitude));
					circleOptions.radius(result.radiusMeter);
					circleOptions.strokeColor(Color.BLACK);
					circleOptions.fillColor(0xF0FF6C11); // Selected fill
					circleOptions.strokeWidth(1);
					circleOptions.clickable(true);
					com.google.android.gms.maps.model.Circle marker = googleMap.addCircle(circleOptions);
					marker.setTag(result);

					FenceEntry entry = new FenceEntry();
					entry.fence = result;
					entry.marker = marker;
					if (selectedFence != null) {
						selectedFence.marker.setFillColor(0x304E4E4E); // Unselected fill
					}
					selectedFence = entry;
					fences.add(entry);

					selectedIndex = fences.size() - 1;
					updateFenceViews();

					fenceCountText.setText(fences.size() + " Fence(s) configured.");
					if (fences.size() > 1) {
						prevFenceButton.setVisibility(View.VISIBLE);
						nextFenceButton.setVisibility(View.VISIBLE);
					}
				}
			};
		} else if (id == R.id.previousButton) {
			// The minus and plus buttons move the seek bar by one metre within 5 to 1000, and the
			// change then goes through onProgressChanged just as a drag would.
			int progress = radiusSeekBar.getProgress();
			if (progress > 5) {
				radiusSeekBar.setProgress(progress - 1);
			}
		} else if (id == R.id.nextButton) {
			int progress = radiusSeekBar.getProgress();
			if (progress < 1000) {
				radiusSeekBar.setProgress(progress + 1);
			}
		} else if (id == R.id.nbmButton1) {
			// Steps back with wraparound, e.g. index 0 of 3 fences becomes 2. The old index is
			// kept so its circle can be unpainted after the switch.
			if (selectedIndex < 0) return;
			int index = selectedIndex;
			selectedIndex--;
			if (selectedIndex < 0) selectedIndex = fences.size() - 1;
			selectedFence = fences.get(selectedIndex);
			updateFenceViews();
			fences.get(index).marker.setFillColor(0x304E4E4E); // Unselected fill
			fences.get(selectedIndex).marker.setFillColor(0xF0FF6C11); // Selected fill
		} else if (id == R.id.nbmButton2) {
			// Steps forward with wraparound, e.g. index 2 of 3 fences becomes 0.
			if (selectedIndex < 0) return;
			int index = selectedIndex;
			selectedIndex++;
			if (selectedIndex >= fences.size()) selectedIndex = 0;
			selectedFence = fences.get(selectedIndex);
			updateFenceViews();
			fences.get(index).marker.setFillColor(0x304E4E4E); // Unselected fill
			fences.get(selectedIndex).marker.setFillColor(0xF0FF6C11); // Selected fill
		} else if (id == R.id.nbmButton3) { //DeleteButton
			if (selectedFence == null) return;
			// The entry is captured now because selectedFence may point elsewhere by the time the
			// response arrives.
			final FenceEntry deletedFence = selectedFence;
			String resourcePath = "rest/societies/" + societyId + "/fence/" + selectedFence.fence.id;
			new ApiTask(resourcePath, initState(), this) {
				@Override
				protected void onError(int code, String error) {
					errorHandler.showError(error);
				}

				@Override
				protected void onSuccess() {
					Toast.makeText(GeoFenceActivity.this, "Deleted successfully", Toast.LENGTH_SHORT).show();
					// Removes the circle and entry of the fence that was deleted, even when the
					// selection changed while the request was pending.
					selectedFence.marker.setFillColor(0x304E4E4E); // Unselected fill
					deletedFence.marker.remove();
					// If other fences remain, the deleted entry is dropped and the first remaining
					// fence becomes the selection. If this was the only fence, the list is emptied
					// and nothing is selected. The previous/next buttons hide once at most one
					// fence is left.
					if (fences.size() > 1) {
						fences.remove(deletedFence);
						if (fences.size() == 1) {
							prevFenceButton.setVisibility(View.INVISIBLE);
							nextFenceButton.setVisibility(View.INVISIBLE);
						}
						selectedFence = fences.get(0);
						selectedIndex = 0;
						selectedFence.marker.setFillColor(0xF0FF6C11); // Selected fill
					} else {
						prevFenceButton.setVisibility(View.INVISIBLE);
						nextFenceButton.setVisibility(View.INVISIBLE);
						selectedIndex = -1;
						selectedFence = null;
						fences.clear();
					}
					updateFenceViews();
					fenceCountText.setText(fences.size() + " Fence(s) configured.");
				}
			};
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_geo_fence);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Falls back to 0 when the intent carries no societyId.
		societyId = getIntent().getLongExtra("societyId", 0L);

		fenceCountText = findViewById(android.R.id.text1);
		radiusText = findViewById(R.id.label1);
		radiusSeekBar = findViewById(R.id.label2);
		coordsText = findViewById(android.R.id.text2);
		deleteButton = findViewById(R.id.nbmButton3);
		prevFenceButton = findViewById(R.id.nbmButton1);
		nextFenceButton = findViewById(R.id.nbmButton2);
		increaseButton = findViewById(R.id.nextButton);
		decreaseButton = findViewById(R.id.previousButton);

		mapView = findViewById(R.id.image2);
		// MapView needs its lifecycle calls forwarded, which this call and the overrides further
		// down provide.
		mapView.onCreate(savedInstanceState);

		// Matches the 25 m radius that new fences are created with.
		radiusSeekBar.setProgress(25);

		errorHandler = new ErrorHandler(this);
		handler = new Handler(getMainLooper());
		findViewById(android.R.id.button1).setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		prevFenceButton.setOnClickListener(this);
		nextFenceButton.setOnClickListener(this);
		increaseButton.setOnClickListener(this);
		decreaseButton.setOnClickListener(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION
			}, 3);
		} else {
			locationPermissionGranted = true;
		}
		mapView.getMapAsync(googleMap -> setupMap(googleMap));

		SocietyApi api = initState().retrofit.create(SocietyApi.class);
		retrofit2.Call call = api.listGeoFences(societyId);
		new ApiCallback<List<GeoFence>>(call, initState(), this) {
			@Override
			public void onError(int code, String error) {
				errorHandler.showError(error);
			}

			@Override
			public void onSuccess(List<GeoFence> fenceList) {
				// Wraps each fence in an entry without a marker and passes the list to drawFences,
				// which adds the circles if the map is ready.
				fenceCountText.setText(fenceList.size() + " Fence(s) configured.");
				if (fenceList.size() > 1) {
					prevFenceButton.setVisibility(View.VISIBLE);
					nextFenceButton.setVisibility(View.VISIBLE);
				}
				for (GeoFence fence : fenceList) {
					FenceEntry entry = new FenceEntry();
					entry.fence = fence;
					fences.add(entry);
				}
				drawFences();
				// With no fences to centre on, asks for one GPS fix so onLocationChanged can
				// centre the map on the device. This is skipped when neither fine nor coarse
				// location is granted.
				if (fences.isEmpty()) {
					if (ContextCompat.checkSelfPermission(GeoFenceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(GeoFenceActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					// A null looper delivers the callback on the calling thread's looper.
					locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, GeoFenceActivity.this, null);
				}
			}
		};
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Values under 5 are pushed back to 5 by a second setProgress, which runs this
				// listener again with 5.
				if (selectedFence == null) return;
				if (i < 5) {
					getActivity().runOnUiThread(() -> resetToMinimum());
					return;
				}
				radiusText.setText("Radius: " + i + " meter");
				// Only a real change schedules a save. If a different fence still has an unsaved
				// edit, that edit is sent at once so replacing pendingFence does not drop it. The
				// new edit then waits 800 ms, so dragging through 30, 31 and 32 saves only 32.
				if (selectedFence.fence.radiusMeter != i) {
					selectedFence.fence.radiusMeter = i;
					selectedFence.marker.setRadius(i);
					// Save once the radius stops changing
					handler.removeCallbacks(saveRunnable);
					if (pendingFence != null && pendingFence != selectedFence) saveFence();
					pendingFence = selectedFence;
					handler.postDelayed(saveRunnable, 800);
				}
			}

			private void resetToMinimum() {
				radiusSeekBar.setProgress(5);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isDestroyed() || googleMap == null) return;
		LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
		googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(center, 12f));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Handles only the request with code 3 from onCreate. On a grant it enables the
		// my-location layer now if the map is already set; otherwise setupMap enables it later.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 3) return;

		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			locationPermissionGranted = true;
			if (googleMap != null) {
				googleMap.setMyLocationEnabled(true);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		// nothing to implement
	}

	@Override
	public void onProviderDisabled(String provider) {
		// nothing to implement
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing to implement
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Lets the MapView store its state in the bundle that onCreate passes back to it.
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		mapView.onStart();
		super.onStart();
	}

	@Override
	public void onStop() {
		mapView.onStop();
		super.onStop();
	}
}
