package eldano.sinde.baselibrary.utility;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Activity helpers: view binding of the annotated members and the status bar's look.
 */
public class ActivityUtils {

    /**
     * Binds the activity's @FindById fields, @OnClick and @OnItemClick methods to the views of its
     * content; call it after setContentView.
     */
    public static void init(Activity activity) {
        ViewUtil.bind(activity, activity.getWindow().getDecorView());
    }

    /**
     * A white status bar with dark icons.
     */
    public static void setStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * The content is laid out under a transparent status bar.
     */
    public static void setStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
