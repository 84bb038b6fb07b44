/*
 * Builds the about screen: version labels, links to the website and social pages, and three
 * switches backed by shared preferences. The API version text and the three switches are only set
 * visible once the version label has been tapped five times since the view was created. The two
 * filter switches write their booleans straight to the preference store on each change. The
 * elevated switch first asks the server through the user API and only records true after a
 * successful reply. Turning elevated on or off also sends a local broadcast with action "action"
 * and code 76.
 */
package com.branenex.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.branenex.model.ResourceState;

import app.api.ApiCallback;
import app.api.UserApi;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import preference.PreferenceStore;

import retrofit2.Call;

public class AboutFragment extends DialogHostFragment {

    /**
     * Taps on the version label since the view was last created; onCreateView resets it to zero.
     */
    private int tapCount;
    private SwitchCompat moneyFilterSwitch;
    private SwitchCompat rangeFilterSwitch;
    private SwitchCompat elevatedSwitch;

    /**
     * Counts a tap and, from the fifth onward, makes the API version label and the three switches
     * visible. Later taps only set them visible again, so the reveal lasts until the view is
     * rebuilt.
     */
    private void onVersionTapped(TextView apiVersionText, View v) {
        tapCount++;
        if (tapCount >= 5) {
            apiVersionText.setVisibility(View.VISIBLE);
            moneyFilterSwitch.setVisibility(View.VISIBLE);
            rangeFilterSwitch.setVisibility(View.VISIBLE);
            elevatedSwitch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the money filter state under "moneyFilter" with apply(), which writes asynchronously.
     * onCreateView reads the same key with default true.
     */
    private void onMoneyFilterChanged(CompoundButton compoundButton, boolean checked) {
        Context context = getActivity();
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(context).edit();
        editor.putBoolean("moneyFilter", checked);
        editor.apply();
    }

    /**
     * Stores the range filter under "minMaxFilter", the key onCreateView reads back with default
     * true.
     */
    private void onRangeFilterChanged(CompoundButton compoundButton, boolean checked) {
        Context context = getActivity();
        SharedPreferences.Editor editor = PreferenceStore.getPreferences(context).edit();
        editor.putBoolean("minMaxFilter", checked);
        editor.apply();
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW. The other open methods follow the same
     * pattern, each with its own page.
     */
    private void openWebsite(View v) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.societyapp.example"));
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            // No app can open the link; ignore.
        }
    }

    private void openFacebook(View v) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/societyapp"));
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            // No app can open the link; ignore.
        }
    }

    private void openTwitter(View v) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/societyapp"));
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            // No app can open the link; ignore.
        }
    }

    private void openLinkedIn(View v) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/in/societyapp-technologies/"));
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            // No app can open the link; ignore.
        }
    }

    /**
     * Takes no arguments; the fragment reads nothing from a bundle.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View aboutUs = inflater.inflate(R.layout.fragment_about_us, container, false);
        // Reset so a recreated view needs five fresh taps to show the hidden controls.
        tapCount = 0;
        TextView versionText = aboutUs.findViewById(R.id.txtVersion);
        TextView apiVersionText = aboutUs.findViewById(R.id.txtApiVersion);
        moneyFilterSwitch = aboutUs.findViewById(R.id.moneyFilter);
        rangeFilterSwitch = aboutUs.findViewById(R.id.rangeFilter);
        elevatedSwitch = aboutUs.findViewById(android.R.id.button1);
        versionText.setOnClickListener(v -> onVersionTapped(apiVersionText, v));
        versionText.setText("Version: 1.1.24");
        apiVersionText.setText("API Version: 42");
        // Initial states are set before the listeners are attached. Restoring a saved true for
        // elevated therefore starts no login call and sends no broadcast.
        SharedPreferences preferences = PreferenceStore.getPreferences(getActivity());
        moneyFilterSwitch.setChecked(preferences.getBoolean("moneyFilter", true));
        rangeFilterSwitch.setChecked(preferences.getBoolean("minMaxFilter", true));
        elevatedSwitch.setChecked(preferences.getBoolean("elevated", false));
        moneyFilterSwitch.setOnCheckedChangeListener(this::onMoneyFilterChanged);
        rangeFilterSwitch.setOnCheckedChangeListener(this::onRangeFilterChanged);
        elevatedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking asks the server through loginAgent. The preference is only written
                // after success, so the switch shows on while the call is pending.
                if (checked) {
                    Call<ResourceState> call = getRepository().createService(UserApi.class).loginAgent();
                    new ApiCallback<ResourceState>(call, initState(), null) {
                        @Override
                        public void onError(int statusCode, String message) {
                            // Unchecking here fires this listener again with checked false. That
                            // takes the else branch, which stores false and broadcasts code 76.
                            Toast.makeText(getContext(), "ERROR: Unautorized", Toast.LENGTH_SHORT).show();
                            elevatedSwitch.setChecked(false);
                        }

                        @Override
                        public void onSuccess(ResourceState response) {
                            SharedPreferences.Editor editor = PreferenceStore.getPreferences(getActivity()).edit();
                            editor.putBoolean("elevated", true);
                            editor.apply();
                            // Same broadcast as the else branch, so listeners hear about the flag
                            // both when it is turned on and when it is turned off.
                            Intent pushIntent = new Intent("action");
                            pushIntent.putExtra("code", 76);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(pushIntent);
                            Toast.makeText(getContext(), "Agent Enabled", Toast.LENGTH_SHORT).show();
                        }
                    };
                } else {
                    // Turning off needs no server call; it clears the flag locally and notifies.
                    SharedPreferences.Editor editor = PreferenceStore.getPreferences(getActivity()).edit();
                    editor.putBoolean("elevated", false);
                    editor.apply();
                    Intent pushIntent = new Intent("action");
                    pushIntent.putExtra("code", 76);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(pushIntent);
                }
            }
        });

        // The label shows the same address that openWebsite opens.
        TextView httpUrlText = aboutUs.findViewById(R.id.httpUrl);
        httpUrlText.setText("https://www.societyapp.example");
        httpUrlText.setOnClickListener(this::openWebsite);

        View imgFb = aboutUs.findViewById(R.id.imageFacebook);
        imgFb.setOnClickListener(this::openFacebook);

        View imgTwitter = aboutUs.findViewById(R.id.imageTwitter);
        imgTwitter.setOnClickListener(this::openTwitter);

        View imgIn = aboutUs.findViewById(R.id.imageLinkedIn);
        imgIn.setOnClickListener(this::openLinkedIn);

        View imgInsta = aboutUs.findViewById(R.id.imageInsta);
        // The icon under imageInsta is hidden and gets no click handler.
        imgInsta.setVisibility(View.GONE);

        return aboutUs;
    }
}
