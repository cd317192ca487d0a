/*
 * Robolectric tests of BaseActivity's root view and message handling. The first test sets a plain
 * TextView as content, which the activity wraps in an IRootView, then detaches that root. It
 * expects the dialog that was shown to close and a queued message never to run. The second
 * recreates the activity and expects the application, cast to AppDelegate, to report the new
 * instance as its top activity.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IRootViewTest {

    @Test
    public void detachingTheRootReleasesTheActivity() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TextView content = new TextView(activity);
        activity.setContentView(content);
        IRootView root = activity.getRootView();
        assertSame(root, content.getParent());

        activity.sendMessage(activity.obtainMessage(65538, "loading"));
        ShadowLooper.idleMainLooper();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // This message is only queued: the root is removed before the looper idles, so its toast
        // must never appear.
        activity.sendMessage(activity.obtainMessage(65539, "late toast"));
        ((ViewGroup) root.getParent()).removeView(root);
        ShadowLooper.idleMainLooper();
        assertFalse("loading dialog closed on release", loading.isShowing());
        assertFalse("pending messages dropped", "late toast".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recreatedActivityIsTheTopActivity() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup().recreate();
        assertSame(controller.get(), ((AppDelegate) RuntimeEnvironment.getApplication()).getTopActivity());
    }
}
