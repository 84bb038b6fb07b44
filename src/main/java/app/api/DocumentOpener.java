/*
 * Builds local download paths for apartment documents and opens files in an external viewer
 * through a chooser. A file URI whose path contains the package name is first turned into a
 * content URI by FileProvider and passed back through openFile, so the receiving app can be
 * granted read access.
 */
package app.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.branenex.model.ApartmentDocument;

import java.io.File;
import java.util.Locale;

public class DocumentOpener {
    public static String buildDocumentPath(Context context, ApartmentDocument document) {
        // Locale.US keeps %d in ASCII digits. For example, apartmentId 7, fileId 12 and "a.pdf"
        // give "<download dir>/nbm_adoc7_12_a.pdf".
        return String.format(Locale.US, "%s/nbm_adoc%s_%d_%s", AppStorage.getDownloadDirectory(context), document.apartmentId, document.fileId, document.fileName);
    }

    public static void openFile(Context context, Uri uri, String mimeType) {
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
            String filePath = uri.getPath();
            if (filePath != null && filePath.contains(AppConfig.packageName)) {
                // This cannot recurse endlessly, because FileProvider returns a content URI, which
                // skips this branch. The file must lie under a path configured for the authority,
                // or getUriForFile throws IllegalArgumentException.
                openFileFromPath(context, uri.getPath(), mimeType);
                return;
            }
        }
        Intent openintent = new Intent(Intent.ACTION_VIEW);
        openintent.setDataAndType(uri, mimeType);
        // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it open
        // content URIs.
        openintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        openintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent finalOpenIntent = Intent.createChooser(openintent, context.getString(ResourceIds.labelResId));
        try {
            context.startActivity(finalOpenIntent);
        } catch (ActivityNotFoundException e) {
            // Nothing to do when no app can handle the file
        }
    }

    public static void openFileFromPath(Context context, String filePath, String mimeType) {
        File file = new File(filePath);
        String authority = AppConfig.fileProviderAuthority;
        Uri fileUri = FileProvider.getUriForFile(context, authority, file);
        openFile(context, fileUri, mimeType);
    }
}
