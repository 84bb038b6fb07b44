package app.res;

import com.l4digital.fastscroll.a_2;

/**
 * Two callbacks bracket one scroll, each passed the a_2 involved.
 */
public interface ScrollListener {
    void onScrollStart(a_2 s);
    void onScrollEnd(a_2 s);
}
