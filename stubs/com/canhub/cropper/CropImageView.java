// Stand-in for the image cropper library, which no registry serves: shows an image with a crop window the user drags.
package com.canhub.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a bitmap fitted into the view and a crop window over it. Dragging inside the window moves
 * it, dragging near a corner resizes it. {@link #getCropRect()} gives the window in bitmap pixels.
 */
public class CropImageView extends View {

    /** When the rule-of-thirds lines are drawn inside the crop window. */
    public enum Guidelines {
        OFF,
        /**
         * The library's enum also has ON_TOUCH, which shows the lines only while the window is
         * being dragged; this stub has no such value.
         */
        ON
    }

    /** The outcome of a crop: the written image, or the error that stopped it. */
    public static class CropResult {

        /**
         * This stub's result holds only the two uris and the error, while the library's result
         * also carries the cropped bitmap, crop points, crop rectangles, rotation and sample size.
         */
        private final Uri uriContent;
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uriContent, Uri uri, Exception error) {
            this.uriContent = uriContent;
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image as a content uri (the file uri when no FileProvider covers it). */
        public Uri getUriContent() {
            return uriContent;
        }

        /** The cropped image file. */
        public Uri getUri() {
            return uri;
        }

        /** Why the crop failed, or null. */
        public Exception getError() {
            return error;
        }
    }

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int LEFT_BOTTOM = 4;
    private static final int RIGHT_BOTTOM = 5;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final float touchRadius;
    private final float minSize;

    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.OFF;
    private int dragMode = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minSize = 32 * density;
        shadePaint.setColor(Color.argb(140, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setColor(Color.argb(170, 255, 255, 255));
        guidePaint.setStrokeWidth(density);
    }

    /** Shows the image; the crop window starts as the whole image. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** The crop window in bitmap pixels, or null when no image is shown. */
    public Rect getCropRect() {
        if (bitmap == null || imageRect.isEmpty()) {
            return null;
        }
        float scale = bitmap.getWidth() / imageRect.width();
        int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
        int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - imageRect.left) * scale));
        int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - imageRect.top) * scale));
        return new Rect(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the bitmap into the view, keeping its aspect ratio, and centres it. */
    private void layoutImage() {
        imageRect.setEmpty();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        imageRect.set(left, top, left + w, top + h);
        // Here the window starts over the whole image, while the library by default insets the
        // first window by a padding ratio of the image.
        cropRect.set(imageRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        // Shade the image outside the crop window.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        if (guidelines == Guidelines.ON) {
            float thirdW = cropRect.width() / 3;
            float thirdH = cropRect.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(cropRect.left + thirdW * i, cropRect.top, cropRect.left + thirdW * i, cropRect.bottom, guidePaint);
                canvas.drawLine(cropRect.left, cropRect.top + thirdH * i, cropRect.right, cropRect.top + thirdH * i, guidePaint);
            }
        }
        canvas.drawRect(cropRect, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = findDragMode(x, y);
                lastX = x;
                lastY = y;
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == NONE) {
                    return false;
                }
                drag(x - lastX, y - lastY, x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                return true;
            default:
                return dragMode != NONE;
        }
    }

    /**
     * Only the four corners and the inside can be grabbed here, whereas the library also resizes
     * the window when an edge is dragged.
     */
    private int findDragMode(float x, float y) {
        if (near(x, y, cropRect.left, cropRect.top)) {
            return LEFT_TOP;
        } else if (near(x, y, cropRect.right, cropRect.top)) {
            return RIGHT_TOP;
        } else if (near(x, y, cropRect.left, cropRect.bottom)) {
            return LEFT_BOTTOM;
        } else if (near(x, y, cropRect.right, cropRect.bottom)) {
            return RIGHT_BOTTOM;
        } else if (cropRect.contains(x, y)) {
            return MOVE;
        }
        return NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= touchRadius && Math.abs(y - py) <= touchRadius;
    }

    private void drag(float dx, float dy, float x, float y) {
        switch (dragMode) {
            case MOVE:
                dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
                dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
                cropRect.offset(dx, dy);
                break;
            case LEFT_TOP:
                cropRect.left = Math.max(imageRect.left, Math.min(x, cropRect.right - minSize));
                cropRect.top = Math.max(imageRect.top, Math.min(y, cropRect.bottom - minSize));
                break;
            case RIGHT_TOP:
                cropRect.right = Math.min(imageRect.right, Math.max(x, cropRect.left + minSize));
                cropRect.top = Math.max(imageRect.top, Math.min(y, cropRect.bottom - minSize));
                break;
            case LEFT_BOTTOM:
                cropRect.left = Math.max(imageRect.left, Math.min(x, cropRect.right - minSize));
                cropRect.bottom = Math.min(imageRect.bottom, Math.max(y, cropRect.top + minSize));
                break;
            case RIGHT_BOTTOM:
                cropRect.right = Math.min(imageRect.right, Math.max(x, cropRect.left + minSize));
                cropRect.bottom = Math.min(imageRect.bottom, Math.max(y, cropRect.top + minSize));
                break;
            default:
                break;
        }
    }
}
