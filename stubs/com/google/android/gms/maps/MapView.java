// Stand-in for the maps library's map view (its renderer needs Play services on a device): calls
// back onMapReady, draws a plain placeholder with the markers, circles and polylines of its map
// around the camera, reports a tap to the map's click listener as a position, and pans the camera
// on a drag.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * A plain View here, while the library's MapView is a FrameLayout that hosts the renderer.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private float tapX = -1, tapY = -1;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean post(Runnable action) {
        return handler.post(action);
    }

    // The activity lifecycle calls the map view is given; the plain drawing needs none of them.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Pixels per degree at the camera's zoom: 256 density-pixels span the world at zoom 0. */
    private double scale() {
        // Degrees map to pixels linearly on both axes, so latitudes are not stretched as in the
        // library's Mercator projection.
        return 256 * Math.pow(2, map.camera.zoom) * getResources().getDisplayMetrics().density / 360;
    }

    private float x(LatLng p) {
        return (float) (getWidth() / 2f + (p.longitude - map.camera.target.longitude) * scale());
    }

    private float y(LatLng p) {
        return (float) (getHeight() / 2f - (p.latitude - map.camera.target.latitude) * scale());
    }

    LatLng positionAt(float x, float y) {
        LatLng centre = map.camera.target;
        return new LatLng(centre.latitude - (y - getHeight() / 2f) / scale(), centre.longitude + (x - getWidth() / 2f) / scale());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8EBE4);
        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++)
                canvas.drawLine(x(points.get(i - 1)), y(points.get(i - 1)), x(points.get(i)), y(points.get(i)), paint);
        }
        // One scale at every latitude, so circles stay round and sized as at the equator, while
        // the library draws the true geodesic circle.
        double metresPerDegree = 111320;
        for (Circle circle : map.circles) {
            float radius = (float) (circle.getRadius() / metresPerDegree * scale());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            canvas.drawCircle(x(circle.getCenter()), y(circle.getCenter()), radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        for (MarkerOptions marker : map.markers) {
            if (!marker.isVisible())
                continue;
            // Every marker is a red dot here and its icon hue is ignored, where the library draws
            // its pin in that hue.
            paint.setColor(Color.RED);
            canvas.drawCircle(x(marker.getPosition()), y(marker.getPosition()), 6 * density, paint);
            if (marker.getTitle() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(marker.getTitle(), x(marker.getPosition()) + 8 * density, y(marker.getPosition()), paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only one-finger panning; the library's pinch and double-tap zoom gestures are
                // absent here.
                dragging |= Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging) {
                    LatLng target = positionAt(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY));
                    map.camera = new CameraPosition(target, map.camera.zoom);
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraIdle();
                } else {
                    tapX = x;
                    tapY = y;
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** A tap where the view was last touched, or at its centre when clicked without a touch. */
    @Override
    public boolean performClick() {
        super.performClick();
        map.tap(tapX < 0 ? positionAt(getWidth() / 2f, getHeight() / 2f) : positionAt(tapX, tapY));
        tapX = tapY = -1;
        return true;
    }
}
