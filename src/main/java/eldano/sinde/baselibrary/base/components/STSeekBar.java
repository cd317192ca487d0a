/*
 * Draws a horizontal slider by hand: a track, a filled part starting at the track's left end, and
 * a thumb at the end of the filled part. The central state is rate, the filled fraction of the
 * track; setProcess and setMaxProcess derive it from process, touches set it from the finger's x,
 * and getProcess maps it back to a value. Constructors read XML attributes first, then
 * initDefaults fills in any missing drawable and computes the first rate. Each onDraw lays out
 * backgroundRect and processRect, which the thumb and the touch handling then read.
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eldano.sinde.baselibrary.R;

public class STSeekBar extends View {
    /**
     * maxProcess and minValue bound the value axis; minProcess is a separate floor that neither
     * setProcess nor dragging can go below.
     */
    private float maxProcess = 100f;
    private float process = 100f;
    private float minProcess = 0f;
    private float minValue = 0f;
    /**
     * Fraction of the track that is filled; e.g. minValue 0, maxProcess 100 and process 40 give
     * 0.4.
     */
    private float rate = 1f;
    /**
     * Track height in pixels; the one-argument constructor reads no attributes, so it keeps 10
     * pixels instead of the 10 dp attribute default.
     */
    private float processHeight = 10f;
    private Drawable backgroundDrawable = null;
    private Drawable processDrawable = null;
    private Drawable thumbDrawable = null;
    private SeekBarListener listener = null;

    private RectF backgroundRect = new RectF();
    private RectF processRect = new RectF();
    /**
     * Shared by the three draw methods; each sets color and style right before drawing.
     */
    Paint fillPaint = new Paint();
    Paint bitmapPaint = new Paint();
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();

    public interface SeekBarListener {
        public void onProcessChanged(STSeekBar self, float process);
        public void onProcessFinished(STSeekBar self, float process);
    }

    public STSeekBar(Context context) {
        super(context);
        initDefaults(context);
    }

    public STSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initDefaults(context);
    }

    public STSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initDefaults(context);
    }

    private void initDefaults(Context context) {
        fillPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);

        rate = getCurrentRate();
        if (backgroundDrawable == null) {
            // These defaults are color resources, so they are drawn through the ColorDrawable
            // branches.
            backgroundDrawable = getResources().getDrawable(R.color.base_gray_normal);
        }
        if (processDrawable == null) {
            processDrawable = getResources().getDrawable(R.color.base_white);
        }
        if (thumbDrawable == null) {
            thumbDrawable = getResources().getDrawable(android.R.color.holo_purple);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.STSeekBar);
        maxProcess = a.getFloat(R.styleable.STSeekBar_maxProcess, 100);
        process = a.getFloat(R.styleable.STSeekBar_process, 100);
        minProcess = a.getFloat(R.styleable.STSeekBar_minProcess, 0);
        minValue = a.getFloat(R.styleable.STSeekBar_minValue, 0);

        backgroundDrawable = a.getDrawable(R.styleable.STSeekBar_backgroundSrc);
        processDrawable = a.getDrawable(R.styleable.STSeekBar_processSrc);
        thumbDrawable = a.getDrawable(R.styleable.STSeekBar_thumbSrc);
        // The default is 10 dp converted to pixels.
        processHeight  = a.getDimension(R.styleable.STSeekBar_processHeight, 10f * getResources().getDisplayMetrics().density);

        a.recycle();

    }

    private void drawBackground(Canvas canvas) {
        if (backgroundDrawable == null) {
            return;
        }
        backgroundRect.set(getBackgroundLeft(), getBackgroundTop(),
                getBackgroundLeft() + getBackgroundWidth(), getBackgroundTop() + getBackgroundHeight());
        if (backgroundDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The bitmap is drawn from the view's top-left corner, scaled to the full view height
            // with its aspect ratio kept; e.g. a 50 by 20 bitmap in a 40 pixel tall view becomes
            // 100 by 40. This local rate is a scale factor and hides the field.
            float rate = getMeasuredHeight() / (float)height; // seekbar height / background height
            srcRect.set(0,0,width,height);
            dstRect.set(0,0, (int)(rate * width), getMeasuredHeight());// scale background

            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        } else if (backgroundDrawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) backgroundDrawable).getColor();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            // Corners are rounded by 3 dp.
            canvas.drawRoundRect(backgroundRect, 3f * getDensity(), 3f * getDensity(), fillPaint);
        } else {
            backgroundDrawable.draw(canvas);
        }
    }

    /**
     * Draws the filled part. Its right edge is the thumb's center, so this must run before
     * drawThumb.
     */
    private void drawProcess(Canvas canvas) {
        if (processDrawable == null) {
            return;
        }
        // The filled part covers rate of the track width, so at rate 1 it reaches the track's
        // right end.
        processRect.set(getBackgroundLeft(), getProcessTop(),
                getBackgroundLeft() + getBackgroundWidth() * rate, getProcessTop() + getProcessHeight());
        if (processDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) processDrawable).getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float rate = getMeasuredHeight() / (float)height; // seekbar height / bitmap height
            srcRect.set(0,0,width,height);
            dstRect.set(0,0, (int)(rate * width), getMeasuredHeight());// scale bitmap to seekbar height

            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        } else if (processDrawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) processDrawable).getColor();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(processRect, 3f * getDensity(), 3f * getDensity(), fillPaint);
        } else {
            processDrawable.draw(canvas);
        }
    }

    private void drawThumb(Canvas canvas) {
        if (thumbDrawable == null) {
            return;
        }
        if (thumbDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) thumbDrawable).getBitmap();
            // srcRect and dstRect are shared with the bitmap branches for the track and the filled
            // part, so the thumb sets them for its own bitmap.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float rate = getMeasuredHeight() / (float)height; // seekbar height / bitmap height
            srcRect.set(0,0,width,height);
            dstRect.set(0,0, (int)(rate * width), getMeasuredHeight());// scale bitmap to seekbar height
            int halfWidth = dstRect.width() / 2;
            // Centers the thumb on the end of the filled part; doubling the halved width keeps the
            // drawn width even.
            dstRect.left = (int)(processRect.right - halfWidth);
            dstRect.right = dstRect.left + 2 * halfWidth;

            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);

        } else if (thumbDrawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) thumbDrawable).getColor();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            // Radius is half the view height, which fits in the half-height margins left at both
            // ends of the track.
            canvas.drawCircle(processRect.right, processRect.centerY(), getMeasuredHeight() / 2, fillPaint);
        } else {
            thumbDrawable.draw(canvas);
        }
    }

    public float getProcess() {
        // Maps rate back to a value and stores it; e.g. rate 0.4 with minValue 0 and maxProcess
        // 100 gives 40. The stored value is what the fallback touch branch later restores.
        process = rate * getTotalProcess() + minValue;
        return process;
    }

    public int getValue() {
        // Rounds to the nearest whole number through a formatted string, e.g. 42.6 becomes 43.
        return Integer.valueOf(String.format("%.0f", getProcess()));
    }

    public void setProcess(float process) {
        // Values below minProcess are raised to it; getCurrentRate is called for its side effect
        // of updating rate.
        this.process = process > minProcess ? process : minProcess;
        getCurrentRate();
        invalidate();
    }

    public void setListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setMaxProcess(float maxProcess) {
        this.maxProcess = maxProcess;
        getCurrentRate();
        invalidate();
    }

    public void setMinProcess(float minProcess) {
        // Neither recomputes rate nor redraws; the new floor applies from the next touch or
        // setProcess call.
        this.minProcess = minProcess;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has a measured height.
        if (getMeasuredHeight() > 0) {
            drawBackground(canvas);
            drawProcess(canvas);
            drawThumb(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightSpecMode != MeasureSpec.EXACTLY) {
            // Unless the parent fixes the height exactly, the height is forced to 25 dp.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(25f * getDensity()), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        int x = (int) event.getX();
        // Touch positions are measured against backgroundRect as laid out by the last
        // drawBackground call.
        if (action == MotionEvent.ACTION_DOWN) {
            float touchX = x;
            // The finger's x is clamped between the minProcess position and the track's right end.
            if (touchX > backgroundRect.right) {
                touchX = backgroundRect.right;
            }
            // x of the minProcess floor on the track; e.g. minValue 0, maxProcess 100, minProcess
            // 20 and a track 200 wide starting at 12 give 0.2 * 200 + 12 = 52.
            float processX = (minProcess - minValue) / getTotalProcess() * backgroundRect.width() + getBackgroundLeft();
            if (touchX < processX) {
                touchX = processX;
            }
            rate = (touchX - backgroundRect.left) / backgroundRect.width();
            invalidate();
            // Returning true on DOWN keeps MOVE and UP events coming; no listener hears about the
            // press itself.
            return true;

        } else if (action == MotionEvent.ACTION_MOVE) {
            float touchX = x;
            if (touchX > backgroundRect.right) {
                touchX = backgroundRect.right;
            }

            float processX = (minProcess - minValue) / getTotalProcess() * backgroundRect.width() + getBackgroundLeft();
            if (touchX < processX) {
                touchX = processX;
            }

            rate = (touchX - backgroundRect.left) / backgroundRect.width();
            if (listener != null) {
                // Listeners receive the rounded value as a float; getValue also stores the new
                // process.
                listener.onProcessChanged(this, getValue());
            }
            // Keeps a scrolling parent from taking over the drag until UP or another action allows
            // it again.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();

        } else if (action == MotionEvent.ACTION_UP) {
            float touchX = x;
            if (touchX > backgroundRect.right) {
                touchX = backgroundRect.right;
            }
            float processX = (minProcess - minValue) / getTotalProcess() * backgroundRect.width() + getBackgroundLeft();
            if (touchX < processX) {
                touchX = processX;
            }
            rate = (touchX - backgroundRect.left) / backgroundRect.width();

            if (listener != null) {
                listener.onProcessFinished(this, getValue());
            }
            invalidate();
            getParent().requestDisallowInterceptTouchEvent(false);

        } else {
            // Other actions, such as a cancel, restore rate from the stored process, dropping any
            // position not yet stored through getProcess; MOVE and UP store it only when a
            // listener is set.
            float rate = getCurrentRate();
            processRect.right = getBackgroundLeft() + rate * backgroundRect.width();
            setProcess(process);
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(event);
    }

    private int getProcessHeight() {
        // The filled part is 6/5 of the track height in whole pixels, e.g. 10 becomes 12, so it
        // stands out slightly above and below the track.
        return getBackgroundHeight() * 6 / 5;
    }

    private int getProcessTop() {
        return (getMeasuredHeight() - getProcessHeight()) / 2;
    }

    private int getBackgroundHeight() {
        return (int)processHeight;
    }

    private int getBackgroundTop() {
        return (getMeasuredHeight() - getBackgroundHeight()) / 2;
    }

    private int getBackgroundLeft() {
        // Half the view height is left empty at each end so the thumb fits at both extremes.
        return getMeasuredHeight() / 2;
    }

    private int getBackgroundWidth() {
        return getMeasuredWidth() - 2 * getBackgroundLeft();
    }

    float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    private float getCurrentRate() {
        // Also assigns the field, which is why callers may ignore the return value.
        rate = (process - minValue) / getTotalProcess();
        return rate;
    }

    private float getTotalProcess() {
        return maxProcess - minValue;
    }
}
