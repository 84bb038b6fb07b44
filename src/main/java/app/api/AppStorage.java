/*
 * Groups three unrelated static helpers: a depth-limited recursive delete, the lookup of a
 * download folder with a fallback, and the clearing of a text field's error.
 */
package app.api;

import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

/**
 * Where the app keeps its files, and the clean-up of its folders.
 */
public class AppStorage {

    /**
     * Deletes what the folder holds, going down into sub-folders while depth is below maxDepth, and
     * removes each sub-folder that ends up empty. The folder itself stays.
     */
    public static void trim(File dir, int depth, int maxDepth) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a folder or cannot be read, so the call then ends
        // without deleting anything.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                // With trim(root, 0, 1), root's files and the files of its direct sub-folders go,
                // but a folder two levels down is kept whole.
                if (depth < maxDepth) {
                    trim(file, depth + 1, maxDepth);
                    // delete only removes an empty folder, so a sub-folder still holding a kept
                    // deeper folder stays; the result is not checked.
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * The app's download folder, created when missing: the external files "Download" folder, or
     * the internal files folder where no external storage is mounted.
     */
    public static String getDownloadDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null)
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns false when the folder already exists, so its result is ignored.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Removes the error a validation check left on the field.
     */
    public static void clearError(TextView field) {
        field.setError(null);
    }
}
