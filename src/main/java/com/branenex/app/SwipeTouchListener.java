package com.branenex.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A simple class that handles swipe gestures. To use this class, you may create a subclass.
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class SwipeTouchListener implements View.OnTouchListener {
    /**
     * Detects flings through a GestureDetector. Horizontal flings call onNext or onPrevious, which
     * subclasses must override because the defaults throw.
     */
    private final GestureDetector gestureDetector;
    private final boolean reverseDirection;

    /**
     * Create a swipe touch listener
     *
     * @param context context
     * @param isReverseDirection Is reverse direction (previous - next/next - previous)?
     */
    public SwipeTouchListener(Context context, boolean isReverseDirection) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
        this.reverseDirection = isReverseDirection;
    }

    /**
     * On swipe down event
     */
    public void onSwipeDown() {

    }

    /**
     * On swipe left event
     */
    public void onSwipeLeft() {

    }

    /**
     * On swipe right event
     */
    public void onSwipeRight() {

    }

    /**
     * Called on a swipe to the next item; subclasses must override it
     */
    public void onNext() {
        throw null;
    }

    /**
     * Called on a swipe to the previous item; subclasses must override it
     */
    public void onPrevious() {
        throw null;
    }

    /**
     * On swipe up event
     */
    public void onSwipeUp() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Calls performClick on ACTION_UP so accessibility click handling still runs. The event is
        // then passed to the detector as well.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true from onDown is required, or the detector never reports the later fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The dominant axis decides the direction. A fling counts only when it moves more
                // than 100 px and its speed exceeds 100 px/s on that axis.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // A right swipe means previous and a left swipe means next, unless
                        // reverseDirection swaps them. onSwipeRight or onSwipeLeft is called
                        // afterwards either way.
                        if (diffX > 0) {
                            if (reverseDirection) {
                                onNext();
                            } else {
                                onPrevious();
                            }
                            onSwipeRight();
                        } else {
                            if (reverseDirection) {
                                onPrevious();
                            } else {
                                onNext();
                            }
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
