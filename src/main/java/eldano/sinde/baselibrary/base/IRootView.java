/*
 * Root layout that tells its hosting BaseActivity, through onRootViewDetached, when it is removed
 * from its window; otherwise it behaves as a plain RelativeLayout.
 */
package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IRootView extends RelativeLayout {
    public IRootView(Context context) {
        super(context);
    }

    public IRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Context c = getContext();
        // Only a context that is itself a BaseActivity is notified; wrapped contexts are not
        // unwrapped.
        if (c != null && c instanceof BaseActivity) {
            ((BaseActivity) c).onRootViewDetached();
        }
    }
}
