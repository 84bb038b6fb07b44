/*
 * Builds a two-field phone entry widget: a dial-code box that opens a country picker and shows a
 * flag, and a box for the national number. Country state lives in dialCode, dialCodeText and mode.
 * The setters write all three plus the visible text, and the getters read them back, parsing the
 * dial-code box itself once manual entry (mode 2) is active. Reading the number first runs
 * parseInternationalNumber, so a number typed with a leading "+" is split by libphonenumber into
 * dial code and national number and written back into both boxes. Flags come from the country
 * picker by ISO code, looked up through static dial-code tables, and need an activity to be found.
 * The three state fields survive configuration changes through SavedState.
 */
package com.branenex.app;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.Country;

import app.api.FilePicker;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class MobileNumberControl extends RelativeLayout {

    /**
     * Maps a dial code to one ISO country code; where several countries share a code only one is
     * stored, e.g. 1 maps to "US" and 44 to "JE".
     */
    private static final Map<Integer, String> countryByDialCode = new HashMap<>();
    /**
     * Per dial code, maps the first three digits of the national number to a country that
     * overrides countryByDialCode; only dial code 1 has an entry.
     */
    private static final Map<Integer, Map<Integer, String>> regionCountryByDialCode = new HashMap<>();

    private DisplayMetrics displayMetrics;
    private EditText countryCodeInput;
    private EditText mobileNumberInput;
    private final Context context;
    /**
     * Text shown for the chosen dial code, such as "+91"; getDialCodeText returns it whenever mode
     * is not 2.
     */
    private String dialCodeText;
    private AppCompatActivity activity;
    /**
     * 1 while the dial code comes from the picker or the setters, 2 once the dial-code box accepts
     * typed text; getDialCode and getDialCodeText read the box only in mode 2.
     */
    private int mode;
    /**
     * Numeric dial code, 0 until a country is applied; setDialCode and setCountryAndNumber ignore
     * values of 0 or below, and getDialCode sets it to 0 when manual text cannot be parsed.
     */
    private int dialCode;

    /**
     * Meant for XML inflation: attrs must be non-null because android:enabled is read from it,
     * defaulting to true, and applied to both inputs.
     */
    public MobileNumberControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.mode = 1;

        //Inflate View
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching the layout to this view must happen before initViews, whose findViewById calls
        // need the two inputs to exist.
        inflater.inflate(R.layout.control_mobile_number, this);

        //Setup Views
        this.initViews();

        //Handle XML attributes
        boolean enabled = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true);
        countryCodeInput.setEnabled(enabled);
        mobileNumberInput.setEnabled(enabled);
    }

    /// <summary>
    /// Switch country code editor to manual dial code entry
    /// </summary>
    private void enableManualDialCodeEntry() {

        //Abort if in Edit Mode
        if (isInEditMode())
            return;

        //Switch to Editable Entry
        this.mode = 2;
        // Removing the click listener stops taps from opening the picker, and the two focus flags
        // let the box take a cursor and keyboard input.
        countryCodeInput.setOnClickListener(null);
        countryCodeInput.setFocusable(true);
        countryCodeInput.setFocusableInTouchMode(true);
    }

    /**
     * Acts only when the number box starts with "+", because parsing with a null region needs that
     * prefix. On success the box is rewritten to the national digits and setDialCode applies the
     * country code, e.g. "+44 7911 123456" becomes 7911123456 with "+44". Text that fails to parse
     * is left as typed, and setMobileNumber fires any attached text watchers.
     */
    private void parseInternationalNumber() {

        String rawInternationalNumber = mobileNumberInput.getText().toString();
        if (rawInternationalNumber.startsWith("+")) {

            //Parse Phone Number
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(rawInternationalNumber, null);
                setMobileNumber(String.valueOf(phoneNumber.getNationalNumber()));
                setDialCode(phoneNumber.getCountryCode());
            } catch (NumberParseException ignored) {
            }
        }
    }

    /// <summary>
    /// Retrieve Android activity instance (cached after first lookup)
    /// </summary>
    private void getActivity() {

        //Check for Cached Activity
        if (activity != null)
            return;

        //Locate Activity
        activity = findActivity(this.context);
    }

    /**
     * Runs parseInternationalNumber first so a "+" number typed into the number box updates the
     * dial code before it is read; in mode 2 the box text itself is returned, otherwise the stored
     * dialCodeText.
     */
    private String getDialCodeText() {
        parseInternationalNumber();

        if (mode == 2)
            return countryCodeInput.getText().toString();
        else
            return dialCodeText;
    }

    /// <summary>
    /// Locate Activity instance for UI Controls by unwrapping context wrappers
    /// </summary>
    private static AppCompatActivity findActivity(Context context) {
        // Caps unwrapping at eight context layers so the loop always ends; exhausting the cap
        // returns null like any other non-activity context.
        int loopHygiene = 8;
        while (loopHygiene-- > 0) {

            //Check Context Object
            if (context == null)
                return null;

            //Check Target Object
            if (context instanceof FragmentActivity) {
                // This cast succeeds only if the FragmentActivity is also an AppCompatActivity. Any other
                // activity type throws a ClassCastException.
                return (AppCompatActivity) context;
            } else if (context instanceof ContextThemeWrapper) {
                // The platform and AppCompat ContextThemeWrapper classes are checked separately,
                // and each is unwrapped to its base context before the next pass.
                context = ((ContextThemeWrapper) context).getBaseContext();
            } else if (context instanceof androidx.appcompat.view.ContextThemeWrapper) {
                context = ((androidx.appcompat.view.ContextThemeWrapper) context).getBaseContext();
            } else {
                // Any other context type, such as a plain application context, ends the search
                // with null.
                return null;
            }
        }
        return null;
    }

    /**
     * Picker callback: shows the chosen country's dial code and flag; setCountry expects that code
     * as "+" followed by digits.
     */
    private void applyCountry(Country countryPicker) {
        setCountry(countryPicker.getDialCode());
        setFlagIcon(countryPicker.getFlag());
    }

    /**
     * Without an activity the picker dialog cannot be shown, so the control switches to manual
     * entry and focuses the dial-code box so the user can type the code instead.
     */
    private void showCountryPicker(CountryPicker countryPicker, View v) {
        //Open Country Picker (if available; otherwise enable manual dial code entry)
        getActivity();
        // getActivity fills the cached activity field, which may still be null afterwards.
        if (activity != null)
            countryPicker.showDialog(activity);
        else {
            enableManualDialCodeEntry();
            countryCodeInput.requestFocus();
        }
    }

    /// <summary>
    /// View initialization and country picker setup
    /// </summary>
    private void initViews() {

        //Find Views
        countryCodeInput = findViewById(R.id.countryCode);
        mobileNumberInput = findViewById(R.id.mobileNumberText);

        //Abort if in Edit Mode
        if (isInEditMode())
            return;

        //Setup Country Picker Button

        MobileNumberControl control = this;

        // Skipped in edit mode by the return above; the picker's listener routes the chosen
        // country to applyCountry.
        CountryPicker countryPicker = new CountryPicker.Builder()
                .with(getContext())
                .listener(country -> control.applyCountry(country))
                .build();

        // dialCode is still 0 when the constructor calls initViews, so this default country is
        // applied on every construction; later setters or restored state overwrite the fields.
        if (dialCode <= 0) {

            // getCountryFromSIM() is asked for a current country first. When it gives none, the control falls back
            // to "IN".
            Country current = countryPicker.getCountryFromSIM();
            if (current == null)
                current = countryPicker.getCountryByISO("IN"); // Fall back to India

            // If both lookups return null, no country is applied and dialCode stays 0.
            if (current != null) {
                setCountry(current.getDialCode());
                setFlagIcon(current.getFlag());
            }
        }

        // Taps on the dial-code box open the picker until enableManualDialCodeEntry clears this
        // listener.
        countryCodeInput.setOnClickListener(view -> control.showCountryPicker(countryPicker, view));

    }

    /// <summary>
    /// Setup country flag to dial code text box via PNG drawable
    /// </summary>
    private void setFlagIcon(int resourceId) {

        //Abort on Missing Resource for Selected Country
        if (resourceId <= 0)
            return;

        //Resolve Display Metrics (abort without Activity)
        if (displayMetrics == null) {

            // Display metrics are read once from the activity's default display and cached;
            // without an activity no flag is set, so flags appear only once an activity can be
            // found from the context or has been passed to setActivity.
            getActivity();
            if (activity == null)
                return;

            displayMetrics = new DisplayMetrics();
            activity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
        }

        //Resize Country Drawable
        int countryFlagSize = 62;
        Drawable countryFlag = ContextCompat.getDrawable(context, resourceId);
        // Only bitmap drawables are resized and applied; any other drawable type leaves the box's
        // compound drawable unchanged.
        if (countryFlag instanceof BitmapDrawable) {

            Bitmap countryBitmap = ((BitmapDrawable)countryFlag).getBitmap();
            // Scaled to a fixed 62 by 62 pixel square with filtering enabled.
            countryBitmap = Bitmap.createScaledBitmap(countryBitmap, countryFlagSize, countryFlagSize, true);
            countryFlag = new BitmapDrawable(getResources(), countryBitmap);
            // setCompoundDrawables uses the drawable's bounds as they are, so they must be set
            // here or the flag would draw with no size.
            countryFlag.setBounds(0, 0, countryFlagSize, countryFlagSize);

            countryCodeInput.setCompoundDrawables(countryFlag, null, null, null);
        }
    }

    /**
     * Expects text like "+91": the first character is dropped and the rest parsed, giving dialCode
     * 91. If the remainder is not an integer after trimming, parseInt throws NumberFormatException
     * after the box text has changed but before dialCode and dialCodeText are updated.
     */
    private void setCountry(String text) {
        countryCodeInput.setText(text);
        dialCode = Integer.parseInt(text.substring(1).trim());
        dialCodeText = text;
    }

    /**
     * The same watcher goes on both boxes, so it fires for edits to either, including setText
     * calls made by the setters.
     */
    public void addTextWatcher(TextWatcher textWatcher) {
        mobileNumberInput.addTextChangedListener(textWatcher);
        countryCodeInput.addTextChangedListener(textWatcher);
    }

    /**
     * In mode 2 the typed box is re-parsed on every call and the result cached in dialCode.
     * Whitespace is stripped, one leading "+" removed, and NumberFormat parses the leading number,
     * e.g. "+ 4 4" gives 44. Text with no leading number, including empty text, gives 0. Outside
     * mode 2 the stored value is returned unchanged.
     */
    int getDialCode() {
        if (mode == 2) {
            String text = countryCodeInput.getText().toString().replaceAll("\\s+", "");

            //Extract Dial Code
            if (text.startsWith("+"))
                text = text.substring(1);

            //Parse number
            try {
                dialCode = NumberFormat.getInstance().parse(text).intValue();
            } catch (ParseException err) {
                dialCode = 0;
            }
        }

        return dialCode;
    }

    /**
     * Returns "" when the trimmed number is empty; otherwise dial code text and number joined by
     * one space, e.g. "+91 9876543210". The first getMobileNumber call normalises any "+" entry
     * before getDialCodeText reads the dial code.
     */
    String getFullNumber() {

        if(getMobileNumber().isEmpty())
            return "";

        return getDialCodeText() + " " + getMobileNumber();
    }

    /**
     * Normalises a leading "+" entry first, so reading can rewrite both boxes; the returned text
     * is trimmed.
     */
    String getMobileNumber() {
        parseInternationalNumber();
        return mobileNumberInput.getText().toString().trim();
    }

    /**
     * Reports only the number box's state; dismissKeyboard disables just the dial-code box, so it
     * does not change this result.
     */
    @Override
    public boolean isEnabled() {
        return mobileNumberInput.isEnabled();
    }

    /**
     * Hides the keyboard through the number box, then disables only the dial-code box; the number
     * box stays editable.
     */
    void dismissKeyboard() {
        FilePicker.hideKeyboard(mobileNumberInput);

        //Lock Dial Code Entry
        countryCodeInput.setEnabled(false);
    }

    /**
     * Needs the same instance passed to addTextWatcher to detach it from both boxes.
     */
    public void removeTextWatcher(TextWatcher textWatcher) {
        mobileNumberInput.removeTextChangedListener(textWatcher);
        countryCodeInput.removeTextChangedListener(textWatcher);
    }

    /**
     * States not produced by onSaveInstanceState go straight to the superclass; for SavedState the
     * superclass receives its nested state first, then the three fields are restored.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        //Resume Supported States
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        //Resume Custom State
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.dialCode = ss.savedDialCode;
        this.dialCodeText = ss.savedDialText;
        this.mode = ss.savedMode;
    }

    /**
     * Wraps the superclass state so the view's own state is kept alongside the three fields read
     * back in onRestoreInstanceState.
     */
    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.savedDialCode = this.dialCode;
        ss.savedDialText = this.dialCodeText;
        ss.savedMode = this.mode;

        return ss;
    }

    public void requestMobileFocus() {
        mobileNumberInput.requestFocus();
    }

    /**
     * Like setDialCode, but a dial code shared by several countries can take its flag from the
     * number: with dial code 1 and number "8765551234", the prefix "876" maps to "JM" instead of
     * "US". Codes of 0 or below leave everything unchanged, including the number box. A null or
     * short number skips the override and is still passed to setMobileNumber.
     */
    void setCountryAndNumber(int dialCode, String mobileNumber) {
        if (dialCode <= 0)
            return;

        this.dialCode = dialCode;
        this.dialCodeText = "+" + dialCode;
        countryCodeInput.setText(dialCodeText);

        //Update Flag
        CountryPicker countryPicker = new CountryPicker.Builder()
                .with(getContext())
                .listener(MobileNumberControl::discardCountryPick)
                .build();

        // Dial codes absent from the table leave the flag as it was while the box text is still
        // updated.
        String code = countryByDialCode.get(dialCode);
        if (code != null) {

            //Override Country sharing the dial code, selected by the first three digits of the mobile number
            if (regionCountryByDialCode.containsKey(dialCode) && mobileNumber != null && mobileNumber.length() >= 3) {
                String mobilePrefix = mobileNumber.substring(0, 3);

                // A prefix that is not an integer makes parseInt throw; the exception is swallowed
                // and the default country for the dial code is kept.
                try {
                    int mobilePrefixNumber = Integer.parseInt(mobilePrefix);

                    String regionCode = regionCountryByDialCode.get(dialCode).get(mobilePrefixNumber);
                    if (regionCode != null)
                        code = regionCode;

                } catch (Exception ignored) {
                }

            }

            // The picker built above serves only this ISO lookup and is never shown, so its
            // listener is a no-op.
            Country countryPickerGroup = countryPicker.getCountryByISO(code);

            if (countryPickerGroup != null)
                setFlagIcon(countryPickerGroup.getFlag());
        }

        setMobileNumber(mobileNumber);
    }

    /**
     * Filling the field directly makes getActivity skip the context search, so flags and the
     * picker dialog work even when the context does not unwrap to an AppCompatActivity.
     */
    void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Ignores codes of 0 or below; otherwise sets both fields, the box text "+N" and the flag from
     * countryByDialCode, with no number-based override, so 1 maps to "US" here.
     */
    void setDialCode(int dialCode) {
        if (dialCode <= 0)
            return;

        this.dialCode = dialCode;
        this.dialCodeText = "+" + dialCode;
        countryCodeInput.setText(dialCodeText);

        //Update Flag
        CountryPicker countryPicker = new CountryPicker.Builder()
                .with(getContext())
                .listener(MobileNumberControl::discardCountry)
                .build();

        String code = countryByDialCode.get(dialCode);
        if (code != null) {

            Country countryPickerGroup = countryPicker.getCountryByISO(code);

            if (countryPickerGroup != null)
                setFlagIcon(countryPickerGroup.getFlag());
        }
    }

    /**
     * Keeps both inner boxes in step with the container's own enabled flag.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        countryCodeInput.setEnabled(enabled);
        mobileNumberInput.setEnabled(enabled);
    }

    void setError(CharSequence error) {
        mobileNumberInput.setError(error);
    }

    /**
     * Ignores null text and anything shorter than five characters. Parsing with no default region
     * needs a leading "+" and country code; on failure both boxes keep their contents. On success
     * the national number goes into the number box before the dial code is applied.
     */
    void setFullNumber(String fullMobile) {
        if (fullMobile == null || fullMobile.isEmpty())
            return;

        if (fullMobile.length() < 5) // Minimum Length enforcement
            return;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(fullMobile, null);
            setMobileNumber(String.valueOf(phoneNumber.getNationalNumber()));
            setDialCode(phoneNumber.getCountryCode());
        } catch (NumberParseException e) {
            return;
        }
    }

    /**
     * Does not parse or change the dial code, and fires any text watchers attached to the number
     * box.
     */
    void setMobileNumber(String mobileNumber) {
        mobileNumberInput.setText(mobileNumber);
    }

    /**
     * Redirected so focus listeners observe the number box rather than this container.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        mobileNumberInput.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * Listener for the lookup-only picker in setDialCode; discardCountryPick plays the same role
     * in setCountryAndNumber.
     */
    private static void discardCountry(Country hint) {
        //No-op listener for pickers used only for flag lookup
    }

    private static void discardCountryPick(Country hint) {
        //No-op listener for pickers used only for flag lookup
    }

    static {

        //Build Dial Code -> Country Code Map
        countryByDialCode.put(376, "AD");
        countryByDialCode.put(971, "AE");
        countryByDialCode.put(93, "AF");
        countryByDialCode.put(355, "AL");
        countryByDialCode.put(374, "AM");
        countryByDialCode.put(244, "AO");
        countryByDialCode.put(54, "AR");
        countryByDialCode.put(43, "AT");
        countryByDialCode.put(297, "AW");
        countryByDialCode.put(994, "AZ");
        countryByDialCode.put(387, "BA");
        countryByDialCode.put(880, "BD");
        countryByDialCode.put(32, "BE");
        countryByDialCode.put(226, "BF");
        countryByDialCode.put(359, "BG");
        countryByDialCode.put(973, "BH");
        countryByDialCode.put(257, "BI");
        countryByDialCode.put(229, "BJ");
        countryByDialCode.put(673, "BN");
        countryByDialCode.put(591, "BO");
        countryByDialCode.put(55, "BR");
        countryByDialCode.put(975, "BT");
        countryByDialCode.put(267, "BW");
        countryByDialCode.put(375, "BY");
        countryByDialCode.put(501, "BZ");
        countryByDialCode.put(243, "CD");
        countryByDialCode.put(236, "CF");
        countryByDialCode.put(242, "CG");
        countryByDialCode.put(41, "CH");
        countryByDialCode.put(225, "CI");
        countryByDialCode.put(682, "CK");
        countryByDialCode.put(56, "CL");
        countryByDialCode.put(237, "CM");
        countryByDialCode.put(86, "CN");
        countryByDialCode.put(57, "CO");
        countryByDialCode.put(506, "CR");
        countryByDialCode.put(53, "CU");
        countryByDialCode.put(238, "CV");
        countryByDialCode.put(599, "CW");
        countryByDialCode.put(61, "CX");
        countryByDialCode.put(357, "CY");
        countryByDialCode.put(420, "CZ");
        countryByDialCode.put(49, "DE");
        countryByDialCode.put(253, "DJ");
        countryByDialCode.put(45, "DK");
        countryByDialCode.put(213, "DZ");
        countryByDialCode.put(593, "EC");
        countryByDialCode.put(372, "EE");
        countryByDialCode.put(20, "EG");
        countryByDialCode.put(291, "ER");
        countryByDialCode.put(34, "ES");
        countryByDialCode.put(251, "ET");
        countryByDialCode.put(358, "FI");
        countryByDialCode.put(679, "FJ");
        countryByDialCode.put(691, "FM");
        countryByDialCode.put(298, "FO");
        countryByDialCode.put(33, "FR");
        countryByDialCode.put(241, "GA");
        countryByDialCode.put(995, "GE");
        countryByDialCode.put(594, "GF");
        countryByDialCode.put(233, "GH");
        countryByDialCode.put(350, "GI");
        countryByDialCode.put(299, "GL");
        countryByDialCode.put(220, "GM");
        countryByDialCode.put(224, "GN");
        countryByDialCode.put(240, "GQ");
        countryByDialCode.put(30, "GR");
        countryByDialCode.put(500, "GS");
        countryByDialCode.put(502, "GT");
        countryByDialCode.put(245, "GW");
        countryByDialCode.put(852, "HK");
        countryByDialCode.put(0, "HM");
        countryByDialCode.put(504, "HN");
        countryByDialCode.put(385, "HR");
        countryByDialCode.put(509, "HT");
        countryByDialCode.put(36, "HU");
        countryByDialCode.put(62, "ID");
        countryByDialCode.put(353, "IE");
        countryByDialCode.put(972, "IL");
        countryByDialCode.put(91, "IN");
        countryByDialCode.put(246, "IO");
        countryByDialCode.put(964, "IQ");
        countryByDialCode.put(98, "IR");
        countryByDialCode.put(354, "IS");
        countryByDialCode.put(39, "IT");
        countryByDialCode.put(44, "JE");
        countryByDialCode.put(962, "JO");
        countryByDialCode.put(81, "JP");
        countryByDialCode.put(254, "KE");
        countryByDialCode.put(996, "KG");
        countryByDialCode.put(855, "KH");
        countryByDialCode.put(686, "KI");
        countryByDialCode.put(269, "KM");
        countryByDialCode.put(850, "KP");
        countryByDialCode.put(82, "KR");
        countryByDialCode.put(965, "KW");
        countryByDialCode.put(345, "KY");
        countryByDialCode.put(856, "LA");
        countryByDialCode.put(961, "LB");
        countryByDialCode.put(423, "LI");
        countryByDialCode.put(94, "LK");
        countryByDialCode.put(231, "LR");
        countryByDialCode.put(266, "LS");
        countryByDialCode.put(370, "LT");
        countryByDialCode.put(352, "LU");
        countryByDialCode.put(371, "LV");
        countryByDialCode.put(218, "LY");
        countryByDialCode.put(212, "MA");
        countryByDialCode.put(377, "MC");
        countryByDialCode.put(373, "MD");
        countryByDialCode.put(382, "ME");
        countryByDialCode.put(590, "MF");
        countryByDialCode.put(261, "MG");
        countryByDialCode.put(692, "MH");
        countryByDialCode.put(389, "MK");
        countryByDialCode.put(223, "ML");
        countryByDialCode.put(95, "MM");
        countryByDialCode.put(976, "MN");
        countryByDialCode.put(853, "MO");
        countryByDialCode.put(596, "MQ");
        countryByDialCode.put(222, "MR");
        countryByDialCode.put(356, "MT");
        countryByDialCode.put(230, "MU");
        countryByDialCode.put(960, "MV");
        countryByDialCode.put(265, "MW");
        countryByDialCode.put(52, "MX");
        countryByDialCode.put(60, "MY");
        countryByDialCode.put(258, "MZ");
        countryByDialCode.put(264, "NA");
        countryByDialCode.put(687, "NC");
        countryByDialCode.put(227, "NE");
        countryByDialCode.put(672, "NF");
        countryByDialCode.put(234, "NG");
        countryByDialCode.put(505, "NI");
        countryByDialCode.put(31, "NL");
        countryByDialCode.put(977, "NP");
        countryByDialCode.put(674, "NR");
        countryByDialCode.put(683, "NU");
        countryByDialCode.put(64, "NZ");
        countryByDialCode.put(968, "OM");
        countryByDialCode.put(507, "PA");
        countryByDialCode.put(51, "PE");
        countryByDialCode.put(689, "PF");
        countryByDialCode.put(675, "PG");
        countryByDialCode.put(63, "PH");
        countryByDialCode.put(92, "PK");
        countryByDialCode.put(48, "PL");
        countryByDialCode.put(508, "PM");
        countryByDialCode.put(872, "PN");
        countryByDialCode.put(970, "PS");
        countryByDialCode.put(351, "PT");
        countryByDialCode.put(680, "PW");
        countryByDialCode.put(595, "PY");
        countryByDialCode.put(974, "QA");
        countryByDialCode.put(40, "RO");
        countryByDialCode.put(381, "RS");
        countryByDialCode.put(7, "RU");
        countryByDialCode.put(250, "RW");
        countryByDialCode.put(966, "SA");
        countryByDialCode.put(677, "SB");
        countryByDialCode.put(248, "SC");
        countryByDialCode.put(249, "SD");
        countryByDialCode.put(46, "SE");
        countryByDialCode.put(65, "SG");
        countryByDialCode.put(290, "SH");
        countryByDialCode.put(386, "SI");
        countryByDialCode.put(47, "SJ");
        countryByDialCode.put(421, "SK");
        countryByDialCode.put(232, "SL");
        countryByDialCode.put(378, "SM");
        countryByDialCode.put(221, "SN");
        countryByDialCode.put(252, "SO");
        countryByDialCode.put(597, "SR");
        countryByDialCode.put(211, "SS");
        countryByDialCode.put(239, "ST");
        countryByDialCode.put(503, "SV");
        countryByDialCode.put(963, "SY");
        countryByDialCode.put(268, "SZ");
        countryByDialCode.put(235, "TD");
        countryByDialCode.put(228, "TG");
        countryByDialCode.put(66, "TH");
        countryByDialCode.put(992, "TJ");
        countryByDialCode.put(690, "TK");
        countryByDialCode.put(670, "TL");
        countryByDialCode.put(993, "TM");
        countryByDialCode.put(216, "TN");
        countryByDialCode.put(676, "TO");
        countryByDialCode.put(90, "TR");
        countryByDialCode.put(688, "TV");
        countryByDialCode.put(886, "TW");
        countryByDialCode.put(255, "TZ");
        countryByDialCode.put(380, "UA");
        countryByDialCode.put(256, "UG");
        countryByDialCode.put(1, "US");
        countryByDialCode.put(598, "UY");
        countryByDialCode.put(998, "UZ");
        countryByDialCode.put(379, "VA");
        countryByDialCode.put(58, "VE");
        countryByDialCode.put(84, "VN");
        countryByDialCode.put(678, "VU");
        countryByDialCode.put(681, "WF");
        countryByDialCode.put(685, "WS");
        countryByDialCode.put(383, "XK");
        countryByDialCode.put(967, "YE");
        countryByDialCode.put(262, "YT");
        countryByDialCode.put(27, "ZA");
        countryByDialCode.put(260, "ZM");
        countryByDialCode.put(263, "ZW");

        // Add Some Exceptions based on Mobile Number Ranges
        // Countries sharing dial code 1, keyed by the first three digits of the mobile number

        Map<Integer, String> usMap = new HashMap<>();
        // For dial code 1, a national number starting with one of these three-digit prefixes takes
        // the listed country instead of "US", e.g. 787 or 939 give "PR"; several prefixes may
        // share a country.
        usMap.put(876, "JM");
        usMap.put(658, "JM");
        usMap.put(684, "AS");
        usMap.put(264, "AI");
        usMap.put(268, "AG");
        usMap.put(242, "BS");
        usMap.put(246, "BB");
        usMap.put(441, "BM");
        usMap.put(284, "VG");
        usMap.put(767, "DM");
        usMap.put(787, "PR");
        usMap.put(939, "PR");

        // Registering under key 1 is what lets setCountryAndNumber consult this table; no other
        // dial code has one.
        regionCountryByDialCode.put(1, usMap);
    }

    /// <summary>
    /// Custom Saved State Implementation
    /// </summary>
    private static class SavedState extends BaseSavedState {
        /**
         * Mirror the control's dialCode, dialCodeText and mode.
         */
        int savedDialCode;
        String savedDialText;
        int savedMode;

        /**
         * Required by the Parcelable contract; rebuilds the state through the private parcel
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        /**
         * Constructor called from {@link MobileNumberControl#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            // Must read in the order writeToParcel writes: int, string, int, after the superclass
            // constructor consumes its own part of the parcel.
            super(in);
            this.savedDialCode = in.readInt();
            this.savedDialText = in.readString();
            this.savedMode = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The superclass part is written first so the parcel constructor can read it back
            // before the three fields.
            super.writeToParcel(out, flags);
            out.writeInt(this.savedDialCode);
            out.writeString(this.savedDialText);
            out.writeInt(this.savedMode);
        }
    }
}
