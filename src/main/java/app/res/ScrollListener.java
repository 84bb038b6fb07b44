package app.res;

import com.l4digital.fastscroll.FastScroller;

/**
 * Two callbacks bracket one scroll, each passed the FastScroller involved.
 */
public interface ScrollListener {
    void onScrollStart(FastScroller s);
    void onScrollEnd(FastScroller s);
}
