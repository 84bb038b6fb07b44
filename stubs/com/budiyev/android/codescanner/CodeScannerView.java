// Stand-in for the code scanner library (a camera view), which no registry serves: shows a frame and lets the user type the code.
package com.budiyev.android.codescanner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Takes the camera preview's place: draws the viewfinder frame and, while its scanner's preview
 * runs, a tap asks for the code's text and feeds it to the scanner.
 */
public class CodeScannerView extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CodeScanner scanner;
    private boolean previewActive;

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.BLACK);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        // Unlike the library's view, which shows the live camera image, here a tap opens a dialog,
        // and the typed text goes to the scanner.
        setOnClickListener(v -> askForCode());
    }

    void setScanner(CodeScanner scanner) {
        this.scanner = scanner;
    }

    void setPreviewActive(boolean previewActive) {
        this.previewActive = previewActive;
        postInvalidate();
    }

    private void askForCode() {
        if (scanner == null || !previewActive) {
            return;
        }
        EditText input = new EditText(getContext());
        new AlertDialog.Builder(getContext())
                .setTitle("Enter the code")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (scanner != null) {
                        scanner.decode(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = Math.min(getWidth(), getHeight()) * 0.7f;
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
        if (previewActive) {
            canvas.drawText("No camera: tap to enter the code", getWidth() / 2f, top + side + textPaint.getTextSize() * 2,
                    textPaint);
        }
    }
}
