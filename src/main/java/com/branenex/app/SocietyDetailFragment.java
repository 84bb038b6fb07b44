/*
 * Edits a society's details in a form backed by a Society object that the host supplies through
 * SocietyDetailListener. The host attaches first and the view is inflated; then onActivityCreated
 * fetches the society, fills the fields and loads its picture. The host later calls validateFields
 * and saveFields to write the edits back into that object. A map marks the society's coordinates,
 * and a tap on it opens a location picker whose result can update the address through the
 * listener. Tapping the picture either asks the host for a new one or zooms it to fill the
 * container, and a tap on the zoomed view shrinks it back.
 */
package com.branenex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.branenex.model.Society;

import app.api.ApiSession;
import app.api.FilePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Edits one society through a form, shows its picture and a map marker, and expands the picture
 * full size on tap. The Society object is taken from the host in onActivityCreated, so fields stay null until
 * then.
 */
public class SocietyDetailFragment extends BaseFragment{
    /**
     * Set in onAttach and cleared in onDetach, so host callbacks only work while the fragment is
     * attached.
     */
    private SocietyDetailListener listener;
    private Society society;
    private EditText nameField, addressLine1Field, addressLine2Field, pinCodeField
            , cityField, stateField, countryField, shortNameField, registrationNoField;
    private ImageView profilePicture, expandedPicture;
    private View rootView, expandedView, shortNameBox;
    /**
     * Read from the fragment arguments. A value above zero marks an existing society, which gets a
     * server picture, a marker title and the short-name visibility rule.
     */
    private long societyId;
    /**
     * Becomes true once a local image is chosen, so later taps expand that image instead of
     * reloading the server one.
     */
    private boolean pictureChanged;
    private MapView mapView;
    /**
     * Stays null until getMapAsync delivers the map; before that, updateMap does nothing.
     */
    private GoogleMap googleMap;
    /**
     * Holds the expand or collapse animation that is running, or null. It is kept so that a new
     * tap can cancel it before starting another.
     */
    private Animator expandAnimator;
    private int animationDuration;
    public SocietyDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The host activity must implement this. It supplies the Society being edited and receives
     * requests to change the picture or update the address.
     */
    public interface SocietyDetailListener {
        void onChangePicture();
        void updateAddress(double lat, double lng);
        Society getSociety();
    }

    /**
     * Copies every form field into the shared Society object, so the host sees the edits without a
     * return value. Assumes society was set in onActivityCreated; if it was not, this throws.
     */
    void saveFields() {
        String name = nameField.getText().toString()
                , pinCode = pinCodeField.getText().toString()
                , city = cityField.getText().toString()
                , state = stateField.getText().toString()
                , country = countryField.getText().toString()
                , address1 = addressLine1Field.getText().toString()
                , address2 = addressLine2Field.getText().toString();
        society.name = name;
        society.shortName = shortNameField.getText().toString();
        society.pinCode = pinCode;
        society.city = city;
        society.state = state;
        society.country = country;
        society.addressLine1 = address1;
        society.addressLine2 = address2;
        society.registrationNo = registrationNoField.getText().toString();
        FilePicker.hideKeyboard(rootView);
    }

    /**
     * Clears the fragment's image request for the thumbnail, then shows the chosen URI in both the
     * thumbnail and the expanded view. Marking pictureChanged makes the tap handler expand this
     * image without fetching the server copy.
     */
    void setPictureUri(Uri imageUri) {
        RequestManagers.forFragment(this).clear(profilePicture);
        profilePicture.setImageURI(imageUri);
        expandedPicture.setImageURI(imageUri);
        pictureChanged = true;
    }

    /**
     * Returns true with nothing to check when no society has loaded. Old errors are cleared first,
     * then name, pin code, city and country are checked in that order. The first AppException
     * skips the remaining checks and yields false. State and the other fields are not required.
     */
    boolean validateFields() {
        if (society == null)
            return true;
        nameField.setError(null);
        pinCodeField.setError(null);
        cityField.setError(null);
        stateField.setError(null);
        countryField.setError(null);
        String name = nameField.getText().toString(), pinCode = pinCodeField.getText().toString()
                , city = cityField.getText().toString(), country = countryField.getText().toString();

        try {
            InputValidator.requireNotEmpty(name, nameField, getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(pinCode, pinCodeField, getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(city, cityField, getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(country, countryField, getString(R.string.error_field_required));
            return true;
        } catch (AppException e) {
            return false;
        }
    }
    /**
     * Stores the id in the arguments bundle so it survives fragment recreation; onCreate reads it
     * back under the same key.
     */
    public static SocietyDetailFragment newInstance(long societyId) {
        SocietyDetailFragment fragment = new SocietyDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("societyId", societyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        societyId = bundle.getLong("societyId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_society_detail, container, false);
        nameField = rootView.findViewById(R.id.name);
        shortNameBox = rootView.findViewById(R.id.shortNameBox);
        shortNameField = rootView.findViewById(R.id.shortName);
        registrationNoField = rootView.findViewById(R.id.registrationNo);
        addressLine1Field = rootView.findViewById(R.id.address_1);
        addressLine2Field = rootView.findViewById(R.id.address_2);
        pinCodeField = rootView.findViewById(R.id.pin_code);
        cityField = rootView.findViewById(R.id.city);
        stateField = rootView.findViewById(R.id.state);
        countryField = rootView.findViewById(R.id.country);
        profilePicture = rootView.findViewById(R.id.profilePicture);
        expandedView = rootView.findViewById(R.id.expandedView);
        expandedPicture = rootView.findViewById(R.id.expandedPic);
        View changePictureButton = rootView.findViewById(R.id.changePic);
        mapView = rootView.findViewById(R.id.mapView);
        // The system short animation time, used for both the expand and the collapse animation.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The MapView must receive these lifecycle calls (create, resume, pause, save) or the map
        // will not render. The same forwarding appears in onPause, onResume and onSaveInstanceState.
        mapView.onCreate(savedInstanceState);
        changePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChangePicture();
            }
        });
        return rootView;
    }

    /**
     * Does nothing until the society is loaded and the views exist, since countryField is null
     * before onCreateView. The address fields and the map are filled by populateAddress.
     */
    void populateFields() {
        if (society == null || countryField == null)
            return;
        nameField.setText(society.name);
        registrationNoField.setText(society.registrationNo);
        shortNameField.setText(society.shortName);
        populateAddress();
    }

    /**
     * Fills the address fields and asks for the GoogleMap asynchronously; the callback keeps the
     * map in googleMap and draws the marker. Being package-visible, it can also be called on its
     * own to refresh only the address part.
     */
    void populateAddress() {
        if (society == null)
            return;
        addressLine1Field.setText(society.addressLine1);
        addressLine2Field.setText(society.addressLine2);
        pinCodeField.setText(society.pinCode);
        cityField.setText(society.city);
        stateField.setText(society.state);
        countryField.setText(society.country);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap1) {
                googleMap = googleMap1;
                updateMap();
            }
        });
    }

    /**
     * Places a marker at the society's latitude and longitude and centres the camera there at zoom
     * 16. The marker is titled with the society name only for an existing society. A tap on the
     * map opens LocationPickerActivity with the current coordinates under request code 35, which
     * onPendingResult handles.
     */
    private void updateMap() {
        if (googleMap == null)
            return;
        LatLng latLng = new LatLng(society.latitude, society.longitude);
        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(latLng);
        if (societyId > 0)
            markerOptions.title(society.name);
        googleMap.addMarker(markerOptions);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent intent = new Intent(requireContext(), LocationPickerActivity.class);
                intent.putExtra("lat", society.latitude);
                intent.putExtra("lng", society.longitude);
                if (societyId > 0)
                    intent.putExtra("marker", society.name);
                startActivityForResult(intent, 35);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here so a detached fragment keeps no reference to its old host.
        listener = null;
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Releases the map together with the view that contains it.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPendingResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries data is handled, and missing lat or lng extras read
        // as 0. Nothing happens when the picked point equals the stored one. Otherwise the new
        // coordinates are stored and redrawn at once, and the user is asked whether the address
        // should follow them. Only Yes passes the coordinates to the host.
        if (requestCode == 35 && resultCode == Activity.RESULT_OK && data != null) {
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            if (society.latitude != lat || society.longitude != lng) {
                society.latitude = lat;
                society.longitude = lng;
                updateMap();
                DialogUtils.showYesNoDialog(requireContext(), "Address Change?", "Do you want to change society address as per new location?",
                        true, new DialogUtils.YesNoListener() {
                            @Override
                            public void onYes() {
                                listener.updateAddress(society.latitude, society.longitude);
                            }

                            @Override
                            public void onNo() {

                            }
                        });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException if the host does not implement
        // SocietyDetailListener, because every callback goes through it.
        if (context instanceof SocietyDetailListener)
            listener = (SocietyDetailListener) context;
        else
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The object returned here is the one that saveFields later writes into, and the one
        // populateFields reads from.
        society = listener.getSociety();
        populateFields();
        if (societyId > 0) {
            // The short-name box is shown only for a society that has a parent or is federated;
            // otherwise it keeps the visibility set in the layout.
            if (society.parentId > 0 || society.federated)
                shortNameBox.setVisibility(View.VISIBLE);
            // Loads the picture from the server's society image path, using imageFileId as the
            // request signature so that a different file id is not served from the cached image.
            String picUrl = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/image";
            RequestManagers.forFragment(this)
                    .load(picUrl)
                    .signature(new LongCacheKey(society.imageFileId))
                    .into(profilePicture);
        }
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new society with no chosen picture has nothing to expand, so a tap asks the
                // host for one. Otherwise the expanded view gets the server image, unless
                // setPictureUri has already placed a local one there, and is then zoomed open.
                if (societyId <= 0 && !pictureChanged)
                    listener.onChangePicture();
                else {
                    if (!pictureChanged) {
                        String picUrl = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/image";
                        RequestManagers.forFragment(SocietyDetailFragment.this)
                                .load(picUrl)
                                .signature(new LongCacheKey(society.imageFileId))
                                .into(expandedPicture);
                    }
                    animateExpandPicture();
                }
            }
        });
    }

    private void animateExpandPicture() {
        // Cancels any running expand or collapse so that two animations never drive expandedView
        // at the same time.
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles are taken in screen coordinates and then shifted by the container's
        // global offset, which makes them relative to the container.
        profilePicture.getGlobalVisibleRect(startBounds);
        rootView.findViewById(R.id.container)
                .getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // For a 200x200 thumbnail and a 1000x2000 container, the ratio 0.5 is not above 1. So
        // startScale is 200/1000 = 0.2, the matching height is 0.2 x 2000 = 400, and top and
        // bottom each move out by 100. That gives a 200x400 start box, and the scaling stays
        // uniform.
        float startScale;
        // Extend the start bounds to the aspect ratio of the final bounds
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {

            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {

            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is hidden while its enlarged copy is shown, and it is restored when the
        // collapse ends or is cancelled.
        profilePicture.setAlpha(0f);
        expandedView.setVisibility(View.VISIBLE);

        // Pivoting at the top-left corner makes scaling grow from the same point that the X and Y
        // animations move, so the view stays aligned with startBounds.
        expandedView.setPivotX(0f);
        expandedView.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedView, View.X,
                startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedView, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedView,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        // Clearing expandAnimator on end or on cancel records that no animation is running any
        // more.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expandAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                expandAnimator = null;
            }
        });
        set.start();
        expandAnimator = set;
        // A final copy of startScale, since the click listener below can only capture effectively
        // final locals.
        final float startScaleFinal = startScale;
        // A tap on the enlarged view animates it back to the adjusted start bounds and start
        // scale. Each single-value ObjectAnimator starts from wherever the view currently is, so
        // interrupting the expansion midway still collapses smoothly.
        expandedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandAnimator != null) {
                    expandAnimator.cancel();
                }
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator
                        .ofFloat(expandedView, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedView,
                                        View.Y,startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedView,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expandedView,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(animationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                // On end or cancel the thumbnail reappears and the expanded view is hidden, so an
                // interrupted collapse still leaves the normal layout.
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        profilePicture.setAlpha(1f);
                        expandedView.setVisibility(View.INVISIBLE);
                        expandAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        profilePicture.setAlpha(1f);
                        expandedView.setVisibility(View.INVISIBLE);
                        expandAnimator = null;
                    }
                });
                set.start();
                expandAnimator = set;
            }
        });
    }
}
