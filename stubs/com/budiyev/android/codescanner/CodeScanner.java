// Stand-in for the code scanner library (a camera device), which no registry serves: reports only the codes a test or the user feeds it.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * Has no camera: while the preview runs, a code fed through {@link #decode(String)} (by a test,
 * or typed by the user on the {@link CodeScannerView}) is reported to the decode callback once,
 * and the preview stops until {@link #startPreview()} is called again.
 */
public class CodeScanner {

    private final CodeScannerView scannerView;
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView scannerView) {
        this.scannerView = scannerView;
        scannerView.setScanner(this);
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        previewActive = true;
        scannerView.setPreviewActive(true);
    }

    /** Stops the preview and lets go of the view. */
    public void releaseResources() {
        previewActive = false;
        scannerView.setPreviewActive(false);
        scannerView.setScanner(null);
    }

    /**
     * Feeds a decoded code. While the preview runs, it goes to the decode callback as a QR code
     * result and the preview stops; returns false when nothing took it.
     */
    public boolean decode(String text) {
        DecodeCallback callback = decodeCallback;
        if (!previewActive || callback == null) {
            return false;
        }
        previewActive = false;
        scannerView.setPreviewActive(false);
        // The callback runs at once on the caller's thread and always reports a QR code, unlike
        // the library, which reports decodes from its own decoder thread with the format actually
        // read.
        callback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
