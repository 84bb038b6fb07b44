/*
 * FileInfo subclass that pairs copied file metadata with a local file still to be uploaded. The
 * local file is stored as a String and converted to and from a Uri at the accessors.
 */
package app.api;

import android.net.Uri;

import com.branenex.model.FileInfo;

public class PendingUpload extends FileInfo {
    private String fileToUpload;

    public PendingUpload() {
    }

    public PendingUpload(FileInfo file) {
        copyFileInfo(file);
    }

    /**
     * Final, so a subclass override cannot run during construction. Copies six FileInfo fields and
     * leaves fileToUpload unchanged.
     */
    public final void copyFileInfo(FileInfo file) {
        this.id = file.id;
        this.fileName = file.fileName;
        this.addedBy = file.addedBy;
        this.addedDate = file.addedDate;
        this.contentType = file.contentType;
        this.storagePath = file.storagePath;
    }

    public Uri getFileToUpload() {
        // Returns null until setFileToUpload has been called.
        return (fileToUpload == null) ? null : Uri.parse(fileToUpload);
    }

    /**
     * The uri must be non-null, because toString is called on it directly.
     */
    public void setFileToUpload(Uri uri) {
        this.fileToUpload = uri.toString();
    }
}
