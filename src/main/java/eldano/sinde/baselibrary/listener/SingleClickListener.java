package eldano.sinde.baselibrary.listener;

import android.view.View;

/**
 * Handles one click of a burst in onSingleClick: clicks within interval milliseconds of the last
 * handled one are dropped.
 */
public abstract class SingleClickListener extends ThrottledClickListener {

    public SingleClickListener() {
        super();
    }

    public SingleClickListener(long interval) {
        super(interval);
    }

    @Override
    public final void onViewClick(View view) {
        onSingleClick(view);
    }

    public abstract void onSingleClick(View view);
}
