/*
 * Draws a vertical battery icon, a stroked rounded body with a filled cap on top, and fills its
 * segment bars from the bottom by charge level or as a charging animation. onDraw must call
 * drawBody before drawLevel, because drawBody computes outerRect and drawLevel lays its bars
 * inside it. While charging below 100, each draw lights one more bar, wrapping back to one, and
 * posts pulse to redraw half a second later, so the animation keeps itself going.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    private float aspectRatio = 0.4f;   // 宽／高 = 2／5
    /**
     * Number of level bars; drawBody also uses it to split the icon height into segments + 2 equal
     * units.
     */
    public int segments = 5;
    /**
     * Screen pixels per dp, used as stroke width and as the inset that keeps the stroke inside the
     * view.
     */
    private float density = 1.0f;
    private Paint paint = new Paint();
    private boolean charging = false;
    /**
     * Read as a percentage: divided by 100 and compared with 100.
     */
    private int batteryLevel = 10;
    private RectF outerRect = new RectF();
    private RectF capRect = new RectF();
    /**
     * Bars to light in the next charging frame, cycling from 1 to segments.
     */
    private int pulseStep = 1;
    private RectF fillRect = new RectF();
    /**
     * Only invalidates, which re-enters onDraw; drawLevel advances the animation and reposts this.
     */
    private Runnable pulse = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public BatteryView(Context context) {
        super(context);
        init(context);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BatteryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        paint.setAntiAlias(true);
    }

    private void drawBody(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.BLACK);

        // Fit the 2:5 box: a 100x400 view gives height 250 and width 100, while a 200x300 view is
        // too short, so height becomes 300 and width 120.
        float height = getMeasuredWidth() / aspectRatio;
        float width = getMeasuredWidth();
        if (height > getMeasuredHeight()) {
            height = getMeasuredHeight();
            width = height * aspectRatio;
        }

        // With 5 segments and height 250, a unit is about 35.7. The body takes 6 units and the cap
        // half a unit.
        float itemHeight = height / (1 + segments + 1);
        outerRect.left = (int)((getMeasuredWidth() - width) / 2 + 1 * density);
        // Only the body height is centred, leaving room above for the cap; the density insets keep
        // the stroke inside the view.
        outerRect.top = (int)((getMeasuredHeight() - (1 + segments) * itemHeight)/2 + 1 * density);
        outerRect.right = (int)(outerRect.left + width - 2 * density);
        outerRect.bottom = (int)(outerRect.top + (1 + segments) * itemHeight - 2 * density);
        float radius = outerRect.height() / outerRect.width();       // 圆角弧度
        canvas.drawRoundRect(outerRect, radius, radius, paint);

        capRect.top = outerRect.top - itemHeight / 2;
        capRect.bottom = outerRect.top;
        // Half the body width, centred horizontally, resting on the body's top edge.
        capRect.left = (getMeasuredWidth() - outerRect.width() / 2)/2;
        capRect.right = capRect.left + outerRect.width() / 2;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(capRect, paint);
    }

    private void drawLevel(Canvas canvas) {
        // Recomputed from the inset body. With gaps of blank = unit / segments, the bars plus gaps
        // fill the body exactly, leaving half a gap at the bottom and at the top.
        float itemHeight = outerRect.height() / (1 + segments);
        if (charging && batteryLevel < 100) {
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.FILL);

            float blank = itemHeight / segments;
            fillRect.left = outerRect.left + density;
            fillRect.right = outerRect.right - density;
            for (int i=0; i<pulseStep; ++i) {
                fillRect.bottom = outerRect.bottom - (blank / 2 + (blank + itemHeight) * i);
                fillRect.top = fillRect.bottom - itemHeight;
                canvas.drawRect(fillRect, paint);

            }
            // With 5 segments the frames light 1, 2, 3, 4, 5, then 1 again.
            pulseStep = pulseStep == segments?1:pulseStep + 1;
            // One pending frame at a time, however often the view is redrawn in between.
            removeCallbacks(pulse);
            postDelayed(pulse, 500);
            // Skip the level bars, so a charging icon shows only the pulse.
            return;
        }

        float ratio = batteryLevel / 100.0f;
        boolean greenDone = false;
        float blank = itemHeight / segments;
        fillRect.left = outerRect.left + density;
        fillRect.right = outerRect.right - density;
        // Scan from the most bars down. The first i whose fraction i/segments is at or below the
        // level gives the bar count: 65 with 5 segments stops at i=3 (0.6), so 3 bars.
        for (int i=segments; i>=1; --i) {
            if (ratio >= i * 1.0f / segments) {
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.FILL);

                for (int n=0; n<i; ++n) {
                    fillRect.bottom = outerRect.bottom - (blank / 2 + (blank + itemHeight) * n);
                    fillRect.top = fillRect.bottom - itemHeight;
                    canvas.drawRect(fillRect, paint);

                }

                greenDone = true;
                break;
            }
        }

        // Level below one segment's share, for example under 20 with 5 segments.
        if (!greenDone) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);

            // 显示最末级，且长度为原来的2/3
            fillRect.bottom = outerRect.bottom;
            fillRect.left = outerRect.left + density;
            fillRect.right = outerRect.right - density;
            fillRect.top = fillRect.bottom - itemHeight * 2 / 3;
            canvas.drawRect(fillRect, paint);
        }
    }

    public void startCharging() {
        charging = true;
        // Starts the draw/post cycle that drives the pulse.
        invalidate();
    }

    public void stopCharging() {
        // Without a redraw here, the change shows when the already posted pulse fires: that draw
        // shows the level and posts nothing more.
        charging = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sizes are zero before the first measure, and the unit arithmetic would give an empty
        // drawing.
        if (getMeasuredHeight() <= 0) {
            return;
        }

        // draw outer
        drawBody(canvas);

        drawLevel(canvas);
    }

    public void setBattery(int batteryLevel) {
        // Shown on the next draw.
        this.batteryLevel = batteryLevel;
    }
}
