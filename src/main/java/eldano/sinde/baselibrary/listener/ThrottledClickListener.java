package eldano.sinde.baselibrary.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A ClickListener that drops the clicks coming within interval milliseconds of the last one it
 * passed on.
 */
public abstract class ThrottledClickListener extends ClickListener {
    private final long interval;
    private long lastClick = -1;

    public ThrottledClickListener() {
        this(500);
    }

    public ThrottledClickListener(long interval) {
        this.interval = interval;
    }

    @Override
    public void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (lastClick >= 0 && now - lastClick < interval) {
            return;
        }
        lastClick = now;
        super.onClick(view);
    }
}
