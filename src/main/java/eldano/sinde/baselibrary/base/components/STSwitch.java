/*
 * Keeps one boolean state. performClick flips it after asking the listener, and onDraw paints it:
 * a green track with the knob at the right when on, a grey track with the knob at the left when
 * off. setState changes the state and redraws without calling the listener.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob. A tap flips it unless the listener
 * refuses the new state.
 */
public class STSwitch extends View {

    public interface OnChangeListener {
        /**
         * Called with the state a tap asks for; return true to keep the old state.
         */
        boolean onChange(View view, boolean state);
    }

    private static final int ON_COLOR = 0xFF4CAF50;
    private static final int OFF_COLOR = 0xFFBDBDBD;

    private boolean state = false;
    private OnChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public STSwitch(Context context) {
        this(context, null);
    }

    public STSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being clickable lets a tap go through View's click handling to performClick.
        setClickable(true);
    }

    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        boolean newState = !state;
        // With no listener every tap flips the state; a listener that returns true vetoes the
        // flip, and the old state stays drawn.
        if (listener == null || !listener.onChange(this, newState)) {
            setState(newState);
        }
        // The parent performClick still runs after a veto, so an OnClickListener set on the view
        // runs either way.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 by 30 dp, for example 100 by 60 px at density 2, unless the parent's measure
        // spec fixes or limits the size.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(state ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float inset = h / 10;
        // The knob's centre sits one radius in from the chosen end, and its radius is 0.4 of the
        // height. For a height of 60 the track radius is 30, the knob radius is 24, and that
        // leaves a 6 px rim.
        canvas.drawCircle(state ? w - radius : radius, radius, radius - inset, paint);
    }
}
