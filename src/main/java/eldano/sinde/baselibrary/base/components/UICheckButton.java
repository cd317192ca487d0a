/*
 * Draws a checkable button behind the text view's own text: a filled or outlined circle or rounded
 * rectangle, an optional bitmap centered inside it, and an outline while checked. onDraw runs
 * background, foreground, checked outline and then the superclass text, and the foreground is
 * sized from the backgroundRect that drawBackground has just set. A tap toggles the state unless
 * the listener vetoes it.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

public class UICheckButton extends TextView{
    /**
     * 0 draws a circle, 1 a rounded rectangle; any other value draws neither the background nor
     * the checked outline.
     */
    private int type = 0;

    private float cornerRadius = 1f;
    private int backgroundColor = 0xffffffff;
    /**
     * A negative width means a filled shape; zero or more means an outline inset by this width.
     */
    private float strokeWidth = -1f;

    private int checkedColor = 0xff00ff00;
    private float checkedStrokeWidth = 10f;

    private Drawable foregroundDrawable = null;
    private float foregroundScale = 0.8f;

    private Paint backgroundPaint = new Paint();
    private Paint foregroundPaint = new Paint();
    private Paint checkedPaint = new Paint();

    private boolean checked = false;

    private CheckedChangeListener listener = null;

    private RectF backgroundRect = new RectF();
    private RectF checkedRect = new RectF();
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    public interface CheckedChangeListener {
        public boolean onCheckedChange(UICheckButton self, boolean isChecked);
    }

    public UICheckButton(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public UICheckButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public UICheckButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UICheckButton);

            type = a.getInt(R.styleable.UICheckButton_uicb_type, 0);

            // With attributes the default radius is 10 pixels, while a view built without
            // attributes keeps 1 pixel.
            cornerRadius = a.getDimension(R.styleable.UICheckButton_uicb_cornerRadius, 10f);

            backgroundColor = a.getColor(R.styleable.UICheckButton_uicb_iBackgroundColor, backgroundColor);
            strokeWidth = a.getDimension(R.styleable.UICheckButton_uicb_strokeWidth, strokeWidth);

            checkedColor = a.getColor(R.styleable.UICheckButton_uicb_checkedColor, checkedColor);
            checkedStrokeWidth = a.getDimension(R.styleable.UICheckButton_uicb_checkedStrokeWidth, checkedStrokeWidth);

            foregroundDrawable = a.getDrawable(R.styleable.UICheckButton_uicb_foregroundSrc);
            foregroundScale = a.getFloat(R.styleable.UICheckButton_uicb_foregroundSrcScale, 0.8f);

            checked = a.getBoolean(R.styleable.UICheckButton_uicb_isChecked, false);

            a.recycle();
        }

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(strokeWidth);

        foregroundPaint.setAntiAlias(true);

        checkedPaint.setAntiAlias(true);
        checkedPaint.setColor(checkedColor);
        checkedPaint.setStyle(Paint.Style.STROKE);
        checkedPaint.setStrokeWidth(checkedStrokeWidth);
    }

    private void drawBackground(Canvas canvas) {
        backgroundPaint.setStyle(strokeWidth < 0 ? Paint.Style.FILL : Paint.Style.STROKE);// default will fill.
        if (type == 0) {
            float radius;
            if (strokeWidth < 0) {
                // The radius follows the longer side with whole-number halving; e.g. a 100 by 60
                // view gets radius 50 when filled, or 46 with a 4 pixel stroke, so the shorter
                // sides cut the circle off.
                radius = Math.max(getMeasuredHeight(), getMeasuredWidth()) / 2;
            } else {
                radius = Math.max(getMeasuredHeight(), getMeasuredWidth()) / 2 - strokeWidth;
            }
            backgroundRect.set(getMeasuredWidth() / 2 - radius, getMeasuredHeight() / 2 - radius, getMeasuredWidth() / 2 + radius, getMeasuredHeight() / 2 + radius);
            canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, backgroundPaint);
        } else if (type == 1) {
            if (strokeWidth < 0) {
                backgroundRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {
                backgroundRect.set(strokeWidth, strokeWidth, getMeasuredWidth() - strokeWidth, getMeasuredHeight() - strokeWidth);
            }
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        }
    }

    private void drawForeground(Canvas canvas) {
        if (foregroundDrawable != null && foregroundDrawable instanceof BitmapDrawable) {

            Bitmap bmp = ((BitmapDrawable) foregroundDrawable).getBitmap();
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            // Uses the backgroundRect set by drawBackground, so this must run after it; drawables
            // that are not bitmaps are not drawn.
            int maxHeight = (int) (backgroundRect.height() * foregroundScale);
            int maxWidth = (int) (backgroundRect.width() * foregroundScale);

            // The bitmap's longer side is fitted to the scaled background; e.g. a 200 by 100
            // bitmap in a 100 by 100 background at 0.8 gets scale 0.4 and is drawn 80 by 40,
            // centered in the view.
            float scale = width > height ? maxWidth * 1f / width : maxHeight * 1f / height;

            int scaleWidth = (int) (width * scale);
            int scaleHeight = (int) (height * scale);

            srcRect.set(0, 0, width, height);
            int left = (getMeasuredWidth() - scaleWidth) / 2;
            int top = (getMeasuredHeight() - scaleHeight) / 2;
            dstRect.set(left, top, left + scaleWidth, top + scaleHeight);


            canvas.drawBitmap(bmp, srcRect, dstRect, foregroundPaint);
        }
    }

    private void drawChecked(Canvas canvas) {
        if (checked) {
            if (type == 0) {
                // Inset by half the stroke, since a stroke is centered on its path, so the outline
                // stays inside the view.
                float radius = Math.max(getMeasuredHeight(), getMeasuredWidth()) / 2 - checkedStrokeWidth / 2;
                canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, checkedPaint);
            } else if (type == 1) {
                checkedRect.set(checkedStrokeWidth / 2, checkedStrokeWidth / 2, getMeasuredWidth() - checkedStrokeWidth / 2, getMeasuredHeight() - checkedStrokeWidth / 2);
                canvas.drawRoundRect(checkedRect, cornerRadius, cornerRadius, checkedPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawForeground(canvas);
        drawChecked(canvas);
        // The text is drawn last, on top of the shapes.
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN makes sure the UP that toggles is delivered.
                return true;
            case MotionEvent.ACTION_UP:
                // The listener sees the proposed state before it changes; returning true cancels
                // the toggle.
                if (listener != null && listener.onCheckedChange(this, !checked)) {
                    break;
                }
                setChecked(!checked);
                break;
            default:
        }
        return super.onTouchEvent(event);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        // Does not notify the listener; only taps do.
        this.checked = checked;
        invalidate();
    }
}
