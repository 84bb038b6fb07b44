/*
 * Lets a user view and edit one patrolling configuration of a society. It covers the
 * configuration's name, its start time or ad-hoc mode, its day frequency and repeat settings, and
 * its points with their QR codes, map locations and names. onCreate loads the configuration using
 * the society and config ids from the intent. Each edit changes the in-memory config and calls
 * saveConfig, which sends the whole object, replaces config with the server's reply and redraws
 * the screen through updateDetails and refreshPoints. Selecting a point opens a details box whose
 * QR image and map marker follow selectedPoint, and every lifecycle callback is passed on to the
 * MapView.
 */
package com.branenex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiCallback;
import app.api.PatrollingApi;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.branenex.model.PatrollingConfig;
import com.branenex.model.PatrollingPoint;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;

public class EditPatrollingActivity extends BaseActivity implements View.OnClickListener {
	private long configId;
	private long societyId;
	/**
	 * Null until the initial fetch succeeds, which is why most click handlers and the switch
	 * listener check it first.
	 */
	private PatrollingConfig config;
	/**
	 * The point shown in the details box; null means no point is selected, and the back key clears
	 * it before leaving the screen.
	 */
	private PatrollingPoint selectedPoint;
	private LinearLayout pointsLayout;
	private TextView timeText;
	private TextView nameText;
	private TextView frequencyText;
	private TextView repeatText;
	private SwitchCompat repeatSwitch;
	private View detailsBox;
	private TextView areaLabel;
	private ImageView pointImage;
	private MapView mapView;
	private GoogleMap map;
	private ErrorHandler errorNotifier;
	/**
	 * Set by addPoint so that the refreshPoints run after the save reply selects the newly
	 * appended point, which is last in the list.
	 */
	private boolean selectLastPoint;
	/**
	 * 0 requests a PDF of all points; otherwise it holds the id of the one point to print. It is
	 * set just before requestQrDownload.
	 */
	private long pdfPointId = 0;

	/**
	 * Chooses the title and file name from pdfPointId and always sends the pointId query
	 * parameter. For example, society 5, config 12 and pointId 0 give
	 * "/rest/societies/5/patrolling/config/12/points/pdf?pointId=0" saved as
	 * PatrollingQRPoints.pdf.
	 */
	private void downloadQrPdf() {
		final String title;
		final String fileName;
		if (pdfPointId > 0) {
			title = "Patrolling QR";
			fileName = "PatrollingQR.pdf";
		} else {
			title = "All Patrolling QR Points";
			fileName = "PatrollingQRPoints.pdf";
		}
		final String apiPath = String.format(Locale.US, "/rest/societies/%1$d/patrolling/config/%2$d/points/pdf?pointId=%3$d",
				societyId, configId, pdfPointId);
		DialogUtils.downloadFile(this, initState(), errorNotifier, apiPath, fileName, title);
	}

	/**
	 * Records that a download is waiting on the storage permission prompt, so a permission result
	 * only starts a download this screen asked for.
	 */
	private boolean awaitingStorageResult = false;
	/**
	 * Without write permission it requests it under code 8 and returns; the download then resumes
	 * in onRequestPermissionsResult.
	 */
	private void requestQrDownload() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			awaitingStorageResult = true;
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 8);
			return;
		}
		downloadQrPdf();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Downloads only when the first result is a grant; if the user denies, the flag stays set
		// and nothing is downloaded.
		if (requestCode == 8 && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
				awaitingStorageResult) {
			awaitingStorageResult = false;
			downloadQrPdf();
		}
	}

	/**
	 * Only hides the box; the map and QR image keep their last contents until another point is
	 * selected.
	 */
	private void clearSelection() {
		selectedPoint = null;
		detailsBox.setVisibility(View.GONE);
	}

	/**
	 * Issues the request for this configuration's path through ApiTask. On success it sends the
	 * same local "action" broadcast with code 69 that saveConfig sends, shows a toast and closes
	 * the screen.
	 */
	private void deleteConfig() {
		String path = "rest/societies/" + societyId + "/patrolling/config/" + configId;
		new ApiTask(path, initState(), this) {
			@Override
			protected void onError(int status, String message) {
				errorNotifier.showError(message);
			}

			@Override
			protected void onSuccess() {
				Intent intent = new Intent("action");
				intent.putExtra("code", 69);
				LocalBroadcastManager.getInstance(EditPatrollingActivity.this.getActivity()).sendBroadcast(intent);
				Toast.makeText(EditPatrollingActivity.this, "Configuration Deleted", Toast.LENGTH_SHORT).show();
				EditPatrollingActivity.this.finish();
			}
		};
	}

	/**
	 * Asks for the name of a new point and adds it to the configuration.
	 * @param button Button which was clicked
	 */
	private void addPoint(View button) {
		DialogUtils.showTextInputDialog(this, "New Patrolling Point", "Enter name of new point", InputType.TYPE_CLASS_TEXT,
				new DialogUtils.TextInputListener() {
			@Override
			public void onTextCancelled() { }

			@Override
			public void onTextEntered(String text) {
				// Empty names are ignored. Otherwise the point gets the placeholder uniqueId
				// "unknown", is appended locally, and the whole list is saved.
				if (!text.isEmpty()) {
					PatrollingPoint p = new PatrollingPoint();
					p.name = text;
					p.uniqueId = "unknown";
					config.points.add(p);
					selectLastPoint = true;
					saveConfig();
				}
			}
		});
	}

	/**
	 * Called from getMapAsync once the map is ready; the marker can only be drawn after this.
	 */
	private void setMap(GoogleMap gmap) {
		map = gmap;
		updateMarker();
	}

	/**
	 * Rebuilds one row per point, then the add-new row. Each row carries its point as a tag, so
	 * the click selects that point. Because saveConfig replaces config with new objects, the old
	 * selectedPoint is stale, so it is matched again by id and rebound.
	 */
	private void refreshPoints() {
		pointsLayout.removeAllViews();
		View button;
		LayoutInflater inf = getLayoutInflater();
		PatrollingPoint restorePoint = null;
		long oldId = 0;
		if (selectedPoint != null) {
			oldId = selectedPoint.id;
		}
		for (PatrollingPoint point : config.points) {
			View v = inf.inflate(R.layout.simple_list_item_black_1, pointsLayout, false);
			TextView text1 = v.findViewById(android.R.id.text1);
			text1.setText(point.name);
			v.setTag(point);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View selection) {
					selectPoint((PatrollingPoint) selection.getTag());
				}
			});
			pointsLayout.addView(v);
			// If the old selection has id 0, every point matches and the last one wins. For
			// example, with points of id 4 and 7, restorePoint ends as the point with id 7.
			if (selectedPoint != null && (oldId == point.id || oldId == 0)) {
				restorePoint = point;
			}
		}
		button = inf.inflate(R.layout.add_new_list_entry, pointsLayout, false);
		button.setOnClickListener(this::addPoint);
		pointsLayout.addView(button);
		if (restorePoint != null) {
			selectedPoint = restorePoint;
			updatePointDetails();
		}
		// Runs after the restore, so a point just added through addPoint takes over the selection
		// and the details box opens on it.
		if (selectLastPoint) {
			selectLastPoint = false;
			selectPoint(config.points.get(config.points.size() - 1));
		}
	}

	/**
	 * Sends the whole config, including every point, in one update. On success, config becomes the
	 * server's copy, the screen redraws, a local "action" broadcast with code 69 goes out and a
	 * toast confirms; on failure the message is shown.
	 */
	private void saveConfig() {
		Call<PatrollingConfig> call =
				initState().retrofit.create(PatrollingApi.class).updateConfig(societyId, config);
		new ApiCallback<PatrollingConfig>(call, initState(), this) {
			@Override
			public void onError(int code, String message) {
				errorNotifier.showError(message);
			}

			@Override
			public void onSuccess(PatrollingConfig result) {
				config = result;
				updateDetails();
				Intent intent = new Intent("action");
				intent.putExtra("code", 69);
				LocalBroadcastManager.getInstance(EditPatrollingActivity.this.getActivity()).sendBroadcast(intent);
				Toast.makeText(EditPatrollingActivity.this, getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
			}
		};
	}

	private void updateDetails() {
		nameText.setText(config.name);
		// A negative startMinute marks ad-hoc mode. Unchecking the switch here runs its listener,
		// which zeroes a still-positive repeatMinute and saves again.
		if (config.startMinute < 0) {		// Ad-hoc
			timeText.setText("Ad Hoc");
			frequencyText.setText("N/A");
			repeatSwitch.setChecked(false);
			repeatSwitch.setEnabled(false);
			repeatText.setVisibility(View.GONE);
		} else {
			DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
			Calendar date = Calendar.getInstance();
			// startMinute counts minutes past midnight: 570 gives hour 9 and minute 30, which is
			// formatted as a short time in the device locale.
			int hour = config.startMinute / 60;
			int mins = config.startMinute % 60;
			date.set(Calendar.HOUR_OF_DAY, hour);
			date.set(Calendar.MINUTE, mins);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);
			timeText.setText(sdf.format(date.getTime()));
			// repeatDays 0 and 1 both show "Everyday" and 2 shows "Alternate Day"; any larger
			// value shows the number, so 5 gives "5 Days".
			switch (config.repeatDays) {
				case 0:
				case 1:
					frequencyText.setText("Everyday");
					break;
				case 2:
					frequencyText.setText("Alternate Day");
					break;
				default:
					frequencyText.setText(config.repeatDays + " Days");
			}
			repeatSwitch.setEnabled(true);
			if (config.repeatMinute > 0) {
				repeatSwitch.setChecked(true);
				repeatText.setVisibility(View.VISIBLE);
				if (config.repeatTimes > 1) {
					// repeatMinute is converted to seconds for formatDuration. For example, 30
					// minutes with repeatTimes 3 reads as the formatted 1800 seconds followed by
					// ", 3 times".
					repeatText.setText("Repeat after " + DialogUtils.formatDuration(config.repeatMinute * 60) +
							", " + config.repeatTimes + " times");
				} else {
					repeatText.setText("Repeat once after " + DialogUtils.formatDuration(config.repeatMinute * 60));
				}
			} else {
				repeatSwitch.setChecked(false);
				repeatText.setVisibility(View.GONE);
			}
		}
		refreshPoints();
	}

	private void updateMarker() {
		// Does nothing until the map has arrived through setMap.
		if (map == null) {
			return;
		}
		LatLng loc = new LatLng(selectedPoint.latitude, selectedPoint.longitude);
		MarkerOptions marker = new MarkerOptions().position(loc);
		marker.title(selectedPoint.name);
		// Clearing first leaves exactly one marker, for the selected point, at zoom 16.
		map.clear();
		map.addMarker(marker);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
		// Tapping the map opens LocationPickerActivity at the point's current position; the picked
		// place comes back through onDeferredActivityResult under DEFAULT_DEFERRED_CALLBACK.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng location) {
				Intent intent = new Intent(EditPatrollingActivity.this, LocationPickerActivity.class);
				intent.putExtra("lat", selectedPoint.latitude);
				intent.putExtra("lng", selectedPoint.longitude);
				intent.putExtra("marker", selectedPoint.name);
				startActivityForResult(intent, DEFAULT_DEFERRED_CALLBACK);
			}
		});
	}

	private void selectPoint(PatrollingPoint point) {
		selectedPoint = point;
		updatePointDetails();
		Animation up = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
		findViewById(R.id.scrollView).startAnimation(up);
		detailsBox.setVisibility(View.VISIBLE);
	}

	private void updatePointDetails() {
		areaLabel.setText(selectedPoint.name);
		// Encodes the point's uniqueId as a 120x120 QR bitmap.
		net.glxn.qrgen.android.QRCode q = net.glxn.qrgen.android.QRCode.from(selectedPoint.uniqueId);
		Bitmap bitmap = q.withSize(120, 120).bitmap();
		pointImage.setImageBitmap(bitmap);
		// The map is fetched asynchronously, so the marker appears only once setMap runs.
		mapView.getMapAsync(map -> setMap(map));
	}

	private void showRepeatDialog() {
		DialogUtils.showTwoFieldInputDialog(this, "Day Repeat",
				"Enter duration in minutes after which patrolling should be repeated, and number of times it should be repeated.",
				InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER,
				config.repeatMinute + "", config.repeatTimes+"", "Duration(Minutes)", "Number of times to repeat",
				new DialogUtils.TwoFieldInputListener() {
					@Override
					public void onInput(String value, String occurrences) {
						// An empty duration counts as 0 and unparseable text leaves config
						// unchanged. The integer parser reads a leading number, so "45abc" gives
						// 45.
						int mins = 0;
						if (!value.isEmpty()) {
							try {
								mins = Objects.requireNonNull(NumberFormat.getIntegerInstance().parse(value)).intValue();
							} catch (ParseException|NullPointerException e) {
								errorNotifier.showError("Invalid duration value");
								return;
							}
						}
						// A zero or negative duration saves nothing. The switch is turned back off
						// only when no repeat is stored, so it stays in line with config.
						if (mins <= 0) {
							if (config.repeatMinute <= 0) {
								repeatSwitch.setChecked(false);
							}
							return;
						}
						config.repeatMinute = mins;

						// If the count is empty or fails to parse, the previous repeatTimes is
						// kept.
						if (!occurrences.isEmpty()) {
							try {
								config.repeatTimes = Objects.requireNonNull(NumberFormat.getIntegerInstance().parse(occurrences)).intValue();
							} catch (ParseException | NullPointerException e) {
								// Ignore, keep previous value
							}
						}
						// The count is kept at least 1, so an entry of "0" is stored as 1.
						if (config.repeatTimes <= 0) {
							config.repeatTimes = 1;
						}

						saveConfig();
					}

					@Override
					public void onCancel() {
						// Cancelling after the switch was turned on reverts it when no repeat is
						// stored yet.
						if (config.repeatMinute <= 0) {
							repeatSwitch.setChecked(false);
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		if (selectedPoint != null) {
			clearSelection();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to the picker's own OK result while a point is selected; a missing
		// coordinate reads as 0.
		if (requestCode == DEFAULT_DEFERRED_CALLBACK && resultCode == RESULT_OK && data != null && selectedPoint != null) {
			double lat = data.getDoubleExtra("lat", 0);
			double lng = data.getDoubleExtra("lng", 0);
			// Redraws the marker and saves only when the coordinates actually changed.
			if (selectedPoint.latitude != lat || selectedPoint.longitude != lng) {
				selectedPoint.latitude = lat;
				selectedPoint.longitude = lng;
				updateMarker();
				saveConfig();
			}
		}
	}

	/**
	 * Shared by the map-click launch and the result check so the two match.
	 */
	private static final int DEFAULT_DEFERRED_CALLBACK = 35;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_patrolling);
		Toolbar tb = findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		Intent intent = getIntent();
		// A missing extra yields 0, which is still used in the fetch.
		societyId = intent.getLongExtra("societyId", 0);
		configId = intent.getLongExtra("configId", 0);
		nameText = findViewById(R.id.name);
		timeText = findViewById(R.id.time);
		frequencyText = findViewById(android.R.id.text2);
		repeatSwitch = findViewById(R.id.switch1);
		repeatText = findViewById(R.id.nbmText1);
		pointsLayout = findViewById(android.R.id.list);
		detailsBox = findViewById(R.id.detailsBox);
		areaLabel = findViewById(R.id.areaLabel);
		pointImage = findViewById(android.R.id.icon);
		mapView = findViewById(R.id.mapView);
		errorNotifier = new ErrorHandler(this);
		nameText.setOnClickListener(this);
		timeText.setOnClickListener(this);
		frequencyText.setOnClickListener(this);
		repeatText.setOnClickListener(this);
		findViewById(android.R.id.button3).setOnClickListener(this);
		findViewById(android.R.id.button2).setOnClickListener(this);
		findViewById(android.R.id.button1).setOnClickListener(this);
		findViewById(R.id.label4).setOnClickListener(this);
		areaLabel.setOnClickListener(this);
		// The MapView must receive onCreate with the saved state; the later lifecycle methods
		// forward the rest.
		mapView.onCreate(savedInstanceState);

		repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes made before the load and changes that already match the stored repeat,
				// such as the setChecked calls in updateDetails, are ignored. Checking the switch
				// opens the dialog; unchecking it zeroes repeatMinute and saves.
				if (config == null) {
					return;
				}
				if ((config.repeatMinute > 0) == isChecked)		// No change
					return;
				if (isChecked) {
					showRepeatDialog();
				} else {
					config.repeatMinute = 0;
					repeatText.setVisibility(View.GONE);
					saveConfig();
				}
			}
		});

		// Initial load; the screen is filled only when this succeeds.
		Call<PatrollingConfig> call = initState().retrofit.create(PatrollingApi.class)
				.getConfig(societyId, configId);
		new ApiCallback<PatrollingConfig>(call, initState(), this) {
			@Override
			public void onError(int code, String message) {
				errorNotifier.showError(message);
			}

			@Override
			public void onSuccess(PatrollingConfig result) {
				config = result;
				updateDetails();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_patrolling, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_delete:
				DialogUtils.showMessageDialog(this, getString(R.string.delete), getString(R.string.are_you_sure),
						true, () -> deleteConfig());
				return true;
            case R.id.action_download:
            	// Resetting to 0 selects the all-points PDF, even if a point is selected.
            	pdfPointId = 0;
            	requestQrDownload();
            	return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case android.R.id.button2:
				clearSelection();
				break;
			case R.id.name:
				if (config == null) return;
				DialogUtils.showOptionalTextInputDialog(this, "Edit Name", "", InputType.TYPE_CLASS_TEXT, config.name,
						new DialogUtils.TextInputListener() {
					@Override
					public void onTextCancelled() { }

					@Override
					public void onTextEntered(String text) {
						if (text.isEmpty()) return;
						config.name = text;
						saveConfig();
					}
				});
				break;
			case R.id.time:
				if (config == null) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				String[] options = new String[] { "Ad Hoc", "Choose Time" };
				builder.setTitle("Select Type");
				builder.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Option 0 switches to ad-hoc mode by storing -1.
						if (which == 0) {
							config.startMinute = -1;
							saveConfig();
						} else {
							int hour = 0, minute = 0;
							// The picker opens at the stored time in 12-hour mode, so 570 opens at
							// 9:30; ad-hoc or 0 opens at midnight.
							if (config.startMinute > 0) {
								hour = config.startMinute / 60;
								minute = config.startMinute % 60;
							}
							TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, selectedMinute) ->
									applyTime(view, hourOfDay, selectedMinute);
							TimePickerDialog dialog2 = new TimePickerDialog(getActivity(), R.style.DialogTheme, listener,
									hour, minute, false);
							dialog2.show();
						}
						dialog.dismiss();
					}

					private void applyTime(TimePicker view, int hour, int minute) {
						// For example, 14:15 is stored as 855 minutes.
						config.startMinute = hour * 60 + minute;
						saveConfig();
					}
				});
				builder.show();
				break;
			case android.R.id.text2:
				// Frequency cannot be changed in ad-hoc mode.
				if (config == null || config.startMinute < 0) return;
				builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				String[] freqs = new String[] { "Everyday", "Alternate Day", "3 Days", "4 Days", "5 Days", "6 Days",
						"7 Days" };
				builder.setTitle("Select Frequency");
				builder.setItems(freqs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// List positions 0 to 6 map to repeatDays 1 to 7, so "Alternate Day" at
						// position 1 stores 2; choosing the stored value saves nothing.
						int frequency = which+1;
						if (frequency != config.repeatDays) {
							config.repeatDays = frequency;
							saveConfig();
						}
					}
				});
				builder.show();
				break;
			case R.id.nbmText1:
				if (config == null) return;
				showRepeatDialog();
				break;
			case android.R.id.button1:
				DialogUtils.showMessageDialog(this, getString(R.string.confirmation), getString(R.string.are_you_sure),
						true, new DialogUtils.MessageListener() {
					@Override
					public void onAcknowledged() {
						// After confirmation, blanks the selected point's uniqueId and saves the
						// configuration.
						selectedPoint.uniqueId = "";
						saveConfig();
					}
				});
				break;
			case R.id.areaLabel:
				DialogUtils.showOptionalTextInputDialog(this, "Edit Name", "", InputType.TYPE_CLASS_TEXT,
						selectedPoint.name, new DialogUtils.TextInputListener() {
							@Override
							public void onTextCancelled() {

							}

							@Override
							public void onTextEntered(String text) {
								if (text.isEmpty()) return;
								selectedPoint.name = text;
								saveConfig();
							}
						});
				break;
			case android.R.id.button3:
				// A configuration must keep at least one point, so deleting the only point is
				// refused.
				if (config.points.size() <= 1) {
					errorNotifier.showError("Configuration must have at-least one area to patrol");
					return;
				}
				DialogUtils.showMessageDialog(this, getString(R.string.confirmation), getString(R.string.are_you_sure),
						true, new DialogUtils.MessageListener() {
					@Override
					public void onAcknowledged() {
						int confirmIndex = -1;
						int index = 0;
						// Finds the point's position by id; if none matches, nothing is removed or
						// saved.
						for (PatrollingPoint point : config.points) {
							if (point.id == selectedPoint.id) {
								confirmIndex = index;
								break;
							}
							index++;
						}
						if (confirmIndex >= 0) {
							config.points.remove(confirmIndex);
							clearSelection();
							saveConfig();
						}
					}
				});
				break;
            case R.id.label4:
                // Downloads the PDF for just the selected point.
                pdfPointId = selectedPoint.id;
                requestQrDownload();
                break;
		}
	}

	@Override
	public void onResume() {
		// Each activity lifecycle callback is passed to the MapView, which needs them to load and
		// release the map.
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onStop() {
		mapView.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
