/*
 * Draws a round five-section control pad and reports which section a tap ends in. The pad is a
 * full-size oval background with an inner oval for the centre, plus four rectangles left, right,
 * above and below the centre, each with an optional label. readAttributes loads the colours,
 * labels and text size from XML. drawBackground recomputes every section rectangle on each draw,
 * and onTouchEvent hit-tests the lifted finger against those same rectangles, so taps map only
 * after a first draw. A states entry of 1 paints its section with the selected colours.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import eldano.sinde.baselibrary.R;
import eldano.sinde.baselibrary.utility.LogUtil;

public class ControlPanelView extends View {
    private Paint circlePaint = new Paint();
    private TextPaint textPaint = new TextPaint();
    private int backgroundColor = Color.rgb(237, 235, 235);
    private int selectColor = Color.GREEN;
    private int centerColor = Color.WHITE;
    private int textColor = Color.rgb(26, 26, 26);
    /**
     * One flag per section, using the listener's index order; 1 means highlighted.
     */
    private int[] states = new int[5];

    /**
     * Labels keyed by section index; an index with no entry draws no text.
     */
    private SparseArray<String> texts = new SparseArray<>();
    /**
     * Treated as sp only when there are no attributes; with attributes it is the pixel fallback
     * for getDimensionPixelSize.
     */
    private float textSize = 13.0f;
    private OnSectionClickListener listener = null;
    private RectF bounds = new RectF();
    private RectF centerRect = new RectF();
    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();
    private RectF topRect = new RectF();
    private RectF bottomRect = new RectF();

    public ControlPanelView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public ControlPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ControlPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ControlPanelView);

            backgroundColor = ta.getColor(R.styleable.ControlPanelView_cpv_cBackgroundColor, backgroundColor);
            selectColor = ta.getColor(R.styleable.ControlPanelView_cpv_selectColor, selectColor);
            centerColor = ta.getColor(R.styleable.ControlPanelView_cpv_centerColor, centerColor);
            textColor = ta.getColor(R.styleable.ControlPanelView_cpv_textColor, textColor);
            String strText = ta.getString(R.styleable.ControlPanelView_cpv_texts);
            if (strText != null) {
                // Both '|' and ',' separate labels: "OK|L,R" gives 0=OK, 1=L, 2=R. drawTexts reads
                // only indexes 0 to 4.
                strText = strText.replace("|", ",");
                String[] labels = strText.split(",");
                for (int i=0; i<labels.length; ++i) {
                    texts.put(i, labels[i]);
                }
            }
            textSize = ta.getDimensionPixelSize(R.styleable.ControlPanelView_cpv_textSize, (int) textSize);

            // TypedArray must be recycled once the values are read.
            ta.recycle();
        } else {
            // Converts the 13 default from sp to pixels for the current display.
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getContext().getResources().getDisplayMetrics());
        }

        textPaint.setTextSize(textSize);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        for (int i=0; i<states.length; ++i) {
            states[i] = 0;
        }
    }

    private void drawBackground(Canvas canvas) {
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        circlePaint.setColor(backgroundColor);
        canvas.drawOval(bounds, circlePaint);

        // The centre covers the middle 40% of each axis: in a 200x200 view, 60 to 140 on both
        // axes.
        centerRect.set(getMeasuredWidth() * 3.0f / 10.0f,
                getMeasuredHeight() * 3.0f / 10.0f,
                getMeasuredWidth() * 7.0f / 10.0f,
                getMeasuredHeight() * 7.0f / 10.0f);

        // Each side strip spans the centre's band out to the view edge, for example left is x
        // 0–60, y 60–140. The four corners belong to no section, so taps there are not reported.
        leftRect.set(0, centerRect.top, centerRect.left, centerRect.bottom);
        rightRect.set(centerRect.right, centerRect.top, bounds.right, centerRect.bottom);
        topRect.set(centerRect.left, 0, centerRect.right, centerRect.top);
        bottomRect.set(centerRect.left, centerRect.bottom, centerRect.right, bounds.bottom);
        // The centre oval is drawn after the background so it covers it.
        int color = states[0] == 1 ? selectColor : centerColor;
        circlePaint.setColor(color);
        canvas.drawOval(centerRect, circlePaint);
    }

    private void drawTexts(Canvas canvas) {
        if (texts.get(0) != null) {
            // A selected section's label turns white to stand out on selectColor.
            int color = states[0] == 1 ? Color.WHITE : textColor;
            textPaint.setColor(color);
            // The point returned for this section's rectangle is used as the drawText origin;
            // textPaint is centre-aligned.
            PointF pt = LogUtil.getTextCenter(centerRect, textPaint);
            canvas.drawText(texts.get(0), pt.x, pt.y, textPaint);
        }
        if (texts.get(1) != null) {
            int color = states[1] == 1 ? Color.WHITE : textColor;
            textPaint.setColor(color);
            PointF pt = LogUtil.getTextCenter(leftRect, textPaint);
            canvas.drawText(texts.get(1), pt.x, pt.y, textPaint);
        }
        if (texts.get(2) != null) {
            int color = states[2] == 1 ? Color.WHITE : textColor;
            textPaint.setColor(color);
            PointF pt = LogUtil.getTextCenter(rightRect, textPaint);
            canvas.drawText(texts.get(2), pt.x, pt.y, textPaint);
        }
        if (texts.get(3) != null) {
            int color = states[3] == 1 ? Color.WHITE : textColor;
            textPaint.setColor(color);
            PointF pt = LogUtil.getTextCenter(topRect, textPaint);
            canvas.drawText(texts.get(3), pt.x, pt.y, textPaint);
        }
        if (texts.get(4) != null) {
            int color = states[4] == 1 ? Color.WHITE : textColor;
            textPaint.setColor(color);
            PointF pt = LogUtil.getTextCenter(bottomRect, textPaint);
            canvas.drawText(texts.get(4), pt.x, pt.y, textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);

        drawTexts(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN is what makes the view receive the ACTION_UP of the same
                // gesture.
                return true;
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                float y = event.getY();
                // The tests run in index order and stop at the first match. RectF.contains
                // excludes the right and bottom edges, so a point on a shared edge goes to only
                // one section.
                if (centerRect.contains(x, y) && listener != null) {
                    listener.onSectionClick(this, 0);
                } else if (leftRect.contains(x, y) && listener != null) {
                    listener.onSectionClick(this, 1);
                } else if (rightRect.contains(x, y) && listener != null) {
                    listener.onSectionClick(this, 2);
                } else if (topRect.contains(x, y) && listener != null) {
                    listener.onSectionClick(this, 3);
                } else if (bottomRect.contains(x, y) && listener != null) {
                    listener.onSectionClick(this, 4);
                }
                break;
        }
        // Every event still reaches View's own handling, including its standard click processing
        // on release.
        return super.onTouchEvent(event);
    }

    /**
     * Takes OnSectionClickListener rather than View.OnClickListener, so it adds an overload
     * instead of overriding; a plain click listener still goes to View.
     */
    public void setOnClickListener(@Nullable OnSectionClickListener l) {
        listener = l;
    }

    /**
     * Called on finger release inside a section; corners and a null listener produce no call.
     */
    public interface OnSectionClickListener {
        // 0: 中心； 1：左边； 2：右边； 3：顶部； 4：底部
        public void onSectionClick(ControlPanelView view, int index);
    }
}
