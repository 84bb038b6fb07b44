/*
 * Resizes an image in the background and writes the result back over the same path. The file at
 * filePath is decoded through the image request manager and fitted inside a size-by-size box. It
 * is then compressed as JPEG at quality 90 and rewritten, after which the callback is handed the
 * path on the UI thread.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.callback.TaskCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

class BitmapFileSaveTask extends AsyncTask<Void, Void, Boolean> {
    private final TaskCallback<String> callback;
    private final String filePath;
    private final Activity activity;
    private final int size;

    BitmapFileSaveTask(Activity activity, String path, int size, TaskCallback<String> callback) {
        this.filePath = path;
        this.activity = activity;
        this.size = size;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // submit().get() blocks until the bitmap is decoded, which is why this runs in
            // doInBackground. Any failure here or during the write makes the task return false.
            Bitmap bitmap = RequestManagers.forActivity(activity)
                    .asBitmap()
                    .load(filePath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(size)
                    .centerInside().submit().get();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            File file = new File(filePath);
            FileOutputStream fos = new FileOutputStream(file, false);
            fos.write(os.toByteArray());
            fos.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        callback.success(filePath);
    }
}
