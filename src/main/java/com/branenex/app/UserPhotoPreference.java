/*
 * Shows the signed-in user's current server photo in a dialog, lets the user tap it to crop a new
 * image, and uploads that image when the dialog is confirmed. Binding the dialog view loads the
 * photo, registers a local broadcast receiver on the "action" action and wires the tap to start
 * the crop screen. The host activity later broadcasts the cropped URI back with code 67, and the
 * receiver stores it in photoUri and previews it. Closing the dialog unregisters the receiver.
 * Only on OK with a stored URI does it resolve the MIME type, open a stream and run the upload,
 * announcing success with code 68.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.branenex.model.FileInfo;
import com.branenex.model.User;

import app.api.ApiSession;
import app.api.FilePicker;
import app.callback.FileUploadTask;
import app.callback.TaskCallback;

import com.bumptech.glide.request.RequestListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UserPhotoPreference extends DialogPreference {

    private User user;
    private ImageView photoView;
    private ProgressBar progressBar;
    /**
     * Cropped image picked while this dialog is open; null means nothing new was chosen, and then
     * OK uploads nothing.
     */
    private Uri photoUri;
    /**
     * Registered in onBindDialogView and unregistered in onDialogClosed; stays null when the bind
     * returned early for lack of an activity.
     */
    private BroadcastReceiver photoReceiver;
    private Activity activity;
    private ErrorHandler notifier;

    public UserPhotoPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // The photo lives on the server, so this preference keeps no value of its own in
        // SharedPreferences.
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_user_photo);
        setPositiveButtonText("OK");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Cleared on every bind so a URI picked during an earlier opening of the dialog is not
        // uploaded by this one.
        photoUri = null;
        photoView = (ImageView)view.findViewById(android.R.id.icon);
        progressBar = (ProgressBar)view.findViewById(android.R.id.progress);
        notifier = new ErrorHandler(photoView);
        // Works on a copy of the session user; only its id is used here, for the photo URL and for
        // the upload.
        user = new User(SessionHelper.loadUser(getContext()));
        activity = (Activity)getContext();
        // Without an activity, no receiver is registered and no photo is loaded; onDialogClosed
        // copes with the null receiver.
        if( activity == null )
            return;

        // Hears every local "action" broadcast but acts only on code 67; other codes, such as the
        // 68 this class sends after an upload, are ignored.
        photoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //67: a cropped photo was picked
                if( intent.getIntExtra("code", 0) == 67 )
                {
                    // Kept for onDialogClosed and previewed at once; a second pick before closing
                    // replaces the first.
                    photoUri = intent.getParcelableExtra("uri");
                    RequestManagers.forContext(getContext())
                            .load(photoUri)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .into(photoView);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(photoReceiver, new IntentFilter("action"));
        // The server copy bypasses both Glide caches so a photo uploaded moments ago is not shown
        // from a stale cache entry.
        RequestManagers.forContext(getContext())
                .load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + user.id + "/photo")
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks leaves Glide's normal handling of the
                    // target in place; the listener only hides the spinner and, on failure,
                    // reports through ErrorHandler.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        notifier.showError("Failed to load photo");
                        return false;
                    }
                })
                .into(photoView);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with the host activity, so the crop result lands in that activity's
                // onActivityResult, which has to rebroadcast it as code 67 for this dialog to see
                // it.
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(activity);
            }
        });

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Unregistered on every close, OK or Cancel, so a later crop result cannot update a dialog
        // that is gone.
        if( photoReceiver != null )
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(photoReceiver);

        // Cancel, or OK without a new crop, uploads nothing.
        if (positiveResult && photoUri != null) {
            ContentResolver resolver = getContext().getContentResolver();
            String mime;
            InputStream stream;
            try {
                mime = resolver.getType(photoUri);
                stream = resolver.openInputStream(photoUri);
            } catch (FileNotFoundException e) {
                notifier.showError("Cannot read the file");
                return;
            }
            // ContentResolver often gives no type for file URIs, so those fall back to a guess
            // from the path; any other scheme without a type stops the save.
            if (mime == null) {
                String scheme = photoUri.getScheme();
                if (scheme != null && scheme.equalsIgnoreCase("file")) {
                    mime = DialogUtils.createMimeTypeResolver().resolveContentType(photoUri.getPath());
                } else {
                    notifier.showError("Cannot get the file type");
                    return;
                }
            }
            // openInputStream can return null instead of throwing, so this is checked apart from
            // the not-found case.
            if (stream == null) {
                notifier.showError("Cannot open the file");
                return;
            }
            final Dialog progressDialog = FilePicker.showProgressDialog(getContext(), "Saving");
            // The stream and MIME type go to FileUploadTask under the user's id with the fixed
            // name profile_pic.jpeg; the progress dialog is dismissed by the callbacks.
            FileUploadTask task = new FileUploadTask(0, this.user.id, "profile_pic.jpeg", stream, mime, null, new TaskCallback<FileInfo>() {
                @Override
                protected void onWarn(int code, String message) {
                    // Both callbacks skip dismissing and toasting once the activity is finishing
                    // or destroyed, since its window can no longer show UI.
                    if( activity == null || activity.isFinishing() || activity.isDestroyed() )
                        return;
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "ERROR: " + message, Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onSuccess(FileInfo info) {
                    if( activity == null || activity.isFinishing() || activity.isDestroyed() )
                        return;
                    progressDialog.dismiss();
                    //68: the profile has changed
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 68);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    Toast.makeText(getContext(), "Photo changed successfully", Toast.LENGTH_SHORT).show();
                }
            });
            task.execute();
        }
    }

}
