/*
 * Renders the lamp view into a 200 by 200 bitmap and samples single pixels. Before any colour is
 * set, the view must draw only a ring in a fixed colour with an empty bulb. After setColor, the
 * bulb must be filled with that colour, with a white part below it, a faint halo and a transparent
 * corner.
 */
package eldano.linkhome.iot.component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DengViewTest {

    /**
     * EXACTLY specs and a layout at 0,0 fix the view at 200 by 200 before it draws into a fresh
     * transparent ARGB_8888 bitmap; the NATIVE graphics mode makes getPixel return the real drawn
     * colours.
     */
    private static Bitmap draw(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void outlineUntilColouredThenFilledBulbInWhiteRing() {
        DengView deng = new DengView(RuntimeEnvironment.getApplication());
        Bitmap outline = draw(deng);
        // x = 32 is 68 px left of the centre at x = 100, which puts it on the ring.
        assertEquals(Color.argb(0xff, 0xaa, 0xb3, 0xc0), outline.getPixel(32, 100)); // ring, radius 68
        assertEquals(Color.TRANSPARENT, outline.getPixel(100, 90));                  // bulb not filled
        assertEquals(Color.TRANSPARENT, outline.getPixel(100, 150));

        deng.setColor(Color.RED);
        Bitmap filled = draw(deng);
        assertEquals(Color.RED, filled.getPixel(100, 90));
        assertEquals(Color.WHITE, filled.getPixel(100, 150));
        int halo = filled.getPixel(100, 180);
        // The halo must be partly transparent, with an alpha above 0 and below 0x80.
        assertTrue(Color.alpha(halo) > 0 && Color.alpha(halo) < 0x80);
        assertEquals(Color.TRANSPARENT, filled.getPixel(1, 1));
    }
}
