/*
 * onDraw does all the work on each redraw. It places a plot box inside the padding and draws both
 * axes; then, if a style is set, it draws the x labels, the min and max labels, and one path for
 * each series in turn. Series colours cycle through the four LINE_COLORS in the map's iteration
 * order. Each series must be a List of Numbers, or the casts throw while drawing.
 */
package eldano.sinde.baselibrary.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * A line chart of a ChatStyle: each y series as a line scaled between the smallest and largest
 * value of all series (marked on the left), the x labels evenly spaced under the plot, ending at
 * its right edge.
 */
public class STChatView extends View {
    private static final int[] LINE_COLORS = {0xFFFF5722, 0xFF2196F3, 0xFF4CAF50, 0xFF9C27B0};

    private ChatStyle style;
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public STChatView(Context context) {
        this(context, null);
    }

    public STChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setStyle(ChatStyle style) {
        this.style = style;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float textHeight = textPaint.getTextSize();
        // Leaves room on the left for about four characters of value label plus a small gap.
        float left = getPaddingLeft() + textPaint.measureText("0000") + 4 * density;
        float top = getPaddingTop() + textHeight;
        float right = getWidth() - getPaddingRight() - 8 * density;
        float bottom = getHeight() - getPaddingBottom() - textHeight - 4 * density;
        canvas.drawLine(left, bottom, right, bottom, axisPaint);
        canvas.drawLine(left, top, left, bottom, axisPaint);
        if (style == null) {
            return;
        }

        List<?> labels = style.xLabels;
        if (labels != null && !labels.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // With 300 px of plot and 3 labels the step is 100, so the labels sit at 100, 200 and
            // 300 px from the y axis, and none sits on the axis itself.
            float step = (right - left) / labels.size();
            for (int i = 0; i < labels.size(); i++) {
                float x = left + step * (i + 1);
                canvas.drawLine(x, bottom, x, bottom + 3 * density, axisPaint);
                // A label that would run past the right edge is moved left by half its width, so
                // the last one ends exactly at the plot's right.
                canvas.drawText(String.valueOf(labels.get(i)), Math.min(x, right - textPaint.measureText(String.valueOf(labels.get(i))) / 2), bottom + textHeight + 2 * density, textPaint);
            }
        }

        if (style.ySeries == null || style.ySeries.isEmpty()) {
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (Object series : style.ySeries.values()) {
            for (Object value : (List<?>) series) {
                float v = ((Number) value).floatValue();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        // min stays above max only when every series is empty; then no scale and no lines are
        // drawn.
        if (min > max) {
            return;
        }
        // When all values are equal the range becomes 1, which avoids dividing by zero, and the
        // lines lie on the bottom axis.
        float range = max > min ? max - min : 1;
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The labels are cut to int, so a maximum of 9.7 shows as 9.
        canvas.drawText(String.valueOf((int) max), left - 2 * density, top + textHeight / 2, textPaint);
        canvas.drawText(String.valueOf((int) min), left - 2 * density, bottom, textPaint);

        int colorIndex = 0;
        for (Object series : style.ySeries.values()) {
            List<?> values = (List<?>) series;
            path.reset();
            for (int i = 0; i < values.size(); i++) {
                // Points spread over the full plot width, whatever the label count: 5 values over
                // 300 px sit 75 px apart, and a single value sits on the y axis.
                float x = values.size() > 1 ? left + (right - left) * i / (values.size() - 1) : left;
                // The smallest value maps to bottom and the largest to top: with min 10 and max
                // 30, the value 20 lands halfway up.
                float y = bottom - (bottom - top) * (((Number) values.get(i)).floatValue() - min) / range;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(LINE_COLORS[colorIndex++ % LINE_COLORS.length]);
            canvas.drawPath(path, linePaint);
        }
    }
}
