/*
 * Drives the photo viewer activity under Robolectric with three real PNG files in the cache
 * directory, opened at index 1. One test walks the full flow. Pages show in a ViewPager, and one
 * tap on a page hides the navigation bar while a second shows it again. The right button starts
 * the take-or-pick activity for request 100. That activity copies a content URI's bytes to a file,
 * and its result is handed back so the viewer finishes with the picked path. The other test checks
 * that view-only mode hides the bar and that a tap closes the viewer.
 */
package eldano.linkhome.iot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import eldano.linkhome.iot.mine.TakeOrPickPictureActivity;
import eldano.sinde.baselibrary.base.photo.PhotoParcelable;
import eldano.sinde.baselibrary.base.photo.PhotoView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeeAndTakePhotoActivityTest {

    /**
     * Builds the launching intent. Each of the three files holds a blank 64 by 64 ARGB_8888 bitmap
     * compressed to PNG, so every page has something decodable. The list goes under "data", start
     * page 1 under "current_inde" and the mode flag under "only_see".
     */
    private static Intent intent(boolean onlySee) throws Exception {
        ArrayList<PhotoParcelable> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".png");
            // try-with-resources closes each stream before the path is wrapped, so the file is
            // complete by the time the activity is built.
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            photos.add(new PhotoParcelable(file.getPath()));
        }
        return new Intent(RuntimeEnvironment.getApplication(), SeeAndTakePhotoActivity.class)
                .putParcelableArrayListExtra("data", photos).putExtra("current_inde", 1).putExtra("only_see", onlySee);
    }

    /** The page the pager shows at position (ViewPager.LayoutParams.position is package-private). */
    private static PhotoView page(ViewPager pager, int position) throws Exception {
        // setAccessible is needed here, otherwise getInt on the field throws
        // IllegalAccessException.
        java.lang.reflect.Field field = ViewPager.LayoutParams.class.getDeclaredField("position");
        field.setAccessible(true);
        // Children are matched by adapter position, not child index, because the pager attaches
        // only pages near the current item and their child order need not follow position; a page
        // that is not attached gives null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (field.getInt(child.getLayoutParams()) == position) {
                return (PhotoView) child;
            }
        }
        return null;
    }

    @Test
    public void pagesPhotosTapTogglesBarAndPickedPathIsReturned() throws Exception {
        // setup() runs create, start and resume, so the pager has its adapter and pages attached
        // before the checks.
        SeeAndTakePhotoActivity a = Robolectric.buildActivity(SeeAndTakePhotoActivity.class, intent(false)).setup().get();
        ViewPager pager = a.findViewById(R.id.vp1);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        PhotoView photo = page(pager, 1);
        // A non-null drawable shows the PNG behind index 1 was decoded into the page.
        assertNotNull(photo.getDrawable());

        photo.performClick();
        assertEquals(View.GONE, a.getNavigationView().getVisibility());
        // Puts 600 ms between the two taps; the second tap is expected to undo the first, so the
        // two must count as separate taps.
        SystemClock.sleep(600);
        photo.performClick();
        assertEquals(View.VISIBLE, a.getNavigationView().getVisibility());

        a.onRightButtonClick();
        ShadowActivity shadow = shadowOf(a);
        // getNextStartedActivityForResult removes the recorded start, so its intent is kept in
        // picker to match the results sent back later.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(TakeOrPickPictureActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(100, picker.requestCode);
        // A cancelled result with no data arrives for request 100, and the viewer has to stay
        // open.
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse("a cancelled pick keeps the viewer", a.isFinishing());

        // The picker is built from the exact intent the viewer sent; on setup it is expected to
        // launch a system chooser for the image source.
        TakeOrPickPictureActivity pick = Robolectric.buildActivity(TakeOrPickPictureActivity.class, picker.intent).setup().get();
        ShadowActivity pickShadow = shadowOf(pick);
        ShadowActivity.IntentForResult chooser = pickShadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Three bytes are registered behind the content URI so the picker can read them through
        // its ContentResolver; the file at the returned path must hold exactly {1, 2, 3}.
        shadowOf(pick.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        pickShadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(pick.isFinishing());
        String path = pickShadow.getResultIntent().getStringExtra("path");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));

        // Feeds the picker's own result code and intent back to the viewer under the original
        // request, chaining the two activities as the system would; the viewer must then finish
        // with RESULT_OK and the same path.
        shadow.receiveResult(picker.intent, pickShadow.getResultCode(), pickShadow.getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(path, shadow.getResultIntent().getStringExtra("path"));
    }

    @Test
    public void onlySeeHidesBarAndTapCloses() throws Exception {
        // With only_see set to true the bar starts hidden, and a tap on page 1 finishes the
        // activity instead of toggling the bar.
        SeeAndTakePhotoActivity a = Robolectric.buildActivity(SeeAndTakePhotoActivity.class, intent(true)).setup().get();
        assertEquals(View.GONE, a.getNavigationView().getVisibility());
        page(a.findViewById(R.id.vp1), 1).performClick();
        assertTrue(a.isFinishing());
    }
}
