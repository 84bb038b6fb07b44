/*
 * Static helpers for an Android app that build AlertDialogs, turn values into display text and
 * start file downloads. Each dialog helper inflates a layout, fills it from the arguments, wires
 * its buttons to one of the listener interfaces declared here and shows it, so results reach the
 * caller only through those callbacks. The class shares three pieces of state: amountFormat, which
 * is created when the class loads; a process-wide sequence counter; and the date-range history,
 * which is kept as JSON in the preference key "recentDateRange". downloadFile makes two API calls
 * in a row and then hands the transfer to the system DownloadManager.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentAllocationStatus;
import com.branenex.model.ApartmentDocumentType;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ApartmentMemberType;
import com.branenex.model.BillSettings;
import com.branenex.model.ChatMessage;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.PaymentMode;
import com.branenex.model.ResourceState;
import com.branenex.model.Society;
import com.branenex.model.SocietyBankAccount;
import com.branenex.model.SocietyBillItem;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyMember;
import com.branenex.model.SocietyMemberType;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.AppConfig;
import app.api.FilePicker;
import app.api.ContentAccess;
import app.api.DateUtils2;
import app.api.DocumentOpener;
import app.api.RequestTracker;
import app.api.ResourceApi;
import app.api.UrlService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import preference.PreferenceStore;
import com.google.gson.reflect.TypeToken;
import retrofit2.Call;

/**
 * All members are static and nothing is instantiated; the static block below must run first
 * because formatAmount relies on amountFormat, which starts out null.
 */
public class DialogUtils {
    static BigDecimal hundred = new BigDecimal("100.00");
    static BigDecimal nine = new BigDecimal("9.00");
    /**
     * Read and advanced only through nextSequence; it starts at 0, so the first value handed out
     * is 1.
     */
    private static int sequence;
    /**
     * Default-locale number format with at least two fraction digits, created by initAmountFormat
     * and reused by formatAmount; the locale is captured when it is created, so a later locale
     * change takes effect only if initAmountFormat runs again.
     */
    static NumberFormat amountFormat;

    static {
        // Runs once when the class loads, so amountFormat is set before any static method can use
        // it.
        initAmountFormat();
        sequence = 0;
    }

    /**
     * Parses with the default-locale NumberFormat, so grouping is accepted ("1,234.5" gives 1234.5
     * in an English locale) and parsing stops at the first unusable character ("12abc" gives 12);
     * text with no leading number raises ParseException and yields zero. The value passes through
     * double, so precision is limited to what a double holds.
     */
    static BigDecimal parseAmount(String value) {
        try {
            return BigDecimal.valueOf(NumberFormat.getInstance().parse(value).doubleValue());
        } catch (ParseException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Converts to double and formats with the shared format, so 1234.5 becomes "1,234.50" in an
     * English locale because of the two-digit minimum.
     */
    static String formatAmount(BigDecimal value) {
        return amountFormat.format(value.doubleValue());
    }

    /**
     * Called from the static initializer; calling it again rebuilds the format for the current
     * default locale.
     */
    static void initAmountFormat() {
        DialogUtils.amountFormat = NumberFormat.getInstance();
        DialogUtils.amountFormat.setMinimumFractionDigits(2);
    }

    /**
     * API 24 and later use the two-argument overload, where flag 0 selects the legacy HTML mode;
     * older releases only have the single-argument form.
     */
    public static Spanned fromHtml(String html) {
        return Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, 0) : Html.fromHtml(html);
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1 and overwrites any existing destination
     * file; only the output is closed here, so the caller still owns the input stream and must
     * close it.
     */
    static void copyStream(InputStream stream, File destination) throws IOException {
        OutputStream output = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int length = stream.read(buffer);
                if (length > 0) {
                    output.write(buffer, 0, length);
                } else {
                    return;
                }
            }
        } finally {
            // The finally block releases the file handle even when a read or write throws; the
            // exception still reaches the caller.
            output.close();
        }
    }

    /**
     * Takes two millisecond timestamps, and integer division drops partial seconds: start 0 and
     * end 125999 give 125 seconds, which formatDuration renders as "2 minutes".
     */
    static String formatElapsed(long start, long end) {
        return formatDuration((end - start) / 1000);
    }

    /**
     * Below 60 seconds the raw count is shown; from one minute up the leftover seconds are
     * discarded, so 119 seconds reads as "1 minute".
     */
    static String formatDuration(long totalSeconds) {
        if (totalSeconds >= 60) {
            int totalMinutes = (int) (totalSeconds / 60);
            if (totalMinutes < 60) {
                return totalMinutes + " minute" + (totalMinutes > 1 ? "s" : "");
            }
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;
            // From 24 hours up only days and hours are shown: 90061 seconds is 1501 minutes, that
            // is 25 hours, so the result is "1 day 1 hour" and the minute is dropped.
            if (hours >= 24) {
                int days = hours / 24;
                int remainingHours = hours % 24;
                return days + " day" + (days > 1 ? "s" : "") + (remainingHours > 0 ? " " + remainingHours + " hour" + (remainingHours > 1 ? "s" : "") : "");
            }
            // 3725 seconds gives 62 minutes, that is 1 hour and 2 minutes, shown as "1 hour 2
            // minutes"; exactly 3600 seconds gives just "1 hour".
            return hours + " hour" + (hours > 1 ? "s" : "") + (minutes > 0 ? " " + minutes + " minute" + (minutes > 1 ? "s" : "") : "");
        }
        return totalSeconds + " seconds";
    }

    /**
     * For owners, relationship 2 selects the co-owner label and 1 the family label; for tenants
     * only 1 changes the label. Any other relationship falls back to the plain type label, and an
     * unlisted type gives an empty string.
     */
    static String memberTypeLabel(Context context, ApartmentMemberType type, int relationship) {
        switch (type) {
            case Owner:
                if (relationship == 2) {
                    return context.getString(R.string.co_owner);
                }
                else if (relationship == 1) {
                    return context.getString(R.string.owner_family);
                } else {
                    return context.getString(R.string.flatMemberTypeOwner);
                }
            case Manager:
                return context.getString(R.string.flatMemberTypeManager);
            case Tenant:
                if (relationship == 1) {
                    return context.getString(R.string.tenant_family);
                } else {
                    return context.getString(R.string.flatMemberTypeTenant);
                }
            default:
                return "";
        }
    }

    /**
     * Codes 0 to 2 all become Owner and 3 and 4 become Tenant, so the relationship detail is lost
     * here and is recovered with memberTypeCodeOf. Every other code, including 5 and negative
     * values, becomes Manager.
     */
    static ApartmentMemberType memberTypeFromCode(int memberType) {
        switch (memberType) {
            case 0:
                return ApartmentMemberType.Owner;
            case 1:
                return ApartmentMemberType.Owner;
            case 2:
                return ApartmentMemberType.Owner;
            case 3:
                return ApartmentMemberType.Tenant;
            case 4:
                return ApartmentMemberType.Tenant;
            default:
                return ApartmentMemberType.Manager;
        }
    }

    /**
     * This inverts memberTypeFromCode together with memberTypeLabel's relationship values.
     * Owner relation 2 gives code 1 and relation 1 gives code 2, so the two numberings are crossed
     * for owners.
     */
    static int memberTypeCode(ApartmentMemberType type, int relation) {
        // Relations other than 1 and 2 give the plain owner code 0, a tenant with any relation
        // other than 1 gets 3, and Manager always gives 5, which memberTypeFromCode maps back to
        // Manager through its default branch.
        switch (type) {
            case Owner:
                switch (relation) {
                    case 2:
                        return 1;
                    case 1:
                        return 2;
                    default:
                        return 0;
                }
            case Manager:
                return 5;
            case Tenant:
                if (relation == 1) {
                    return 4;
                } else {
                    return 3;
                }
            default:
                return 0;
        }
    }

    /**
     * Recovers the relationship value for a combined code, so every code from 0 to 5 round-trips:
     * code 2 gives 1, and memberTypeCode(memberTypeFromCode(2), 1) returns 2 again; code 4 gives
     * 1, which maps back to tenant code 4; codes 0, 3 and 5 give 0, which rebuilds 0, 3 and 5.
     */
    static int memberTypeCodeOf(int type) {
        switch (type) {
            case 1:
                return 2;
            case 2:
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Statuses 0 to 7 map to localized resources; any other value returns the fixed English text
     * "Unknown" instead of a resource string.
     */
    static String paymentStatusLabel(Context context, int status) {
        switch (status) {
            case 0:
                return context.getString(R.string.pending);
            case 1:
                return context.getString(R.string.status_paid);
            case 2:
                return context.getString(R.string.pending_verification);
            case 3:
                return context.getString(R.string.status_approved);
            case 4:
                return context.getString(R.string.status_rejected);
            case 5:
                return context.getString(R.string.failed);
            case 6:
                return context.getString(R.string.status_cancelled);
            case 7:
                return context.getString(R.string.refunded);
            default:
                return "Unknown";
        }
    }

    /**
     * Some modes return fixed brand or acronym text and others are localized; OnlinePayment
     * returns a provider name instead of its enum name. A null mode throws NullPointerException,
     * because a switch on an enum dereferences it.
     */
    static String paymentModeLabel(Context context, PaymentMode mode) {
        switch (mode) {
            case Paytm:
                return "Paytm";
            case OnlinePayment:
                return "Instamojo";
            case Mobikwik:
                return "Mobikwik";
            case BankTransfer:
                return context.getString(R.string.payment_mode_bank_transfer);
            case Cheque:
                return context.getString(R.string.payment_mode_cheque);
            case Cash:
                return context.getString(R.string.payment_mode_cash);
            case AdvancePayment:
                return context.getString(R.string.advance_payment);
            case UPI:
                return "UPI";
            case Ledger:
                return context.getString(R.string.payment_mode_ledger);
            case Coupon:
                return "Coupon";
            default:
                return "";
        }
    }

    /**
     * Only HalfYearly gets a spaced label; every other value shows its enum toString, for example
     * "Monthly". A null frequency throws on toString.
     */
    public static String frequencyLabel(PaymentFrequency frequency) {
        if (frequency == PaymentFrequency.HalfYearly) {
            return "Half Yearly";
        }
        return frequency.toString();
    }

    /**
     * Yes calls onYes and the dialog closes by itself; No calls onNo and then cancels. When
     * cancelable, closing with back or an outside touch calls neither method, because no cancel
     * listener is set.
     */
    public static AlertDialog showYesNoDialog(Context context, String title, String message, boolean cancelable, YesNoListener yesNoListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        return builder
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("Yes", (dialog, which) -> onYesClicked(yesNoListener, dialog, which))
                .setNegativeButton("No", (dialog, which) -> onNoClicked(yesNoListener, dialog, which))
                .show();
    }

    /**
     * Only OK reaches the listener; Cancel just cancels the dialog, so a caller learns that the
     * user declined only by never receiving onAcknowledged.
     */
    public static AlertDialog showMessageDialog(Context context, String title, String message, boolean cancelable, MessageListener messageListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        return builder
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> onMessageAcknowledged(messageListener, dialog, which))
                .setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> onSimpleCancel(dialog, which))
                .show();
    }

    /**
     * Both buttons pass the checkbox state at click time. The dialog cannot be cancelled, so
     * exactly one of the two callbacks runs once the user answers; a null message leaves the
     * message area out.
     */
    static AlertDialog showCheckboxDialog(Context context, String title, String message, String checkboxLabel, CheckboxListener checkboxListener) {
        final CheckBox checkBox;
        View view = View.inflate(context, R.layout.dialog_checkbox, null);
        checkBox = view.findViewById(R.id.checkbox);
        checkBox.setText(checkboxLabel);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder2.setTitle(title);
        if (message != null) {
            builder2.setMessage(message);
        }
        return builder2
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(context.getString(android.R.string.yes), (dialog, which) -> onCheckboxYes(checkboxListener, checkBox, dialog, which))
                .setNegativeButton(context.getString(android.R.string.no), (dialog, which) -> onCheckboxNo(checkboxListener, checkBox, dialog, which))
                .show();
    }

    /**
     * Delegates to showAmountInputDialog with its cancelable argument set to false.
     */
    static void showAmountInput(Context context, String title, String hint, TextInputListener textInputListener) {
        showAmountInputDialog(context, title, hint, false, textInputListener);
    }

    /**
     * Starts with an empty field and a cancelable dialog.
     */
    static AlertDialog showTextInputDialog(Context context, String title, String message, int inputType, TextInputListener textInputListener) {
        return showOptionalTextInputDialog(context, title, message, inputType, "", textInputListener);
    }

    /**
     * Fixes cancelable to true, so the Cancel button is added and back closes the dialog.
     */
    static AlertDialog showOptionalTextInputDialog(Context context, String title, String message, int inputType, String defaultValue, TextInputListener textInputListener) {
        return showTypedTextInputDialog(context, title, message, inputType, defaultValue, true, textInputListener);
    }

    /**
     * The listener receives the text trimmed. When cancelable is false there is no Cancel button
     * and back or an outside touch does nothing, so OK is the only way to close the dialog.
     */
    static AlertDialog showTypedTextInputDialog(Context context, String title, String message, int inputType, String defaultValue, boolean cancelable, TextInputListener textInputListener) {
        final EditText editText;
        View view = View.inflate(context, R.layout.fragment_text_input, null);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder2.setTitle(title).setCancelable(cancelable);
        // A null or empty message leaves the message area out of the dialog entirely.
        if (message != null && !message.isEmpty()) {
            builder2.setMessage(message);
        }
        editText = view.findViewById(android.R.id.text1);
        editText.setInputType(inputType);
        editText.setText(defaultValue);
        builder2.setView(view);
        builder2.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> onTextInputOk(textInputListener, editText, dialog, which));
        if (cancelable) {
            builder2.setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> onTextInputNegative(textInputListener, dialog, which));
        }
        return builder2.show();
    }

    /**
     * The number is prefilled only when the dial code is positive and mobileNo is non-empty; with
     * a dial code of 0 or less the control keeps its own defaults and mobileNo is ignored. Only OK
     * is offered, and closing by back or an outside touch never calls the listener.
     */
    static void showMobileChangeDialog(Context context, int dialCode, String mobileNo, MobileNumberListener mobileNumberListener) {
        View view = View.inflate(context, R.layout.dialog_mobile_change, null);
        final MobileNumberControl number = (MobileNumberControl) view.findViewById(R.id.mobileNo);
        if (dialCode > 0) {
            number.setDialCode(dialCode);
            if (mobileNo != null && !mobileNo.isEmpty()) {
                number.setCountryAndNumber(dialCode, mobileNo);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle("Mobile No");
        builder.setView(view);
        builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, whichButton) -> {
            // The values are read when OK is clicked, so the listener receives what the user
            // edited, not the initial arguments.
            mobileNumberListener.onMobileNumber(number.getDialCode(), number.getMobileNumber());
            dialog.dismiss();
        })
                .show();
    }

    /**
     * The checkbox is configured only when a label is given; its checked state is still read on
     * either choice, so without a label the listener gets the state defined in the layout.
     */
    static void showReportTypeDialog(Context context, String title, String checkboxLabel, boolean check, ReportTypeListener reportTypeListener) {
        final AlertDialog dialog;
        View view = View.inflate(context, R.layout.report_type_selection, null);
        final CheckBox bindUsersPhotos = view.findViewById(android.R.id.checkbox);
        if (checkboxLabel != null && !checkboxLabel.isEmpty()) {
            bindUsersPhotos.setVisibility(View.VISIBLE);
            bindUsersPhotos.setText(checkboxLabel);
            bindUsersPhotos.setChecked(check);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        // The dialog is shown before the click listeners are attached so the lambdas can capture
        // it and dismiss it; the dialog has no buttons, and the two views in the layout serve as
        // the choices.
        dialog = builder.setView(view).show();
        view.findViewById(R.id.xls).setOnClickListener(v -> {
            // Passes a format key, the file extension including its dot, and the checkbox state.
            reportTypeListener.onReportTypeSelected("xls", ".xlsx", bindUsersPhotos.isChecked());
            dialog.dismiss();
        });
        view.findViewById(R.id.pdf).setOnClickListener(v -> {
            reportTypeListener.onReportTypeSelected("pdf", ".pdf", bindUsersPhotos.isChecked());
            dialog.dismiss();
        });
    }

    /**
     * Uses the default title, default field hints and no message, and turns on the start-date
     * adjustment of the end date (adjustEnd true).
     */
    static AlertDialog showClearableDateRangeDialog(FragmentActivity fragmentActivity, Date startDate, Date endDate, boolean showClear, DateRangeListener dateRangeListener) {
        return showDateRangeDialog(fragmentActivity, startDate, endDate, null, null, null, null, true, showClear, dateRangeListener);
    }

    /**
     * Each choice view calls its own listener method and then closes the dialog; closing by back
     * or an outside touch calls neither method.
     */
    static void showAttachTypeDialog(Context context, String title, AttachTypeListener attachTypeListener) {
        View view = View.inflate(context, R.layout.attach_type_selection, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        AlertDialog dialog = builder.setView(view).show();
        view.findViewById(R.id.xls).setOnClickListener(v -> {
            attachTypeListener.onXlsChosen();
            dialog.dismiss();
        });
        view.findViewById(R.id.pdf).setOnClickListener(v -> {
            attachTypeListener.onPdfChosen();
            dialog.dismiss();
        });
    }

    /**
     * There is no listener; OK only dismisses the dialog.
     */
    static void showInfoDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Prefills the fields with toPlainString, so a value such as 1E+1 appears as "10" rather than
     * in exponent form. When isUnregistered is true only the IGST box is shown and only IGST is
     * read back.
     */
    static void showGstDialog(Context context, BigDecimal cgst, BigDecimal sgst, BigDecimal igst, boolean isUnregistered, GstListener gstListener) {
        View view = View.inflate(context, R.layout.dialog_gst, null);
        final EditText cgstEdit = view.findViewById(R.id.cgst);
        final EditText sgstEdit = view.findViewById(R.id.sgst);
        final EditText igstEdit = view.findViewById(R.id.igst);
        if (cgst != null) {
            cgstEdit.setText(cgst.toPlainString());
        }
        if (sgst != null) {
            sgstEdit.setText(sgst.toPlainString());
        }
        if (igst != null) {
            igstEdit.setText(igst.toPlainString());
        }
        if (isUnregistered) {
            view.findViewById(R.id.cgstBox).setVisibility(View.GONE);
            view.findViewById(R.id.sgstBox).setVisibility(View.GONE);
            view.findViewById(R.id.igstBox).setVisibility(View.VISIBLE);
        }
        // The dialog cannot be cancelled, so the listener always hears either onGst or onCancel.
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle("GST")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(context.getString(android.R.string.yes), (dialog, which) -> {
                    // Empty fields stay at zero, and text that fails to parse also becomes zero
                    // through parseAmount; in the isUnregistered case CGST and SGST are always
                    // reported as zero.
                    BigDecimal cgst1 = BigDecimal.ZERO;
                    BigDecimal sgst1 = BigDecimal.ZERO;
                    BigDecimal igst1 = BigDecimal.ZERO;
                    if (isUnregistered) {
                        String igstText = igstEdit.getText().toString();
                        if (!igstText.isEmpty()) {
                            igst1 = parseAmount(igstText);
                        }
                    } else {
                        String cgstText = cgstEdit.getText().toString();
                        String sgstText = sgstEdit.getText().toString();
                        if (!cgstText.isEmpty()) {
                            cgst1 = parseAmount(cgstText);
                        }
                        if (!sgstText.isEmpty()) {
                            sgst1 = parseAmount(sgstText);
                        }
                    }
                    gstListener.onGst(cgst1, sgst1, igst1);
                })
                .setNegativeButton(context.getString(android.R.string.no), (dialog, which) -> {
                    gstListener.onCancel();
                    dialog.cancel();
                })
                .show();
    }

    /**
     * Used by showYesNoDialog; onNo runs before the dialog is cancelled.
     */
    public interface YesNoListener {
        void onYes();

        void onNo();
    }

    /**
     * Called only from the OK button of showMessageDialog.
     */
    public interface MessageListener {
        void onAcknowledged();
    }

    interface AttachTypeListener {
        void onXlsChosen();

        void onPdfChosen();
    }

    /**
     * Both methods receive whether the box was ticked when the button was pressed.
     */
    interface CheckboxListener {
        void onNo(boolean status);

        void onYes(boolean status);
    }

    /**
     * onTextEntered receives trimmed text from the text dialogs but the raw text from the amount
     * dialog.
     */
    interface TextInputListener {
        void onTextEntered(String str);

        void onTextCancelled();
    }

    /**
     * Both strings arrive trimmed, in the order the two fields appear.
     */
    interface TwoFieldInputListener {
        void onInput(String str, String str2);

        void onCancel();
    }

    interface MobileNumberListener {
        void onMobileNumber(int i, String str);
    }

    /**
     * Arguments are the format key, the file extension with its dot, and the checkbox state.
     */
    interface ReportTypeListener {
        void onReportTypeSelected(String str, String str2, boolean z);
    }

    /**
     * The three amounts arrive in the order CGST, SGST, IGST, as filled in showGstDialog.
     */
    interface GstListener {
        void onGst(BigDecimal bigDecimal, BigDecimal bigDecimal2, BigDecimal bigDecimal3);

        void onCancel();
    }

    /**
     * onRangeChosen receives null for both dates when Clear Dates is pressed; onRangeCleared is
     * what the Cancel button calls.
     */
    interface DateRangeListener {
        void onRangeChosen(Date start, Date end);

        void onRangeCleared();
    }

    /**
     * Element type of the history kept as JSON under "recentDateRange"; Gson maps the two fields
     * by name, so renaming them would leave saved entries with null dates.
     */
    static class DateRange implements Serializable {
        Date first;
        Date second;
    }

    /**
     * The chosen dates live in the two text views' tags: the pickers and taps on the history list
     * write them there, and OK reads them back. Missing dates default to the first and last day of
     * the current month.
     */
    static AlertDialog showDateRangeDialog(final FragmentActivity fragmentActivity, Date startDate, Date endDate, String title, String message, String label1, String label2, final boolean adjustEnd, boolean showClear, final DateRangeListener dateRangeListener) {
        final AlertDialog dialog;
        final List<DateRange> recentDates;
        final Gson gson;
        final SharedPreferences preferences;
        View view = View.inflate(fragmentActivity, R.layout.dialog_date_range, null);
        final TextView startDateText = view.findViewById(R.id.label1);
        final TextView endDateText = view.findViewById(R.id.label2);
        TextView label3 = view.findViewById(R.id.label3);
        ListView listView = view.findViewById(android.R.id.list);
        if (label1 != null) {
            ((TextInputLayout) view.findViewById(android.R.id.text1)).setHint(label1);
        }
        if (label2 != null) {
            ((TextInputLayout) view.findViewById(android.R.id.text2)).setHint(label2);
        }
        if (startDate == null) {
            startDate = DateUtils2.startOfMonth(new Date());
        }
        Date start = startDate;
        if (endDate == null) {
            endDate = DateUtils2.endOfMonth(new Date());
        }
        Date end = endDate;
        // The tag holds the Date object itself; the text is for display only and is never parsed
        // back.
        startDateText.setTag(start);
        endDateText.setTag(end);
        startDateText.setText(DateUtils2.dateFormat.format(start));
        endDateText.setText(DateUtils2.dateFormat.format(end));
        preferences = PreferenceStore.getPreferences(fragmentActivity);
        String string = preferences.getString("recentDateRange", "");
        recentDates = new ArrayList<>();
        gson = new Gson();
        // An empty preference means there is no history yet, so the history label and list are
        // hidden.
        if (string.isEmpty()) {
            label3.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else {
            // The list is filled in place because the item-click and OK lambdas capture this same
            // instance and later reorder and save it.
            recentDates.addAll((List<DateRange>) gson.fromJson(string, new TypeToken<ArrayList<DateRange>>() {
            }.getType()));
            List<String> list = new ArrayList<>();
            // The history rows use the default date format, while the two fields use
            // DateUtils2.dateFormat, so the same day can look different in the two places.
            DateFormat instance = SimpleDateFormat.getDateInstance();
            for (DateRange dr : recentDates) {
                list.add(instance.format(dr.first) + " to " + instance.format(dr.second));
            }
            listView.setAdapter(new ArrayAdapter(fragmentActivity, R.layout.simple_list_item_black_1, list));
        }
        // adjustEnd applies only to the start field; picking an end date never changes the start.
        startDateText.setOnClickListener(view1 -> onStartDateClicked(startDateText, adjustEnd, endDateText, fragmentActivity, view1));
        endDateText.setOnClickListener(view12 -> onEndDateClicked(endDateText, fragmentActivity, view12));
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity, R.style.AlertDialogTheme);
        if (title != null) {
            builder.setTitle(title);
        } else {
            builder.setTitle("Select date range");
        }
        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }
        // The position indexes recentDates directly, which is valid because the adapter rows were
        // built in the same order.
        listView.setOnItemClickListener((parent, view2, position, id) -> onDateRangeItemSelected(recentDates, startDateText, endDateText, parent, view2, position, id));
        builder.setView(view);
        builder
                .setPositiveButton(fragmentActivity.getString(android.R.string.ok), (dialog1, which) -> onDateRangeConfirmed(startDateText, endDateText, recentDates, preferences, gson, dateRangeListener, dialog1, which))
                .setNegativeButton(fragmentActivity.getString(android.R.string.cancel), (dialog1, which) -> onDateRangeCancel(dateRangeListener, dialog1, which));
        // Clear Dates reports a null range instead of the dates shown in the fields.
        if (showClear) {
            builder.setNeutralButton("Clear Dates", (dlg, which) -> onDateRangeClear(dateRangeListener, dlg, which));
        }
        dialog = builder.show();
        return dialog;
    }

    /**
     * Trims before passing the text on, so "  12 " arrives as "12"; the dialog closes by itself
     * after the click.
     */
    private static void onTextInputOk(TextInputListener textInputListener, EditText editText, DialogInterface dialog, int which) {
        textInputListener.onTextEntered(editText.getText().toString().trim());
    }

    private static void onTextInputNegative(TextInputListener textInputListener, DialogInterface dialog, int which) {
        textInputListener.onTextCancelled();
        dialog.cancel();
    }

    /**
     * Both fields are trimmed independently before they are passed on.
     */
    private static void onTwoFieldsConfirmed(TwoFieldInputListener twoFieldInputListener, EditText editText, EditText editText2, DialogInterface dialog, int which) {
        twoFieldInputListener.onInput(editText.getText().toString().trim(), editText2.getText().toString().trim());
    }

    private static void onTwoFieldsCancelled(TwoFieldInputListener twoFieldInputListener, DialogInterface dialog, int which) {
        twoFieldInputListener.onCancel();
        dialog.cancel();
    }

    /**
     * Unlike the text dialogs, the text is passed untrimmed, exactly as typed.
     */
    private static void onAmountConfirmed(TextInputListener textInputListener, EditText editText, DialogInterface dialog, int which) {
        textInputListener.onTextEntered(editText.getText().toString());
    }

    /**
     * The message id prefix keeps two messages with the same file name apart: message 42 with
     * "a.pdf" maps to chat/42_nbm_a.pdf under the cache path. No separator is inserted before
     * "chat/", so the path is correct only if getCachePath ends with one.
     */
    static String chatFilePath(Context context, ChatMessage chatMessage) {
        return FilePicker.getCachePath(context) + "chat/" + chatMessage.id + "_nbm_" + chatMessage.fileName;
    }

    private static void onYesClicked(YesNoListener responseListener, DialogInterface dialog, int which) {
        responseListener.onYes();
    }

    private static void onNoClicked(YesNoListener responseListener, DialogInterface dialog, int which) {
        responseListener.onNo();
        dialog.cancel();
    }

    private static void onMessageAcknowledged(MessageListener acknowledgeListener, DialogInterface dialog, int which) {
        acknowledgeListener.onAcknowledged();
    }

    private static void onSimpleCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onCheckboxYes(CheckboxListener responseListener, CheckBox checkBox, DialogInterface dialog, int which) {
        responseListener.onYes(checkBox.isChecked());
    }

    private static void onCheckboxNo(CheckboxListener responseListener, CheckBox checkBox, DialogInterface dialog, int which) {
        responseListener.onNo(checkBox.isChecked());
        dialog.cancel();
    }

    /**
     * Writes the new start date and, when fiscalAdjust is on and the day is the 1st, moves the end
     * date too: a month value of 3 from DateUtils2.monthOfYear sets the end to the end of the
     * fiscal year, any other month to the end of that month. A start date on any other day leaves
     * the end date unchanged.
     */
    private static void updateDatePair(TextView fromDate, boolean fiscalAdjust, TextView toDate, Date newDate) {
        fromDate.setTag(newDate);
        fromDate.setText(DateUtils2.dateFormat.format(newDate));
        if (fiscalAdjust && DateUtils2.dayOfMonth(newDate) == 1) {
            Date d;
            if (DateUtils2.monthOfYear(newDate) == 3) {
                d = DateUtils2.endOfFiscalYear(newDate);
            } else {
                d = DateUtils2.endOfMonth(newDate);
            }
            toDate.setTag(d);
            toDate.setText(DateUtils2.dateFormat.format(d));
        }
    }

    /**
     * The picker opens at the date in the tag and writes its result back through updateDatePair;
     * the fragment tag keeps the start picker apart from the end picker in the fragment manager.
     */
    private static void onStartDateClicked(TextView fromDate, boolean fiscalAdjust, TextView toDate, final FragmentActivity fragmentActivity, View v) {
        DatePickerFragment newInstanceWithMode = DatePickerFragment.newInstanceWithMode(1);
        newInstanceWithMode.setDate((Date) fromDate.getTag());
        newInstanceWithMode.setDateListener(newDate -> {
            updateDatePair(fromDate, fiscalAdjust, toDate, newDate);
        });
        newInstanceWithMode.show(fragmentActivity.getSupportFragmentManager(), "datePickerStart");
    }

    private static void setEndDateTag(TextView toDate, Date newDate) {
        toDate.setTag(newDate);
        toDate.setText(DateUtils2.dateFormat.format(newDate));
    }

    /**
     * The end picker only replaces the end date; no adjustment is made to either field.
     */
    private static void onEndDateClicked(TextView toDate, final FragmentActivity fragmentActivity, View v) {
        DatePickerFragment newInstanceWithMode = DatePickerFragment.newInstanceWithMode(1);
        newInstanceWithMode.setDate((Date) toDate.getTag());
        newInstanceWithMode.setDateListener(newDate -> {
            setEndDateTag(toDate, newDate);
        });
        newInstanceWithMode.show(fragmentActivity.getSupportFragmentManager(), "datePickerEnd");
    }

    /**
     * Only fills the two fields; the range is saved and reported when OK is pressed.
     */
    private static void onDateRangeItemSelected(List recentDates, TextView startDateText, TextView endDateText, AdapterView parent, View view, int position, long id) {
        DateRange dateRange = (DateRange) recentDates.get(position);
        startDateText.setText(DateUtils2.dateFormat.format(dateRange.first));
        startDateText.setTag(dateRange.first);
        endDateText.setText(DateUtils2.dateFormat.format(dateRange.second));
        endDateText.setTag(dateRange.second);
    }

    // Keeps the five most recently used ranges, newest first.
    private static void onDateRangeConfirmed(TextView startDateText, TextView endDateText, List recentDates, SharedPreferences preferences, Gson gson, final DateRangeListener dateRangeListener, DialogInterface dialog, int which) {
        Date newStart = (Date) startDateText.getTag();
        Date newEnd = (Date) endDateText.getTag();
        Date date = newStart;
        // Both dates are set to 01:00:00.000 in the default time zone, so the same calendar days
        // compare equal by millisecond value whatever time the picker or the history supplied; the
        // listener receives these normalized dates.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate = cal.getTime();
        Date date2 = newEnd;
        cal.setTime(date2);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date endDate = cal.getTime();
        long comp1 = startDate.getTime();
        long comp2 = endDate.getTime();
        // found stays -1 unless a stored range matches both millisecond values exactly.
        int found = -1;
        int index = 0;
        Iterator it = recentDates.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DateRange dr = (DateRange) it.next();
            if (dr.first.getTime() == comp1 && dr.second.getTime() == comp2) {
                found = index;
                break;
            }
            index++;
        }
        // A match is moved to the front instead of being added again, so the history holds no
        // duplicates: with [A, B, C] and B chosen, the result is [B, A, C].
        if (found >= 0) {
            DateRange dateRange = (DateRange) recentDates.get(found);
            recentDates.remove(found);
            recentDates.add(0, dateRange);
        } else {
            DateRange dateRange2 = new DateRange();
            dateRange2.first = startDate;
            dateRange2.second = endDate;
            recentDates.add(0, dateRange2);
            // Only adding a new entry can grow the list, so removing a single element from the end
            // keeps it at five: a sixth insertion drops the oldest range.
            if (recentDates.size() > 5) {
                recentDates.remove(recentDates.size() - 1);
            }
        }
        // apply writes in the background, so the listener is called right away without waiting for
        // the write to reach storage.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("recentDateRange", gson.toJson(recentDates));
        edit.apply();
        dateRangeListener.onRangeChosen(startDate, endDate);
    }

    /**
     * Cancel reports through onRangeCleared and then cancels the dialog explicitly.
     */
    private static void onDateRangeCancel(DateRangeListener dateRangeListener, DialogInterface dialog, int which) {
        dateRangeListener.onRangeCleared();
        dialog.cancel();
    }

    /**
     * Reports null for both ends and leaves the saved history unchanged; the neutral button closes
     * the dialog by itself.
     */
    private static void onDateRangeClear(DateRangeListener dateRangeListener, DialogInterface dialog, int which) {
        dateRangeListener.onRangeChosen(null, null);
    }

    /**
     * A null or empty hint leaves the message out. OK passes the raw field text; Cancel calls
     * onTextCancelled before cancelling the dialog.
     */
    static void showAmountInputDialog(Context context, String title, String hint, boolean cancelable, TextInputListener textInputListener) {
        final EditText editText;
        View view = View.inflate(context, R.layout.fragment_amount_input, null);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder2.setTitle(title);
        if (hint != null && !hint.isEmpty()) {
            builder2.setMessage(hint);
        }
        editText = view.findViewById(android.R.id.text1);
        builder2
                .setView(view)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> onAmountConfirmed(textInputListener, editText, dialog, which))
                .setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> {
                    textInputListener.onTextCancelled();
                    dialog.cancel();
                })
                .show();
    }

    /**
     * Each field gets its own input type, initial value and floating hint; both values come back
     * trimmed on OK, and Cancel calls onCancel before cancelling.
     */
    static AlertDialog showTwoFieldInputDialog(Context context, String title, String hint, int inputType1, int inputType2, String field1Value, String field2Value, String label1, String label2, TwoFieldInputListener twoFieldInputListener) {
        final EditText editText;
        final EditText editText2;
        View view = View.inflate(context, R.layout.fragment_text_input2, null);
        AlertDialog.Builder builder2 = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder2.setTitle(title);
        if (hint != null && !hint.isEmpty()) {
            builder2.setMessage(hint);
        }
        editText = view.findViewById(android.R.id.text1);
        editText2 = view.findViewById(android.R.id.text2);
        TextInputLayout labelText1 = view.findViewById(R.id.label1);
        TextInputLayout labelText2 = view.findViewById(R.id.label2);
        editText.setInputType(inputType1);
        editText.setText(field1Value);
        labelText1.setHint(label1);
        editText2.setInputType(inputType2);
        editText2.setText(field2Value);
        labelText2.setHint(label2);
        return builder2
                .setView(view)
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> onTwoFieldsConfirmed(twoFieldInputListener, editText, editText2, dialog, which))
                .setNegativeButton(context.getString(android.R.string.cancel), (dialog, which) -> onTwoFieldsCancelled(twoFieldInputListener, dialog, which))
                .show();
    }

    /**
     * With a zeroLabel the labels array has maxValue + 1 entries indexed by value, so the labels
     * match the values only when minValue is 0: for minimum 0 and maximum 3 the picker shows
     * zeroLabel, 1, 2, 3.
     */
    static void showNumberPickerDialog(Context context, String title, int minValue, int maxValue, String zeroLabel, NumberPickListener numberPickListener) {
        View view = View.inflate(context, R.layout.fragment_number_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        NumberPicker picker = view.findViewById(android.R.id.list);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        if (zeroLabel != null && !zeroLabel.isEmpty()) {
            String[] displayed = new String[maxValue + 1];
            displayed[0] = zeroLabel;
            for (int i = 1; i <= maxValue; i++) {
                displayed[i] = NumberFormat.getInstance().format(i);
            }
            picker.setDisplayedValues(displayed);
        }
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(context.getString(android.R.string.ok), (dialog, id) -> {
                    // getValue returns the numeric value, not the label, so choosing the zero
                    // label reports 0; closing the dialog without OK reports nothing.
                    numberPickListener.onNumberPicked(picker.getValue());
                })
                .show();
    }

    /**
     * View opens the file through DocumentOpener. Share wraps the file in a content URI from the
     * FileProvider authority in AppConfig, so the receiving app reads it through that URI instead
     * of a raw path.
     */
    static AlertDialog showDownloadedDialog(Context context, String filename, String filepath, String mimeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage("Downloaded: " + filename);
        builder
                .setPositiveButton("View", (dialog, which) -> {
                    DocumentOpener.openFileFromPath(context, filepath, mimeType);
                    dialog.dismiss();
                })
                .setNeutralButton("Share", (dialog, which) -> {
                    File file = new File(filepath);
                    Uri content = FileProvider.getUriForFile(context, AppConfig.fileProviderAuthority, file);
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.STREAM", content);
                    intent.setType(mimeType);
                    intent.setFlags(1073741825);
                    Intent shareIntent = Intent.createChooser(intent, "Share " + filename);
                    // If no app can receive the share, the exception is swallowed and the dialog
                    // still closes.
                    try {
                        context.startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                    dialog.dismiss();
                });
        return builder.show();
    }

    /**
     * A name without a dot gives an empty string. Otherwise the URL-based extension parser is
     * tried first, and the text after the last dot is the fallback for names that parser cannot
     * handle; the extension is lowercased so "PDF" and "pdf" resolve the same, and an unknown
     * extension gives null.
     */
    static ContentAccess createMimeTypeResolver() {
        return new ContentAccess() {
            @Override
            public String resolveContentType(String filename) {
                int lastDot = filename.lastIndexOf(".");
                if (lastDot == -1) {
                    return "";
                }
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
                if (ext == null || ext.isEmpty()) {
                    ext = filename.substring(lastDot + 1);
                }
                return mimeTypeMap.getMimeTypeFromExtension(ext.toLowerCase());
            }
        };
    }

    /**
     * Copies the flat's uniqueName to the clipboard before the dialog appears, so it is ready when
     * the external app asks for it; a clipboard failure only shows a toast and the dialog still
     * opens.
     */
    static void showPaytmDialog(Activity activity, final BillSettings billSettings, Apartment selectedFlat, final boolean closeOnComplete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        builder.setMessage("Please use \"" + selectedFlat.uniqueName + "\" as flat number when asked by Paytm.\n\nWe will copy the flat number to clipboard for your convenience.");
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Flat No.", selectedFlat.uniqueName);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Can not set flat number to clipboard. Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        builder
                .setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) -> {
                    Intent vpaIntent;
                    Uri uri = Uri.parse(billSettings.paytmUrl);
                    try {
                        vpaIntent = new Intent("android.intent.action.VIEW", uri);
                        activity.startActivity(vpaIntent);
                    } catch (ActivityNotFoundException e2) {
                    }
                    dialog.dismiss();
                    if (closeOnComplete) {
                        activity.finish();
                    }
                });
        builder.show();
    }

    /**
     * Joins short names in list order, adding the separator before each entry once some text
     * exists. A member whose apartment is missing from flats adds nothing, so the result can
     * contain gaps such as "A1, , B2".
     */
    static String apartmentNames(List<ApartmentMemberDetail> memberDetails, LongSparseArray<Apartment> flats) {
        String names = "";
        for (ApartmentMemberDetail aj : memberDetails) {
            if (!names.isEmpty()) {
                names += ", ";
            }
            Apartment apartment = flats.get(aj.memberInfo.apartmentId);
            if (apartment != null) {
                names += apartment.shortName;
            }
        }
        return names;
    }

    /**
     * Matches the lowercased text after the last dot, so "Photo.JPEG" gets the JPG icon; names
     * with no dot, names ending in a dot and unlisted extensions all get the unknown icon.
     */
    static int fileTypeIcon(String fileName) {
        int lastDot = fileName.lastIndexOf(".");
        String ext = "";
        if (lastDot != -1) {
            ext = fileName.substring(lastDot + 1).toLowerCase();
        }
        if (ext.isEmpty()) {
            return R.drawable.file_type_unknown;
        }
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return R.drawable.file_type_jpg;
        }
        if (ext.equals("pdf")) {
            return R.drawable.file_type_pdf;
        }
        if (ext.equals("png")) {
            return R.drawable.file_type_png;
        }
        if (ext.equals("avi")) {
            return R.drawable.file_type_avi;
        }
        if (ext.equals("zip")) {
            return R.drawable.file_type_zip;
        }
        if (ext.equals("7zip")) {
            return R.drawable.file_type_7zip;
        }
        if (ext.equals("mp4")) {
            return R.drawable.file_type_mp4;
        }
        if (ext.equals("mp3")) {
            return R.drawable.file_type_mp3;
        }
        if (ext.equals("xls") || ext.equals("xlsx")) {
            return R.drawable.file_type_xls;
        }
        if (ext.equals("doc") || ext.equals("docx")) {
            return R.drawable.file_type_doc;
        }
        if (ext.equals("tiff")) {
            return R.drawable.file_type_tiff;
        }
        if (ext.equals("bmp")) {
            return R.drawable.file_type_bmp;
        }
        return R.drawable.file_type_unknown;
    }

    /**
     * The unit index is the whole part of log base 1024 of the size: 1536 bytes gives index 1 and
     * 1.5, so "1.5 KB"; 1023 gives index 0 and "1,023 B". Zero and negative sizes return "0"
     * without a unit.
     */
    static String formatFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Name "Tower", short name "T" and number 3 give "Tower - T(3)"; a building number of 0 is
     * treated as no number.
     */
    static String buildingLabel(SocietyBuilding bb) {
        String label = bb.name;
        if (bb.shortName != null && !bb.shortName.isEmpty()) {
            label += " - " + bb.shortName;
        }
        if (bb.buildingNumber != 0) {
            label += "(" + bb.buildingNumber + ")";
        }
        return label;
    }

    /**
     * A null date gives an empty string instead of a label.
     */
    static String dueDateLabel(Date dueDate) {
        String dueDateLabel = "";
        if (dueDate != null) {
            dueDateLabel = dueDateLabel + "Due Date: ";
            dueDateLabel = dueDateLabel + DateUtils2.dateFormat.format(dueDate);
        }
        return dueDateLabel;
    }

    /**
     * Only Monthly produces text, using default-locale month names; the year is appended as ",
     * yyyy" only when the bill date falls outside the current year.
     */
    static String monthLabel(PaymentFrequency frequency, Date billDate) {
        if (frequency == PaymentFrequency.Monthly) {
            String format = "MMMM";
            if (DateUtils2.yearOf(billDate) != DateUtils2.currentYear()) {
                format = format + ", yyyy";
            }
            return "Month: " + new SimpleDateFormat(format).format(billDate);
        }
        return "";
    }

    /**
     * Account "123" with bank "X" gives "123, X"; a null or empty bank name leaves just the
     * account number.
     */
    public static String bankAccountLabel(SocietyBankAccount bankAccount) {
        String bankLabel = bankAccount.accountNumber;
        if (bankAccount.bankName != null && !bankAccount.bankName.isEmpty()) {
            bankLabel = bankLabel + ", " + bankAccount.bankName;
        }
        return bankLabel;
    }

    /**
     * Receives the picker's numeric value, not its displayed label.
     */
    interface NumberPickListener {
        void onNumberPicked(int i);
    }

    /**
     * Address lines and state appear only when non-empty, each followed by a comma and a newline;
     * city, pin code and country are always written, so a null among them appears as the text
     * "null".
     */
    static String formatAddress(Society society) {
        String address = "";
        if (society.addressLine1 != null && !society.addressLine1.isEmpty()) {
            address = address + society.addressLine1 + ",";
            address = address + "\n";
        }
        if (society.addressLine2 != null && !society.addressLine2.isEmpty()) {
            address = address + society.addressLine2 + ",";
            address = address + "\n";
        }
        address = address + society.city + "-" + society.pinCode + ",";
        address = address + "\n";
        if (society.state != null && !society.state.isEmpty()) {
            address = address + society.state + ",";
            address = address + "\n";
        }
        return address + society.country;
    }

    /**
     * Returns 1, 2, 3 and so on for the life of the process; the counter is not saved, starts
     * again when the class is loaded again, and wraps to negative after Integer.MAX_VALUE.
     */
    static synchronized int nextSequence() {
        int i;
        synchronized (DialogUtils.class) {
            i = sequence + 1;
            sequence = i;
        }
        return i;
    }

    /**
     * Values come out in ascending key order, the order LongSparseArray keeps; a null map gives an
     * empty list.
     */
    public static <T> List<T> toList(LongSparseArray<T> map) {
        List<T> list = new ArrayList<>();
        if (map != null) {
            for (int i = 0; i < map.size(); i++) {
                list.add(map.valueAt(i));
            }
        }
        return list;
    }

    /**
     * Groups by userInfo.id while keeping each user's entries in their original list order; the
     * first entry for a user creates that user's list.
     */
    static LongSparseArray<List<ApartmentMemberDetail>> groupMembersByUser(List<ApartmentMemberDetail> members) {
        LongSparseArray<List<ApartmentMemberDetail>> userMembers = new LongSparseArray<>();
        for (ApartmentMemberDetail ad : members) {
            List<ApartmentMemberDetail> details = userMembers.get(ad.userInfo.id);
            if (details == null) {
                details = new ArrayList<>();
                userMembers.put(ad.userInfo.id, details);
            }
            details.add(ad);
        }
        return userMembers;
    }

    /**
     * The default label sits between the other cases, which does not change matching:
     * RentAgreement and PoliceVerification get their own strings and every other type the generic
     * one.
     */
    static int documentTypeLabel(ApartmentDocumentType documentType) {
        switch (documentType) {
            case RentAgreement:
                return R.string.doc_type_rent_agreement;
            default:
                return R.string.doc_type_other;
            case PoliceVerification:
                return R.string.doc_type_police_verification;
        }
    }

    /**
     * A single item returns its description as is. Otherwise items with category 1 are skipped
     * without advancing index, while size still counts them. Seven items gives "A, B, C, D, E...
     * +2 more": the loop stops at the fifth item with index 5, and 7 - 5 leaves 2. Three items
     * give "A, B and C", and an empty list gives "".
     */
    static String describeBillItems(List<SocietyBillItem> billItems) {
        int size = billItems.size();
        if (size == 1) {
            return billItems.get(0).description;
        }
        StringBuilder builder = new StringBuilder();
        int index = 1;
        for (SocietyBillItem item : billItems) {
            if (item.category == 1) {
                continue;
            }
            if (index != 1) {
                if (index == size) {
                    builder.append(" and ");
                } else {
                    builder.append(", ");
                }
            }
            builder.append(item.description);
            if (index >= 5) {
                break;
            }
            index++;
        }
        if (index < billItems.size()) {
            builder.append("... +");
            builder.append(billItems.size() - index);
            builder.append(" more");
        }
        return builder.toString();
    }

    /**
     * Unlisted types give an empty string.
     */
    static String societyMemberTypeLabel(Context context, SocietyMemberType memberType) {
        switch (memberType) {
            case Admin:
                return context.getString(R.string.societyMemberTypeAdmin);
            case Manager:
                return context.getString(R.string.societyMemberTypeManager);
            case Resident:
                return context.getString(R.string.societyMemberTypeResident);
            default:
                return "";
        }
    }

    /**
     * Each status maps to one localized string; unlisted statuses give an empty string.
     */
    static String allocationStatusLabel(Context context, ApartmentAllocationStatus allocationStatus) {
        switch (allocationStatus) {
            case Rented:
                return context.getString(R.string.apartment_status_rented);
            case SelfOccupied:
                return context.getString(R.string.apartment_status_self_occupied);
            case Vacant:
                return context.getString(R.string.apartment_status_vacant);
            default:
                return "";
        }
    }

    /**
     * A non-empty custom role takes priority over the type label; otherwise the mapping matches
     * societyMemberTypeLabel.
     */
    static String memberRoleLabel(Context context, SocietyMember memberInfo) {
        if (memberInfo.role != null && !memberInfo.role.isEmpty()) {
            return memberInfo.role;
        }
        switch (memberInfo.memberType) {
            case Manager:
                return context.getString(R.string.societyMemberTypeManager);
            case Admin:
                return context.getString(R.string.societyMemberTypeAdmin);
            case Resident:
                return context.getString(R.string.societyMemberTypeResident);
            default:
                return "";
        }
    }

    /**
     * ("bill", 7) gives "bill_7".
     */
    static String buildKey(String itemType, long itemId) {
        return itemType + "_" + itemId;
    }

    /**
     * The item id comes before the parent id: ("bill", 3, 7) gives "bill_7_3".
     */
    static String buildCompositeKey(String parentType, long parentId, long itemId) {
        return buildKey(parentType, itemId) + "_" + parentId;
    }

    // Resolves the resource, obtains a short-lived token and hands the download to the system download manager.
    static void downloadFile(Activity activity, RequestTracker tracker, final ErrorHandler errorHandler, String path, String fileName, String description) {
        // Adds a leading slash when the path lacks one, so "files/a" and "/files/a" build the same
        // URL.
        String resourcePath = !path.startsWith("/") ? "/" + path : path;
        final String url = ApiSession.getInstance().getBaseUrl() + resourcePath;
        // The first call requests the resource itself; its tokens map can later supply the file
        // name to save under.
        Call<ResourceState> fetchResource = tracker.loadingDialog.createService(ResourceApi.class).fetchResource(url);
        new ApiCallback<ResourceState>(fetchResource, tracker, null) {
            @Override
            public void onError(int responseCode, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(ResourceState resourceState) {
                // Only after the resource call succeeds is a short-lived token requested; a
                // failure at either step goes to errorHandler and ends the chain.
                Call<ResourceState> fetchResourceState = tracker.loadingDialog.createService(UrlService.class).fetchResourceState(tracker.loadingDialog.getBaseUrl() + "/rest/login/auth/token/short");
                new ApiCallback<ResourceState>(fetchResourceState, tracker, null) {
                    @Override
                    public void onError(int responseCode, String message) {
                        errorHandler.showError(message);
                    }

                    @Override
                    public void onSuccess(ResourceState tokenState) {
                        try {
                            // A server-supplied "filename" token takes priority. Otherwise a
                            // timestamp goes before the last extension so repeated downloads do
                            // not collide: "report.pdf" becomes "report_<millis>.pdf". A name
                            // without a dot is used unchanged.
                            String downloadName = fileName;
                            Map<String, String> tokens = resourceState.tokens;
                            if (tokens != null && tokens.containsKey("filename")) {
                                downloadName = resourceState.tokens.get("filename");
                            } else if (fileName.contains(".")) {
                                int dotLoc = fileName.lastIndexOf(46);
                                downloadName = fileName.substring(0, dotLoc) + "_" + new Date().getTime() + fileName.substring(dotLoc);
                            }
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            // DownloadManager fetches the URL itself, so the short-lived token has
                            // to travel as a header on this request.
                            request.addRequestHeader("Authorization", ApiSession.getInstance().basicAuthHeader("token", tokenState.tokens.get("token")));
                            request.setTitle(downloadName);
                            request.setDescription(description);
                            request.setNotificationVisibility(1);
                            request.allowScanningByMediaScanner();
                            // Saves into the Downloads folder of the app-specific external files
                            // directory under the chosen name, not into the shared Downloads
                            // folder.
                            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, downloadName);
                            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                            if (manager == null) {
                                errorHandler.showError("Cannot initialize download manager");
                                return;
                            }
                            // The id returned by enqueue is passed to DownloaderDialog together
                            // with the chosen name.
                            long downloadId = manager.enqueue(request);
                            DownloaderDialog dd = DownloaderDialog.newInstance(downloadId, downloadName);
                            dd.show(activity.getFragmentManager(), "fileDownload");
                        } catch (Exception e) {
                            try {
                                // Any failure while building or enqueuing lands here; the download
                                // provider's enabled setting chooses between showing the raw error
                                // and prompting the user, and settings 2, 3 and 4 lead to the
                                // prompt.
                                int enabledSetting = activity.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
                                if (enabledSetting != 2 && enabledSetting != 3 && enabledSetting != 4) {
                                    errorHandler.showError(e.getMessage());
                                } else {
                                    DialogUtils.showMessageDialog(activity, "Error", "You have disabled system download manager. Please enable it to download files.\n\nDo you want to open download manager settings.", true, new MessageListener() {
                                        @Override
                                        public void onAcknowledged() {
                                            try {
                                                // Opens the download provider's app details screen;
                                                // if no activity handles that, the general
                                                // application list is opened instead.
                                                Intent issd = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                                issd.setData(Uri.parse("package:com.android.providers.downloads"));
                                                activity.startActivity(issd);
                                            } catch (ActivityNotFoundException e3) {
                                                Intent intent1 = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                                                activity.startActivity(intent1);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e2) {
                                // If even the lookup of the setting fails, for example when the
                                // package is not installed, the original download error message is
                                // shown.
                                errorHandler.showError(e.getMessage());
                            }
                        }
                    }
                };
            }
        };
    }
}
