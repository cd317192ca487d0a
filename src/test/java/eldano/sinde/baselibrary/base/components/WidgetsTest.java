/*
 * Robolectric tests that render the library's custom views into bitmaps and feed them synthetic
 * touch events, then check pixel colours, scroll offsets, values and listener calls. draw
 * measures, lays out and paints a view at an exact size. touch and tap send MotionEvents straight
 * to a view. attach and settle put a paging layout into an activity window and run its scrolling
 * to rest. Listeners append to the calls list, and each test compares that list as a whole, so the
 * order of events is part of what is checked.
 */
package eldano.sinde.baselibrary.base.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import eldano.sinde.baselibrary.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the view to take exactly width by height, whatever it would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A new ARGB_8888 bitmap starts with every pixel at zero, so any spot the view leaves
        // unpainted reads as Color.TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, float x, float y, long time) {
        // The down time is always 0 and the event time is the given time. The event is recycled
        // after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        // A down and an up at the same point, 10 ms apart.
        touch(view, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(view, MotionEvent.ACTION_UP, x, y, 10);
    }

    @Test
    public void batteryViewShowsLevelBarsRedStubAndChargingPulse() {
        List<Runnable> pending = new ArrayList<>();
        // Posted runnables are collected but never run, so the charging animation can only change
        // through the draw calls below.
        BatteryView battery = new BatteryView(context) {
            @Override public boolean postDelayed(Runnable action, long delay) { return pending.add(action); }
            @Override public boolean removeCallbacks(Runnable action) { return pending.remove(action); }
        };
        battery.setBattery(59);
        Bitmap b = draw(battery, 40, 100);
        assertEquals(Color.BLACK, b.getPixel(20, 4));          // cap
        assertEquals(Color.GREEN, b.getPixel(20, 82));         // bar 1
        assertEquals(Color.GREEN, b.getPixel(20, 66));         // bar 2
        // The filled bars sit about 16 px apart, going up from the bottom. Here y=49 would be the
        // third bar, which is left empty.
        assertEquals(Color.TRANSPARENT, b.getPixel(20, 49));   // 59 % shows two of five
        battery.setBattery(10);
        // At 10 the test expects a red stub near the bottom instead of green bars.
        assertEquals(Color.RED, draw(battery, 40, 100).getPixel(20, 86));
        battery.setBattery(50);
        battery.startCharging();
        assertEquals(Color.TRANSPARENT, draw(battery, 40, 100).getPixel(20, 66));
        assertEquals(Color.GREEN, draw(battery, 40, 100).getPixel(20, 66)); // next pulse frame
        // removeCallbacks takes runnables off the list, so repeated draws while charging must not
        // pile up posted redraws.
        assertEquals("one redraw pending", 1, pending.size());
    }

    @Test
    public void controlPanelViewDrawsAttributesAndReportsTappedSection() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cpv_texts, "C|L|R|T|B")
                .addAttribute(R.attr.cpv_cBackgroundColor, "#ff0000ff")
                .addAttribute(R.attr.cpv_centerColor, "#ffff0000").build();
        ControlPanelView panel = new ControlPanelView(context, attrs);
        panel.setOnClickListener((ControlPanelView.OnSectionClickListener) (view, index) -> calls.add("section " + index));
        Bitmap b = draw(panel, 200, 200);
        assertEquals(0xffff0000, b.getPixel(70, 100));
        assertEquals(0xff0000ff, b.getPixel(30, 100));
        // The corner stays unpainted, so the panel does not fill its square.
        assertEquals(Color.TRANSPARENT, b.getPixel(3, 3));
        tap(panel, 100, 100);
        tap(panel, 20, 100);
        tap(panel, 180, 100);
        tap(panel, 100, 20);
        tap(panel, 100, 180);
        // A tap in the corner must report nothing. Only the five section taps appear in calls.
        tap(panel, 5, 5);
        assertEquals(List.of("section 0", "section 1", "section 2", "section 3", "section 4"), calls);
        assertEquals(0xff0000ff, draw(panel, 200, 200).getPixel(30, 100));  // again after a redraw
    }

    @Test
    public void pageScrollLayoutStartsAtAttributePageAndPagesOnLongDragOnly() {
        // Pages are vertical by default. Page 2 of three 500 px pages gives scrollY 2 * 500 =
        // 1000.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.psl_currentPage, "2").build();
        PageScrollLayout pages = new PageScrollLayout(context, attrs);
        for (int i = 0; i < 3; i++) {
            pages.addView(new View(context));
        }
        attach(pages, 100, 500);
        assertEquals(1000, settle(pages));

        pages.setPage(0);
        assertEquals(0, settle(pages));
        // Dragging from 400 to 250 moves 150 px, more than a fifth of 500 (100 px), so the layout
        // advances one page, to scrollY 500.
        touch(pages, MotionEvent.ACTION_DOWN, 50, 400, 0);
        touch(pages, MotionEvent.ACTION_MOVE, 50, 300, 20);
        touch(pages, MotionEvent.ACTION_UP, 50, 250, 40);
        assertEquals(500, settle(pages));
        // This drag moves only 50 px, so the layout stays on page 1.
        touch(pages, MotionEvent.ACTION_DOWN, 50, 200, 0);
        touch(pages, MotionEvent.ACTION_MOVE, 50, 150, 20);
        touch(pages, MotionEvent.ACTION_UP, 50, 150, 40);
        assertEquals("a drag under a fifth of the height stays", 500, settle(pages));
    }

    @Test
    public void pageScrollLayoutKeepsPagesInsideAndOnItsAxis() {
        PageScrollLayout pages = new PageScrollLayout(context);
        PageScrollLayout rows = new PageScrollLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.psl_orientation, "horizontal").build());
        for (int i = 0; i < 2; i++) {
            pages.addView(new View(context));
            View row = new View(context);
            // Clickable rows take the down event themselves, so the pages can only move if the
            // layout intercepts the sideways drag.
            row.setClickable(true);
            rows.addView(row, 100, 500);
        }
        draw(pages, 100, 500);
        // Moving the layout to left 20 must not shift its children: their positions stay relative
        // to the layout.
        pages.layout(20, 0, 120, 500);
        draw(rows, 100, 500);
        rows.layout(0, 50, 100, 550);
        assertEquals(100, pages.getChildAt(0).getRight());
        // In the horizontal layout the second row sits beside the first, at top 0, even after the
        // layout moves to top 50.
        assertEquals(0, rows.getChildAt(1).getTop());
        attach(rows, 100, 500);
        settle(rows);
        // A vertical drag on the horizontal layout must change neither scrollY nor scrollX.
        touch(rows, MotionEvent.ACTION_DOWN, 50, 400, 0);
        touch(rows, MotionEvent.ACTION_MOVE, 50, 300, 20);
        touch(rows, MotionEvent.ACTION_UP, 50, 250, 40);
        assertEquals(0, settle(rows));
        assertEquals("an upward drag moves no row", 0, rows.getScrollX());
        touch(rows, MotionEvent.ACTION_DOWN, 95, 250, 0);
        touch(rows, MotionEvent.ACTION_MOVE, 55, 250, 20);
        touch(rows, MotionEvent.ACTION_MOVE, 35, 250, 30);
        assertEquals("the sideways drag is taken from the row and moves the pages", 15, rows.getScrollX());
        // The finger moved 65 px in all, more than a fifth of the 100 px width, so the layout
        // settles on page 1, at scrollX 100. settle reports scrollY, which stays 0.
        touch(rows, MotionEvent.ACTION_UP, 30, 250, 40);
        assertEquals(0, settle(rows));
        assertEquals(100, rows.getScrollX());
        // The drag moves 40 px, past the 20 px threshold, so staying on page 1 is due to the
        // cancel, not to the distance.
        touch(rows, MotionEvent.ACTION_DOWN, 40, 250, 0);
        touch(rows, MotionEvent.ACTION_MOVE, 80, 250, 20);
        touch(rows, MotionEvent.ACTION_CANCEL, 80, 250, 40);
        settle(rows);
        assertEquals("a cancelled drag snaps back", 100, rows.getScrollX());
    }

    /** Shows the view in an activity's window (posted work of a detached view never runs). */
    static void attach(View view, int width, int height) {
        FrameLayout frame = new FrameLayout(view.getContext());
        // The view gets an exact size inside the frame, whatever it measured before.
        frame.addView(view, new FrameLayout.LayoutParams(width, height));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
        // Runs work already posted to the main looper, including work from the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int settle(PageScrollLayout pages) {
        // Runs delayed main-looper work due within a second, such as a page change posted by the
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 3; i++) {
            // No frame is drawn, so nothing calls computeScroll. Each call comes after the fake
            // clock has moved on by 400 ms, for 1.2 s in all.
            SystemClock.sleep(400);
            pages.computeScroll();
        }
        return pages.getScrollY();
    }

    @Test
    public void stSeekBarFollowsDragWithinMinimumAndTrack() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minProcess, "20")
                .addAttribute(R.attr.backgroundSrc, "#ff0000ff")
                .addAttribute(R.attr.processSrc, "#ff00ff00").build();
        STSeekBar bar = new STSeekBar(context, attrs);
        bar.setListener(new STSeekBar.SeekBarListener() {
            @Override
            public void onProcessChanged(STSeekBar self, float process) {
                calls.add("changed " + (int) process);
            }

            @Override
            public void onProcessFinished(STSeekBar self, float process) {
                calls.add("finished " + (int) process);
            }
        });
        FrameLayout parent = new FrameLayout(context);
        parent.addView(bar);
        bar.setProcess(40);
        // The track is 250 px wide, so 40 % ends at 25 + 100 = 125. The pixel at x=80 is filled
        // and the one at x=200 is not.
        Bitmap b = draw(bar, 300, 50);                     // track 25..275
        assertEquals(0xff00ff00, b.getPixel(80, 25));      // filled up to 40 %
        assertEquals(0xff0000ff, b.getPixel(200, 25));
        touch(bar, MotionEvent.ACTION_DOWN, 150, 25, 0);
        // The down at 150 reports nothing. The move to 100 gives (100 - 25) / 250 = 30 %, reported
        // as "changed 30".
        touch(bar, MotionEvent.ACTION_MOVE, 100, 25, 20);
        // x=10 is before the track start, and the test expects the result clamped to the minimum
        // of 20, not to 0.
        touch(bar, MotionEvent.ACTION_UP, 10, 25, 40);     // left of the minimum
        assertEquals(20, bar.getValue());
        // x=290 is past the end at 275, so the value is clamped to 100. A down alone reports
        // nothing; only the up reports "finished 100".
        touch(bar, MotionEvent.ACTION_DOWN, 290, 25, 100);
        touch(bar, MotionEvent.ACTION_UP, 290, 25, 120);   // past the track's end
        assertEquals(List.of("changed 30", "finished 20", "finished 100"), calls);
    }

    @Test
    public void stSeekBarCountsFromMinimumValueOnBitmapTrack() {
        STSeekBar bar = new STSeekBar(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.process, "60")
                .addAttribute(R.attr.maxProcess, "110")
                .addAttribute(R.attr.minValue, "10")
                .addAttribute(R.attr.backgroundSrc, "@mipmap/img_online")
                .addAttribute(R.attr.processSrc, "@mipmap/img_online")
                .addAttribute(R.attr.thumbSrc, "@mipmap/img_online").build());
        new FrameLayout(context).addView(bar);
        // With minValue 10 and maxProcess 110, the process attribute 60 is expected back unchanged
        // as the value.
        assertEquals(60, bar.getValue());
        // 60 lies halfway through 10..110, so the thumb sits at the track's midpoint, 25 + 125 =
        // 150.
        assertEquals("thumb at 60 of 10..110", 0xff43a047, draw(bar, 300, 50).getPixel(150, 25));
        touch(bar, MotionEvent.ACTION_DOWN, 200, 25, 0);
        // x=200 is (200 - 25) / 250 = 70 % of the track, so the value is 10 + 0.7 * 100 = 80.
        touch(bar, MotionEvent.ACTION_UP, 200, 25, 20);
        assertEquals(80, bar.getValue());
    }

    @Test
    public void uiCheckButtonCentersOutlineAndCircleForeground() {
        UICheckButton ring = new UICheckButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.uicb_type, "roundRect")
                .addAttribute(R.attr.uicb_iBackgroundColor, "#ff0000ff")
                .addAttribute(R.attr.uicb_strokeWidth, "4px")
                .addAttribute(R.attr.uicb_cornerRadius, "0px").build());
        Bitmap b = draw(ring, 100, 60);
        // With a 4 px stroke on a 100 px width, x=3 and x=96 each fall inside the outline at the
        // two edges, so the ring is checked on both sides.
        assertEquals(0xff0000ff, b.getPixel(3, 30));
        assertEquals(0xff0000ff, b.getPixel(96, 30));
        UICheckButton icon = new UICheckButton(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.uicb_foregroundSrc, "@mipmap/img_online").build());
        // The expected colour is that of the foreground bitmap at the button's centre.
        assertEquals(0xff43a047, draw(icon, 60, 60).getPixel(30, 30));
    }

    @Test
    public void uiCheckButtonTogglesOnTapUnlessListenerVetoes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.uicb_type, "roundRect")
                .addAttribute(R.attr.uicb_iBackgroundColor, "#ff0000ff")
                .addAttribute(R.attr.uicb_checkedColor, "#ffff0000")
                .addAttribute(R.attr.uicb_checkedStrokeWidth, "6px")
                .addAttribute(R.attr.uicb_cornerRadius, "0px").build();
        UICheckButton button = new UICheckButton(context, attrs);
        assertEquals(0xff0000ff, draw(button, 100, 60).getPixel(2, 30));
        final boolean[] veto = {false};
        // The listener receives the state a tap would set. Returning true keeps the old state.
        button.setOnCheckedChangeListener((self, isChecked) -> {
            calls.add("proposed " + isChecked);
            return veto[0];
        });
        tap(button, 50, 30);
        // The first tap is not vetoed, so the ring turns to the checked colour.
        assertEquals(0xffff0000, draw(button, 100, 60).getPixel(2, 30));   // checked ring
        veto[0] = true;
        tap(button, 50, 30);
        // The vetoed tap proposes false but leaves the button checked.
        assertEquals(0xffff0000, draw(button, 100, 60).getPixel(2, 30));
        veto[0] = false;
        tap(button, 50, 30);
        assertEquals(0xff0000ff, draw(button, 100, 60).getPixel(2, 30));
        // The third tap proposes false again, because the vetoed tap did not change the state.
        assertEquals(List.of("proposed true", "proposed false", "proposed false"), calls);
    }
}
