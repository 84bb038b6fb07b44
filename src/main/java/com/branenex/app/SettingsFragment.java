/*
 * Dialog for app preferences: two switches saved to shared preferences, a button that trims the
 * internal and external cache directories, and a language picker. Each switch writes its own
 * boolean key as soon as it toggles and confirms with a toast. Choosing a language either restores
 * the system locale by removing the stored selection or stores the chosen locale through
 * LocaleHelper. Either way, it re-runs DialogUtils.initAmountFormat and recreates the host
 * activity only when the default locale actually changes.
 */
package com.branenex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.api.AppStorage;

import java.util.Locale;

import locale.LocaleHelper;

import preference.PreferenceStore;

public class SettingsFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Kept as a field because onClick toggles it, outside onCreateView where it is looked up.
     */
    private ProgressBar progressBar;

    /**
     * apply() writes to disk asynchronously, so the toast appears before the write is guaranteed
     * to finish.
     */
    private void saveScalePhotoSetting(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor preferences = PreferenceStore.getPreferences(requireContext()).edit();
        preferences.putBoolean("scaleVisitorPhoto", isChecked);
        preferences.apply();
        Toast.makeText(requireContext(), "Settings Saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same pattern as the photo setting, but under the "floorGroup" key.
     */
    private void saveFloorGroupSetting(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor preferences = PreferenceStore.getPreferences(requireContext()).edit();
        preferences.putBoolean("floorGroup", isChecked);
        preferences.apply();
        Toast.makeText(requireContext(), "Settings Saved", Toast.LENGTH_SHORT).show();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Settings");
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gk_pref, container, false);

        SwitchCompat scaleVisitorPhoto = view.findViewById(android.R.id.button1);
        SwitchCompat groupByFloor = view.findViewById(R.id.switch1);
        Button clearCache = view.findViewById(android.R.id.button2);
        Button settingsView = view.findViewById(R.id.label1);
        progressBar = view.findViewById(android.R.id.progress);

        SharedPreferences pref = PreferenceStore.getPreferences(requireContext());
        // Both switches default to on when the key has never been saved.
        scaleVisitorPhoto.setChecked(pref.getBoolean("scaleVisitorPhoto", true));
        groupByFloor.setChecked(pref.getBoolean("floorGroup", true));

        // Listeners are attached after setChecked, so restoring the saved state does not save it
        // again or show a toast.
        scaleVisitorPhoto.setOnCheckedChangeListener(this::saveScalePhotoSetting);
        groupByFloor.setOnCheckedChangeListener(this::saveFloorGroupSetting);
        clearCache.setOnClickListener(this);
        settingsView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == android.R.id.button2) {
            progressBar.setVisibility(View.VISIBLE);
            // Each directory is trimmed in its own try block, so a failure on the internal cache
            // still lets the external one be trimmed. Failures are recorded to Crashlytics, not
            // shown. getExternalCacheDir can return null when shared storage is unavailable.
            try {
                AppStorage.trim(requireContext().getCacheDir(), 0, 8);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            try {
                AppStorage.trim(requireContext().getExternalCacheDir(), 0, 8);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            Toast.makeText(requireContext(), "Cache Cleared", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        } else if (viewId == R.id.label1) {
            AlertDialog.Builder dialog
                    = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
            dialog.setTitle("Select Type");
            dialog.setItems(R.array.languages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    if (requireContext() == null) {
                        return;
                    }
                    Locale newLocale = null;
                    // Index 0 means follow the system: the stored language and country keys are
                    // removed. The system locale is read from LocaleList on API 24 and later, or
                    // from the system configuration on older versions.
                    if (index == 0) {
                        // clear saved language
                        requireContext().getSharedPreferences(LocaleHelper.class.getName(), Context.MODE_PRIVATE)
                                .edit()
                                .remove("Locale.Helper.Selected.Language")
                                .remove("Locale.Helper.Selected.Country")
                                .apply();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (!LocaleList.getDefault().isEmpty()) {
                                newLocale = LocaleList.getDefault().get(0);
                            }

                        } else {
                            newLocale = Resources.getSystem().getConfiguration().locale;
                        }
                        // The system locale is applied only through Locale.setDefault; nothing new
                        // is stored, so LocaleHelper is left with no saved choice.
                        if (newLocale != null && !Locale.getDefault().equals(newLocale)) {
                            Locale.setDefault(newLocale);
                            DialogUtils.initAmountFormat();
                            if (getActivity() != null) {
                                getActivity().recreate();
                            }
                        }
                    } else {
                        // Index 1 is fixed to Locale.US. Higher indices read langValues at the
                        // same index, so R.array.langValues must line up with R.array.languages
                        // entry for entry. Example: index 3 builds new Locale(langValues[3]), a
                        // language-only locale with no country.
                        if (index == 1) {
                            newLocale = Locale.US;
                        } else {
                            String[] localeValues
                                    = getResources().getStringArray(R.array.langValues);
                            newLocale = new Locale(localeValues[index]);
                        }
                        // Picking the locale already in effect skips saving and recreating, so the
                        // activity is not rebuilt needlessly.
                        if (!Locale.getDefault().equals(newLocale)) {
                            LocaleHelper.Companion.setLocale(requireContext(), newLocale);
                            DialogUtils.initAmountFormat();
                            if (getActivity() != null) {
                                getActivity().recreate();
                            }
                        }
                    }
                    // The dialog is dismissed for every choice, including one that changed
                    // nothing.
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
