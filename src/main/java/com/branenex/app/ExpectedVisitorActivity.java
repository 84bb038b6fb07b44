/*
 * Edits one expected-visitor record in one of three modes chosen from the launching intent: an
 * item of the caller's own list (listIndex >= 0), a visitor already stored on the server
 * (visitorId > 0), or a new visitor. Every handler reads and changes the shared `visitor` object,
 * and populateFields copies it back into the views. On save, submitForm either returns the visitor
 * to the caller as an activity result, or uploads an optional photo to a file cache and then has
 * saveVisitor post the record, broadcasting code 64 on success. Once a visitor has a server id,
 * shareInvitation builds an invitation message and, optionally, a JPEG drawn over a background
 * bitmap, and hands both to a share chooser. The purpose picker runs in a fragment host and
 * reports back through onVisitorSelected and onDone, while pendingSave lets an interrupted save
 * resume.
 */
package com.branenex.app;

import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.branenex.model.Apartment;
import com.branenex.model.ExpectedVisitor;
import com.branenex.model.FileInfo;
import com.branenex.model.Society;
import com.branenex.model.User;

import app.callback.TaskCallback;

import app.api.ApiSession;
import app.api.FileUtils;
import app.api.ApiCallback;
import app.api.AppConfig;
import app.api.ApartmentService;
import app.api.VisitorService;
import app.api.Callback;
import app.api.FileCacheService;
import app.api.FilePicker;

import feedback.FeedbackDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * Acts as the click listener for the purpose icon and label, which onClick routes to the purpose
 * picker.
 */
public class ExpectedVisitorActivity extends BaseActivity implements View.OnClickListener, StatusCallback {

    /**
     * Non-null only while the purpose picker is shown; onBackPressed and onDone use it to decide
     * whether back closes the picker or the activity.
     */
    private BaseFragment currentFragment;
    /**
     * Content URI of a locally chosen photo that has not been uploaded yet, or null when there is
     * none; it is uploaded only in server mode and passed back as-is in list mode.
     */
    private Uri photoUri;
    private MobileNumberControl mobileNumberControl;
    private ImageView iconImage;
    private TextView purposeText;
    private EditText nameInput;
    private EditText addressInput;
    private EditText visitingTimeInput;
    private View visitingTimeBox;
    private View emailBox;
    private View addTimeView;
    private View addEmailView;
    private EditText emailInput;
    /**
     * Read from the "societyId" extra, defaulting to 0; it scopes the flat picker, the purpose
     * picker, the apartment filter and the icon URL.
     */
    private long societyId;
    private EditText flatInput;
    private View flatBox;
    /**
     * The single model shared by all handlers; after a first successful add it is replaced by the
     * server's copy, so later saves take the update branch.
     */
    private ExpectedVisitor visitor;
    private ErrorHandler messageHelper;
    private FrameLayout fragmentHost;
    private Menu optionsMenu;
    /**
     * -1 when the extra is absent; any value >= 0 switches to list mode, where save and delete
     * return results through setResult and no network call is made.
     */
    private int listIndex;
    /**
     * 0 for a new visitor; set from the server id after a first add so that delete can build its
     * URL.
     */
    private long visitorId;
    private ImageView photoImage;
    private View removeImageView;
    private TextView otpInfoText;
    private TextView otpText;
    private View shareWhatsappView;
    private View shareTextView;
    private View shareEmailView;
    private View shareOtherView;
    private TextView noteText;
    /**
     * Set when save is pressed before a purpose exists; onVisitorSelected checks it to call
     * submitForm again once a purpose is picked.
     */
    private boolean pendingSave;

    /**
     * Draws the app logo, scaled to 98x98 px, at pixel offset (12,12); the bitmap must be mutable,
     * which shareInvitation ensures by copying it first.
     */
    private void drawAppLogo(Bitmap bitmap) {
        Canvas cs = new Canvas(bitmap);
        Resources resources = getResources();
        Bitmap logo = BitmapFactory.decodeResource(resources, R.mipmap.app_logo);
        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, 98, 98, true);
        cs.save();
        cs.drawBitmap(scaledLogo, 12f, 12f, null);
        cs.restore();
    }

    /**
     * Centres the OTP in a layout 267 px wide whose top-left corner is moved to (67,422); only the
     * text size is density-scaled, so a scaledDensity of 2.0 gives 32 px text at the same fixed
     * pixel position.
     */
    private void drawOtpText(Bitmap bitmap, String otp, float scaledDensity) {
        Canvas cs = new Canvas(bitmap);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(scaledDensity * 16);
        StaticLayout layout = new StaticLayout(otp, paint, 267, Layout.Alignment.ALIGN_CENTER, 1f, 0, false);
        cs.save();
        cs.translate(67, 422);
        layout.draw(cs);
        cs.restore();
    }

    /**
     * Wraps the text to the canvas width minus 25 px, whatever x is, and draws it with its
     * top-left corner at pixel (x,y); the size is sp * scaledDensity, so 6 sp at 3.0 gives 18 px.
     */
    private void drawTextLine(Bitmap bitmap, String line, Integer sp, float scaledDensity, int color, boolean italic, int x, int y) {
        Canvas cs = new Canvas(bitmap);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(sp * scaledDensity);
        if (italic) {
            Typeface italicFace = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            paint.setTypeface(italicFace);
        }
        int width = cs.getWidth();
        StaticLayout layout = new StaticLayout(line, paint, width - 25, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
        cs.save();
        cs.translate(x, y);
        layout.draw(cs);
        cs.restore();
    }

    /**
     * Seeds the dialog from visitor.visitingTime, so a date must already be set; the add-time link
     * that leads here is only made visible once a date exists. The final false selects 12-hour
     * mode.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(visitor.visitingTime);
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), R.style.DialogTheme,
                (view, hour, minute) -> onTimeSet(view, hour, minute),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        dialog.show();
    }

    // New visitors are sent as a one-item list; existing ones are updated by id.
    private void saveVisitor(long photoId) {
        // photoId is the file-cache id returned by createFileCache, or 0 when no photo is sent.
        VisitorService visitorService = initState().retrofit.create(VisitorService.class);
        // An id of 0 or less means the record is not stored yet.
        if (visitor.id <= 0) {
            List<ExpectedVisitor> visitors = new ArrayList<>();
            visitors.add(visitor);
            Call<List<ExpectedVisitor>> call = visitorService.addExpectedVisitors(photoId, visitors);
            new ApiCallback<List<ExpectedVisitor>>(call, initState(), this) {
                @Override
                public void onError(int code, String message) {
                    messageHelper.showError(message);
                }

                @Override
                public void onSuccess(List<ExpectedVisitor> result) {
                    // The server answers with the stored list; its first element carries the new
                    // id and OTP and replaces the local object.
                    visitor = result.get(0);
                    visitorId = visitor.id;
                    // optionsMenu is assigned in onCreateOptionsMenu; delete becomes available as
                    // soon as a server id exists.
                    optionsMenu.findItem(R.id.action_delete).setVisible(true);
                    // Now that visitor.id > 0, this reveals the OTP text and the share row.
                    populateFields();
                    // The same local "action" broadcast with code 64 is sent after an update and
                    // after a delete.
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 64);
                    LocalBroadcastManager.getInstance(ExpectedVisitorActivity.this.getActivity()).sendBroadcast(intent);
                    Toast.makeText(ExpectedVisitorActivity.this, "Added Successfully",
                            Toast.LENGTH_SHORT).show();
                    FilePicker.hideKeyboard(ExpectedVisitorActivity.this.findViewById(R.id.mainView));
                }
            };
        } else {
            // Update branch: the returned object is ignored and the local visitor is redrawn as it
            // stands.
            Call<ExpectedVisitor> call = visitorService.addExpectedVisitor(photoId, visitor);
            new ApiCallback<ExpectedVisitor>(call, initState(), this) {
                @Override
                public void onError(int code, String message) {
                    messageHelper.showError(message);
                }

                @Override
                public void onSuccess(ExpectedVisitor result) {
                    populateFields();
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 64);
                    LocalBroadcastManager.getInstance(ExpectedVisitorActivity.this.getActivity()).sendBroadcast(intent);
                    Toast.makeText(ExpectedVisitorActivity.this, "Updated Successfully",
                            Toast.LENGTH_SHORT).show();
                }
            };
        }
    }

    /**
     * The result is used as the share target's package; a null value leaves the share intent
     * unrestricted, because shareInvitation calls setPackage only for a non-null name.
     */
    private static String getDefaultSmsPackage(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    /**
     * Called from onCreate and from the permanent switch; permanent visitors hide the date/time
     * row, since they have no visiting date.
     */
    private void updateNoteForType() {
        if (visitor.permanent) {
            addTimeView.setVisibility(View.GONE);
            visitingTimeBox.setVisibility(View.GONE);
            noteText.setText("Note: Same code can be used to enter into society multiple times.\nPlease do not issue permanent token to unknown person and keep your society safe.");
        } else {
            visitingTimeBox.setVisibility(View.VISIBLE);
            // The add-time link appears only when a date is chosen but no time yet; this branch
            // never hides it.
            if (!visitor.withTime && visitor.visitingTime != null) {
                addTimeView.setVisibility(View.VISIBLE);
            }
            noteText.setText("Note: Expected visitor data will be automatically removed on next day of specified date if visitor didn't show up.\n\nOTP sharing is optional and visitor will be auto approved based on flat number only.");
        }
    }

    /**
     * Keeps the chosen date and replaces only hour and minute, so 00:00 on a date plus a pick of
     * 14:30 gives 14:30 on the same date; withTime switches later displays to date-time format.
     */
    private void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(visitor.visitingTime);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        visitor.visitingTime = calendar.getTime();
        visitor.withTime = true;
        addTimeView.setVisibility(View.GONE);
        DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
        visitingTimeInput.setText(format.format(visitor.visitingTime));
    }

    /**
     * Hops to the UI thread before hiding the container, since it is called from a Handler
     * callback.
     */
    private void hideFragmentHostOnUiThread() {
        ExpectedVisitorActivity activity = ExpectedVisitorActivity.this;
        activity.getActivity().runOnUiThread(() -> activity.hideFragmentHost());
    }

    /**
     * Hides the fragment container 300 ms after the removal commits, once the close transition set
     * in onDone has started.
     */
    private void hideFragmentHostDelayed() {
        ExpectedVisitorActivity activity = ExpectedVisitorActivity.this;
        Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(() -> activity.hideFragmentHostOnUiThread(), 300);
    }

    private void hideFragmentHost() {
        fragmentHost.setVisibility(View.GONE);
    }

    /**
     * Clears both the pending local photo and the stored photo id; 0 is what populateFields treats
     * as no photo.
     */
    private void onRemovePhotoClick(View view) {
        photoUri = null;
        visitor.visitorPhoto = 0;
        photoImage.setImageResource(android.R.drawable.ic_menu_camera);
    }

    /**
     * The chosen image comes back with request code 30 in onDeferredActivityResult.
     */
    private void onPickPhotoClick(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 30);
    }

    /**
     * Shares through one fixed package with the invitation image included.
     */
    private void onShareWhatsappClick(View view) {
        shareInvitation("com.whatsapp", null, null, true);
    }

    /**
     * Sends text only, targeted at the default SMS app when one is reported.
     */
    private void onShareTextClick(View view) {
        String sms = getDefaultSmsPackage(this);
        shareInvitation(sms, null, null, false);
    }

    /**
     * The email MIME type passed here overrides the share type in shareInvitation, while the image
     * is still attached as a stream.
     */
    private void onShareEmailClick(View view) {
        String subject = "Invitation and token from " + visitor.addedByName;
        shareInvitation(null, subject, "vnd.android.cursor.dir/email", true);
    }

    private void onShareOtherClick(View view) {
        shareInvitation(null, null, null, true);
    }

    /**
     * The selected apartment's id and short name are written into visitor and shown in the flat
     * field; errors from the picker are ignored.
     */
    private void onPickFlatClick(View view) {
        ApartmentPickerFragment fragment = ApartmentPickerFragment.newInstance(societyId, 0L, false, false);
        fragment.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onApartmentSelected(Apartment apartment) {
                visitor.flatId = apartment.id;
                visitor.flatShortName = apartment.shortName;
                flatInput.setText(apartment.shortName);
            }
        });
        fragment.show(getSupportFragmentManager(), "apartmentPicker");
    }

    private void onAddEmailClick(View view) {
        emailBox.setVisibility(View.VISIBLE);
        addEmailView.setVisibility(View.GONE);
    }

    private void onAddTimeClick(View view) {
        showTimePicker();
    }

    /**
     * Runs the checks in order (purpose, then date), copies the form into visitor, then picks list
     * mode, a plain save or a photo upload followed by a save.
     */
    private void submitForm() {
        // Without a purpose, the picker opens and the save resumes from onVisitorSelected through
        // pendingSave.
        if (visitor.purpose == null || visitor.purpose.isEmpty()) {
            pendingSave = true;
            showVisitorTypeFragment();
            return;
        }

        // Email is copied before validation, so it is kept even if the date check fails; the other
        // fields are copied after it.
        visitor.email = emailInput.getText().toString();
        String mobileNo = mobileNumberControl.getMobileNumber();

        // A non-permanent visitor needs a date only in server mode; in list mode the check is
        // skipped.
        if (!visitor.permanent && visitor.visitingTime == null) {
            if (listIndex < 0) {
                messageHelper.showError("Visiting Date is required");
                return;
            }
        }
        pendingSave = false;
        visitor.name = nameInput.getText().toString();
        visitor.dialCode = mobileNumberControl.getDialCode();
        visitor.mobile = mobileNo;
        visitor.address = addressInput.getText().toString();

        // List mode returns the visitor, the unuploaded photo URI and a formatted full number with
        // action 1; delete returns action 0.
        if (listIndex >= 0) {
            String fullMobile = PhoneNumbers.formatWithDialCode(visitor.dialCode, visitor.mobile);
            Intent intent = new Intent();
            intent.putExtra("listIndex", listIndex);
            intent.putExtra("visitor", visitor);
            intent.putExtra("photo", photoUri);
            intent.putExtra("fullMobile", fullMobile);
            intent.putExtra("action", 1);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // With no local photo, the visitor is saved at once with photoId 0.
        if (photoUri == null) {
            saveVisitor(0);
            return;
        }
        // Photo path: create a file-cache id, upload the image into it, then call saveVisitor with
        // that cache id and with visitorPhoto set to the uploaded file's id.
        FileCacheService fileService = initState().retrofit.create(FileCacheService.class);
        Call<Long> call = fileService.createFileCache();
        new ApiCallback<Long>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                messageHelper.showError(message);
            }

            @Override
            public void onSuccess(Long result) {
                ContentResolver cr = getContentResolver();
                // The extension is png when the resolver type contains "png", otherwise jpg, so
                // "image/png" uploads as "a.png" and "image/webp" as "a.jpg"; the MIME type itself
                // is passed to streamPart unchanged.
                String mimeType = cr.getType(photoUri);
                String ext = "jpg";
                if (mimeType != null && mimeType.contains("png")) {
                    ext = "png";
                }
                InputStream in = null;
                // If the stream cannot be opened, in stays null and the visitor is saved without a
                // photo.
                try {
                    in = cr.openInputStream(photoUri);
                } catch (FileNotFoundException fne) {
                }
                // An effectively final copy, so the upload callbacks can close the stream on
                // either outcome.
                final InputStream readerStream = in;
                if (in == null) {
                    saveVisitor(0);
                    return;
                }
                FileCacheService fileService = ExpectedVisitorActivity.this.initState().retrofit.create(FileCacheService.class);
                MultipartBody.Part body = FileUtils.streamPart("a." + ext, in, mimeType);
                Call<FileInfo> call = fileService.uploadAttachment(result, body);
                new ApiCallback<FileInfo>(call, ExpectedVisitorActivity.this.initState(), ExpectedVisitorActivity.this) {
                    @Override
                    public void onError(int code, String message) {
                        try {
                            readerStream.close();
                        } catch (Exception e) {
                        }
                        messageHelper.showError("Failed to upload photo. Please try again");
                    }

                    @Override
                    public void onSuccess(FileInfo info) {
                        try {
                            readerStream.close();
                        } catch (Exception e) {
                        }
                        // The uploaded file's id goes on the visitor, while the cache id travels
                        // separately as photoId.
                        visitor.visitorPhoto = info.id;
                        saveVisitor(result);
                    }
                };
            }
        };
    }

    /**
     * Pushes visitor into the views; it only reveals the email box, the flat box and the share
     * controls, never hiding them. It is called from onCreate and after each successful save.
     */
    private void populateFields() {
        // With a dial code of 0 or no mobile number, the number control keeps its current
        // contents.
        if (visitor.dialCode > 0 && visitor.mobile != null) {
            mobileNumberControl.setCountryAndNumber(visitor.dialCode, visitor.mobile);
        }
        if (visitor.email != null && !visitor.email.isEmpty()) {
            emailBox.setVisibility(View.VISIBLE);
            emailInput.setText(visitor.email);
            addEmailView.setVisibility(View.GONE);
        }
        nameInput.setText(visitor.name);
        addressInput.setText(visitor.address);
        updateHeaderAndImage();
        // Shows the date with a short time when withTime is set, otherwise the date alone.
        if (visitor.visitingTime != null) {
            if (visitor.withTime) {
                addTimeView.setVisibility(View.GONE);
                DateFormat format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
                visitingTimeInput.setText(format.format(visitor.visitingTime));
            } else {
                DateFormat format = SimpleDateFormat.getDateInstance();
                visitingTimeInput.setText(format.format(visitor.visitingTime));
            }
        }
        // The OTP and the share buttons appear only for a visitor stored on the server.
        if (visitor.id > 0) {
            otpText.setVisibility(View.VISIBLE);
            otpInfoText.setVisibility(View.VISIBLE);
            shareWhatsappView.setVisibility(View.VISIBLE);
            shareTextView.setVisibility(View.VISIBLE);
            shareEmailView.setVisibility(View.VISIBLE);
            shareOtherView.setVisibility(View.VISIBLE);
            String type;
            // Permanent visitors show "Token"; the OTP guide text is set only in the OTP case.
            if (visitor.permanent) {
                type = "Token";
            } else {
                type = "OTP";
                otpInfoText.setText(R.string.share_otp_guide_optional);
            }
            otpText.setText(type + ": " + visitor.visitorOtp);
        }
        // The remove link shows when either a stored photo or a local photo exists; INVISIBLE
        // keeps its layout space.
        if (visitor.visitorPhoto > 0 || photoUri != null) {
            removeImageView.setVisibility(View.VISIBLE);
        } else {
            removeImageView.setVisibility(View.INVISIBLE);
        }
        if (visitor.flatId > 0) {
            flatInput.setText(visitor.flatShortName);
            flatBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the society asynchronously behind a progress indicator, then builds the message, an
     * optional image and a share intent. packageName restricts the target, subject is for email,
     * mimeType overrides the chosen type, and includeImage asks for the JPEG.
     */
    private void shareInvitation(final String packageName, final String subject, final String mimeType, final boolean includeImage) {
        showCurrentProgress();
        getSocietyDataLoader().getSocietyTable().fetchSociety(initState(), visitor.societyId, new TaskCallback<Society>() {
            @Override
            protected void onWarn(int code, String message) {
                ExpectedVisitorActivity.this.dismiss();
                ExpectedVisitorActivity.this.messageHelper.showError(message);
            }

            @Override
            protected void onSuccess(Society result) {
                DateFormat format = SimpleDateFormat.getDateInstance();
                String dateTime = null;
                String dateTimeHint = "";
                int backgroundRes = R.drawable.visitor_invite;
                if (visitor.permanent) {
                    backgroundRes = R.drawable.visitor_frequent;
                } else {
                    // For non-permanent visitors, visitingTime must be non-null here.
                    dateTime = format.format(visitor.visitingTime);
                    if (visitor.withTime) {
                        // The time is appended in US-locale 12-hour form, so 14:30 becomes "2:30
                        // PM".
                        dateTime += " " + new SimpleDateFormat("h:mm a", Locale.US).format(visitor.visitingTime);
                    }
                    dateTimeHint = " on " + dateTime;
                }
                String name = result.name;
                if (visitor.flatId > 0) {
                    // The flat short name is put before the society name, so flat "A-101" gives
                    // "A-101, " followed by the society name.
                    name = visitor.flatShortName + ", " + result.name;
                }
                String type = "OTP";
                if (visitor.permanent) {
                    type = "Token";
                }
                String message = "You are invited to " + name + " for '"
                        + visitor.purpose + "'" + dateTimeHint + ".\n\n" +
                        "Your " + type + " for society entry is " + visitor.visitorOtp + ". Please show it at the security gate to enter into the society.";
                // The map link is added only when a coordinate is positive, so latitude 12.9 and
                // longitude 77.6 add a query of "12.9,77.6", while 0,0 adds nothing.
                if (result.latitude > 0 || result.longitude > 0) {
                    message += "\n\n" +
                            "Map Location: https://www.google.com/maps/search/?api=1&query=" +
                            result.latitude + "," + result.longitude;
                }
                File targetFile = null;
                // Falls back to sharing the text alone if the image can't be written.
                boolean textOnly = !includeImage;
                if (!textOnly) {
                    // Prefers the external cache directory and falls back to the internal one when
                    // it is null.
                    File cacheDirectory = getExternalCacheDir();
                    if (cacheDirectory == null) {
                        cacheDirectory = getCacheDir();
                    }
                    File dir = new File(cacheDirectory, "visitorInvites");
                    if (!dir.exists()) {
                        // If the folder cannot be created, sharing drops to text only.
                        if (dir.mkdirs() == false) {
                            textOnly = true;
                        }
                    }
                    if (!textOnly) {
                        Long tsLong = System.currentTimeMillis() / 1000;
                        String ts = tsLong.toString();
                        // The name combines the visitor id with a timestamp in seconds, so id 42
                        // at 1700000000 s gives "invite42_1700000000.jpg".
                        String fileName = "invite" + visitor.id + "_" + ts + ".jpg";
                        String filePath = dir.getPath() + File.separator + fileName;
                        targetFile = new File(filePath);
                        try {
                            float sc = getResources().getDisplayMetrics().scaledDensity;
                            // A decoded resource bitmap is copied with mutable set to true so that
                            // Canvas can draw on it; a null config defaults to ARGB_8888.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), backgroundRes);
                            Bitmap.Config bitmapConfig = bitmap.getConfig();
                            if (bitmapConfig == null) {
                                bitmapConfig = Bitmap.Config.ARGB_8888;
                            }
                            bitmap = bitmap.copy(bitmapConfig, true);
                            User user = SessionHelper.loadUser(ExpectedVisitorActivity.this);
                            // The date line is drawn only for non-permanent visitors, since
                            // dateTime stays null otherwise.
                            if (dateTime != null) {
                                drawTextLine(bitmap, "Date/Time: " + dateTime, 6, sc, Color.BLACK, false, 125, 70);
                            }
                            drawTextLine(bitmap, "Invited By: " + user.name, 6, sc, Color.BLACK, false, 25, 120);
                            drawTextLine(bitmap, "Purpose: " + visitor.purpose, 6, sc, Color.BLACK, false, 25, 150);
                            drawTextLine(bitmap, "Address: ", 6, sc, Color.BLACK, false, 25, 180);
                            drawTextLine(bitmap, name + "\n" + DialogUtils.formatAddress(result), 6, sc, Color.BLACK, false, 55, 200);
                            drawTextLine(bitmap, "*Invitation Sent via SampleApp", 5, sc, Color.DKGRAY, true, 17, 525);
                            drawOtpText(bitmap, visitor.visitorOtp, sc);
                            drawAppLogo(bitmap);
                            FileOutputStream outStream = new FileOutputStream(targetFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                            outStream.flush();
                            outStream.close();
                        } catch (Exception bre) {
                            textOnly = true;
                        }
                    }
                }
                // The progress indicator is dismissed before the chooser opens, whichever path was
                // taken.
                ExpectedVisitorActivity.this.dismiss();
                Intent share = new Intent(Intent.ACTION_SEND);
                if (textOnly) {
                    // The warning shows only when an image was requested and could not be made.
                    if (includeImage) {
                        messageHelper.showError("Failed to create invitation image. Sending text only");
                    }
                    // text/plain applies only when the caller gave no MIME type.
                    if (mimeType == null) {
                        share.setType("text/plain");
                    }
                } else {
                    // The FileProvider URI, together with the read-grant flag set below, lets the
                    // receiving app read the cached JPEG.
                    Uri uri = FileProvider.getUriForFile(ExpectedVisitorActivity.this,
                            AppConfig.fileProviderAuthority, targetFile);
                    if (mimeType == null) {
                        // With no caller type, the share type is resolved from the file name.
                        share.setType(ExpectedVisitorActivity.this.getApiService().resolveContentType(targetFile.getName()));
                    }
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                }
                // A caller-supplied MIME type wins over both defaults.
                if (mimeType != null) {
                    share.setType(mimeType);
                }
                share.putExtra(Intent.EXTRA_TEXT, message);
                // setFlags replaces any earlier flags with the read grant plus NO_HISTORY.
                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (packageName != null) {
                    share.setPackage(packageName);
                }
                if (subject != null) {
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                // An ActivityNotFoundException shows a toast; any other failure to start the
                // chooser is ignored.
                try {
                    ExpectedVisitorActivity activity = ExpectedVisitorActivity.this;
                    activity.getActivity().startActivity(Intent.createChooser(share, "Share Invitation"));
                } catch (ActivityNotFoundException ane) {
                    Toast.makeText(ExpectedVisitorActivity.this, "No Application installed to perform this action",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Loads the purpose icon from a server URL built from society, visitor type and vendor type,
     * and shows the purpose or a prompt string when none is set.
     */
    private void updateHeaderAndImage() {
        ApiSession session = ApiSession.getInstance();
        String url = session.getBaseUrl() + "/rest/visitor/type/image?societyId="
                + societyId + "&visitorType=" + visitor.type + "&vendorType=" +
                visitor.vendorType;
        RequestManagers.forFragmentActivity(this).load(url).centerInside().into(iconImage);

        if (visitor.purpose != null && !visitor.purpose.isEmpty()) {
            purposeText.setText(visitor.purpose);
        } else {
            purposeText.setText(R.string.need_visitor_purpose);
        }
    }

    /**
     * Clears the name and mobile errors, shows the container and swaps in the vendor picker, which
     * reports back through onVisitorSelected and onDone.
     */
    private void showVisitorTypeFragment() {
        nameInput.setError(null);
        mobileNumberControl.setError(null);
        fragmentHost.setVisibility(View.VISIBLE);
        currentFragment = VisitorActivity.VendorPickerFragment.newInstance(
                societyId, 0L);
        FragmentTransaction i = getSupportFragmentManager().beginTransaction();
        i.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        i.replace(R.id.fragmentHost, currentFragment);
        i.commit();
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 30 matches onPickPhotoClick; only the local URI is recorded, and
        // visitorPhoto changes only after an upload.
        if (requestCode == 30 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                photoUri = uri;
                Glide.with(this).load(photoUri).into(photoImage);
                removeImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showMessage(String message) {
        messageHelper.showError(message);
    }

    @Override
    public void onDone() {
        if (currentFragment != null) {
            FragmentTransaction i = getSupportFragmentManager().beginTransaction();
            i.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            i.runOnCommit(() -> hideFragmentHostDelayed());
            i.remove(currentFragment);
            i.commit();
            currentFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        // While the picker is shown, back calls refresh on a Refreshable fragment or otherwise
        // closes the picker; the activity handles back only when no picker is open.
        if (currentFragment != null) {
            if (currentFragment instanceof Refreshable) {
                Refreshable fragment = (Refreshable) currentFragment;
                fragment.refresh();
            } else {
                onDone();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the purpose icon and the purpose label open the picker.
        int id = v.getId();
        if (id == android.R.id.icon || id == R.id.label1) {
            showVisitorTypeFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expected_visitor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        visitorId = intent.getLongExtra("visitorId", 0);
        mobileNumberControl = findViewById(R.id.mobileNo);
        photoImage = findViewById(android.R.id.icon1);
        nameInput = findViewById(R.id.name);
        iconImage = findViewById(android.R.id.icon);
        purposeText = findViewById(R.id.label1);
        addressInput = findViewById(R.id.address);
        SwitchCompat typeCheckBox = findViewById(android.R.id.checkbox);
        visitingTimeInput = findViewById(R.id.visitingTime);
        visitingTimeBox = findViewById(R.id.visitingTimeBox);
        emailInput = findViewById(R.id.email);
        emailBox = findViewById(R.id.email_box);
        otpText = findViewById(R.id.otp);
        removeImageView = findViewById(R.id.removeImage);
        flatBox = findViewById(R.id.flatBox);
        flatInput = findViewById(R.id.userFlat);
        addEmailView = findViewById(R.id.addEMail);
        addTimeView = findViewById(R.id.addTime);
        otpInfoText = findViewById(R.id.otpInfo);
        shareWhatsappView = findViewById(R.id.shareWhatsapp);
        shareTextView = findViewById(R.id.shareText);
        shareEmailView = findViewById(R.id.shareEmail);
        shareOtherView = findViewById(R.id.shareOther);
        noteText = findViewById(android.R.id.text1);
        fragmentHost = findViewById(R.id.fragmentHost);
        messageHelper = new ErrorHandler(this);

        User user = SessionHelper.loadUser(this);
        // The feedback dialog is built only when a user session exists, and any exception it
        // throws is ignored.
        if (user != null) {
            try {
                new FeedbackDialog.Builder(this).setThreshold(8)
                        .setMessage(getString(R.string.feedback_request, user.name))
                        .setFeedbackUri(Uri.parse("mailto:support@mail.example"))
                        .build()
                        .show();
            } catch (Exception e) {
            }
        }

        // The chosen date replaces visitingTime; if a time was already set, the time picker
        // reopens at once so hour and minute can be re-applied.
        visitingTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment picker = DatePickerFragment.newInstanceWithMode(1);
                if (visitor.visitingTime != null) {
                    picker.setDate(visitor.visitingTime);
                }
                picker.setDateListener(new Callback<Date>() {
                    @Override
                    public void onResult(Date value) {
                        visitor.visitingTime = value;
                        DateFormat format = SimpleDateFormat.getDateInstance();
                        visitingTimeInput.setText(format.format(visitor.visitingTime));
                        if (visitor.withTime) {
                            showTimePicker();
                        } else {
                            addTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                picker.show(getSupportFragmentManager(), "datePicker");
            }
        });
        // Mode order: list mode first, then a stored visitor, then a new one.
        listIndex = intent.getIntExtra("listIndex", -1);
        // List mode: the visitor and the photo come from the caller, and the permanent switch is
        // hidden.
        if (listIndex >= 0) {
            visitor = (ExpectedVisitor) intent.getSerializableExtra("visitor");
            photoUri = intent.getParcelableExtra("photo");
            typeCheckBox.setVisibility(View.GONE);
        } else if (visitorId > 0) {
            visitor = (ExpectedVisitor) intent.getSerializableExtra("visitor");
            // A stored photo is loaded from the server by visitor id; the local photoUri stays
            // null.
            if (visitor != null && visitor.visitorPhoto > 0) {
                ApiSession session = ApiSession.initialize(getApplicationContext(),
                        ApiConfig.getBaseUrl());
                String thumbnailUrl = session.getBaseUrl() + "/rest/visitor/expected/" +
                        visitor.id + "/image";
                Glide.with(this).load(thumbnailUrl).into(photoImage);
            }
            typeCheckBox.setVisibility(View.GONE);
            if (visitor.permanent) {
                setTitle("Frequent Visitor");
            }
        } else {
            // New visitor: type 0, prefilled from the name, email, mobile and photo extras.
            visitor = new ExpectedVisitor();
            visitor.societyId = societyId;
            visitor.type = 0;
            visitor.name = intent.getStringExtra("name");
            visitor.address = "";
            visitor.email = intent.getStringExtra("email");
            final String fullMobile = intent.getStringExtra("mobile");
            photoUri = intent.getParcelableExtra("photo");
            // Brackets, dashes and spaces are stripped before parsing with no default region, so
            // "+91 (98) 765-43210" becomes "+919876543210", which splits into country 91 and
            // national 9876543210. If parsing fails, the user's dial code and the stripped text
            // are used instead.
            if (fullMobile != null && !fullMobile.isEmpty()) {
                String numberValue = fullMobile.replace("(", "").replace(")", "");
                numberValue = numberValue.replace("-", "");
                numberValue = numberValue.replace(" ", "");
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(numberValue, null);
                    visitor.mobile = String.valueOf(phoneNumber.getNationalNumber());
                    visitor.dialCode = phoneNumber.getCountryCode();
                } catch (NumberParseException e) {
                    visitor.dialCode = SessionHelper.loadUser(this).dialCode;
                    visitor.mobile = numberValue;
                }
            }
            ApartmentService service = initState().retrofit.create(ApartmentService.class);
            Call<List<Apartment>> call = service.getCurrentUserApartments();
            // Keeps the user's apartments in this society; the first becomes the default flat, and
            // the flat box is shown only when there is more than one to choose from.
            new ApiCallback<List<Apartment>>(call, initState(), this) {
                @Override
                public void onError(int code, String message) {
                    messageHelper.showError(message);
                }

                @Override
                public void onSuccess(List<Apartment> result) {
                    List<Apartment> targetApartments = new ArrayList<>();
                    for (Apartment apt : result) {
                        if (apt.societyId == societyId) {
                            targetApartments.add(apt);
                        }
                    }
                    if (targetApartments.size() > 0) {
                        visitor.flatId = targetApartments.get(0).id;
                        visitor.flatShortName = targetApartments.get(0).shortName;
                    }
                    if (targetApartments.size() > 1) {
                        flatInput.setText(visitor.flatShortName);
                        flatBox.setVisibility(View.VISIBLE);
                    }
                }
            };
        }
        // The listener updates permanent and the note. setChecked fires it only on a change, so
        // the explicit updateNoteForType call covers the unchanged case.
        typeCheckBox.setOnCheckedChangeListener(new CompoundButton.
                OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                visitor.permanent = b;
                updateNoteForType();
            }
        });
        typeCheckBox.setChecked(visitor.permanent);
        updateNoteForType();
        // Previews a photo URI passed in through the extras.
        if (photoUri != null) {
            Glide.with(this).load(photoUri).into(photoImage);
            removeImageView.setVisibility(View.VISIBLE);
        }
        populateFields();
        removeImageView.setOnClickListener(view -> onRemovePhotoClick(view));
        photoImage.setOnClickListener(view -> onPickPhotoClick(view));
        shareWhatsappView.setOnClickListener(view -> onShareWhatsappClick(view));
        shareTextView.setOnClickListener(view -> onShareTextClick(view));
        shareEmailView.setOnClickListener(view -> onShareEmailClick(view));
        shareOtherView.setOnClickListener(view -> onShareOtherClick(view));
        flatInput.setOnClickListener(view -> onPickFlatClick(view));
        addEmailView.setOnClickListener(view -> onAddEmailClick(view));
        addTimeView.setOnClickListener(view -> onAddTimeClick(view));
        iconImage.setOnClickListener(this);
        purposeText.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_expected_visitor, menu);
        // Delete is hidden only for a new visitor in server mode; the menu is kept so saveVisitor
        // can reveal delete after the first add.
        if (visitorId <= 0 && listIndex < 0) {
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            deleteItem.setVisible(false);
        }
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            submitForm();
        } else if (id == R.id.action_delete) {
            DialogUtils.showYesNoDialog(this, "Confirm Delete", getString(R.string.are_you_sure), true, new DialogUtils.YesNoListener() {
                @Override
                public void onYes() {
                    // List mode deletes by returning action 0 with the index, with no network
                    // call.
                    if (listIndex >= 0) {
                        Intent intent = new Intent();
                        intent.putExtra("listIndex", listIndex);
                        intent.putExtra("action", 0);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    // Server delete by visitorId; on success it broadcasts code 64 and closes the
                    // activity.
                    String url = "rest/visitor/expected/" + visitorId;
                    new ApiTask(url, initState(), ExpectedVisitorActivity.this) {
                        @Override
                        protected void onError(int code, String message) {
                            messageHelper.showError(message);
                        }

                        @Override
                        protected void onSuccess() {
                            Intent intent = new Intent("action");
                            intent.putExtra("code", 64);
                            LocalBroadcastManager.getInstance(ExpectedVisitorActivity.this.getActivity()).sendBroadcast(intent);
                            Toast.makeText(ExpectedVisitorActivity.this, "Deleted Successfully",
                                    Toast.LENGTH_SHORT).show();
                            ExpectedVisitorActivity.this.finish();
                        }
                    };
                }

                @Override
                public void onNo() {

                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onVisitorSelected(VisitorActivity.VendorPickerItem item) {
        // vendorType 0 with serviceType -1 takes a free-text purpose: empty text is ignored and
        // the picker stays open, while other text sets vendorType 0 and type 0.
        if (item.vendorType == 0 && item.serviceType == -1) {
            DialogUtils.showOptionalTextInputDialog(this,
                    "Purpose",
                    "Please provide purpose of visit",
                    InputType.TYPE_CLASS_TEXT, "", new DialogUtils.TextInputListener() {
                        @Override
                        public void onTextEntered(String value) {
                            if (!value.isEmpty()) {
                                visitor.vendorType = item.vendorType;
                                visitor.type = 0;
                                visitor.purpose = value;
                                updateHeaderAndImage();
                                // A pending save resumes before the picker closes; submitForm
                                // clears pendingSave once the purpose check passes.
                                if (pendingSave) {
                                    submitForm();
                                }
                                onDone();
                            }
                        }

                        @Override
                        public void onTextCancelled() {

                        }
                    });
        } else {
            // Other items copy their vendor type, service type and name straight into visitor.
            visitor.vendorType = item.vendorType;
            visitor.type = item.serviceType;
            visitor.purpose = item.name;
            updateHeaderAndImage();
            if (pendingSave) {
                submitForm();
            }
            onDone();
        }
    }
}
