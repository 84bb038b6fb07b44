// Stand-in for the fast scroll library, which no registry serves: the scroll bar view that
// ScrollListener's callbacks are handed.
package com.l4digital.fastscroll;

import android.content.Context;
import android.view.View;

public class FastScroller extends View {
    public FastScroller(Context context) {
        super(context);
    }
}
