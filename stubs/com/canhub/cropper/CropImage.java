// Stand-in for the image cropper library, which no registry serves: starts CropImageActivity and reads its result.
package com.canhub.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Entry point of the cropper: {@link #activity()} builds the request, {@link #getActivityResult}
 * reads what {@link CropImageActivity} returned under {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}.
 */
public final class CropImage {

    /** Request code the cropper is started with. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Result code of a crop that failed; the result then carries the error. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_GUIDELINES = "com.canhub.cropper.GUIDELINES";
    static final String EXTRA_URI = "com.canhub.cropper.URI";
    static final String EXTRA_URI_CONTENT = "com.canhub.cropper.URI_CONTENT";
    static final String EXTRA_ERROR = "com.canhub.cropper.ERROR";

    private CropImage() {
    }

    /** Starts a crop request; the user picks the image to crop in the cropper. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result of the cropper, or null when it returned no data (for example when cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_URI);
        Uri uriContent = data.getParcelableExtra(EXTRA_URI_CONTENT);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_ERROR);
        // Rebuilt from three separate extras, whereas the library's cropper returns one parcelable
        // result under a single extra.
        return new ActivityResult(uriContent, uri, error);
    }

    /** Options of one crop request and the calls that start it. */
    public static final class ActivityBuilder {

        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.OFF;

        ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Starts the cropper; the result comes to the activity's onActivityResult. */
        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** Starts the cropper; the result comes to the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            // Only the guidelines travel, as the enum's name, whereas the library's builder passes
            // a whole options object with many more settings.
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return intent;
        }
    }

    /** What the cropper returned: the cropped image, or the error that stopped it. */
    public static final class ActivityResult extends CropImageView.CropResult {

        ActivityResult(Uri uriContent, Uri uri, Exception error) {
            super(uriContent, uri, error);
        }
    }
}
