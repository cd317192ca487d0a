/*
 * Subclasses SwipeRefreshLayout with no changes of its own; both constructors only pass their
 * arguments to the parent's.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The SwipeRefreshLayout the layouts use.
 */
public class ISwipeRefreshLayout extends SwipeRefreshLayout {

    public ISwipeRefreshLayout(Context context) {
        super(context);
    }

    public ISwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
