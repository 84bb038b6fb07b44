/*
 * Groups a file's URI, MIME type and name with its SocietyDocument.
 */
package com.branenex.app;

import android.net.Uri;

import com.branenex.model.SocietyDocument;

class DocumentUpload {
    Uri fileUri;
    SocietyDocument document;
    String mimeType;
    String fileName;
        }
