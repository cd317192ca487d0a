/*
 * Makes a drag down at the list's top into a pull by raising the top padding. dispatchTouchEvent
 * follows the gesture and calls setOffset, and dispatchDraw paints the arc in the gap that the
 * padding opens. The touch and draw code share the state in startY, pulling, offset and
 * refreshing. Once a refresh opens, it stays open until the caller calls setRefreshing(false).
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled down from its top: the list moves down by half the pull,
 * and a pull past the indicator's height, once released, shows a spinning indicator above the rows
 * and calls the OnRefreshListener. setRefreshing(false) closes the indicator. Positions are not
 * shifted: the indicator is not a header row.
 */
public class RefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(RefreshListView listView);
    }

    private OnRefreshListener onRefreshListener;
    /**
     * The layout's own top padding, read before any offset is added. setOffset always adds to this
     * value, so offsets do not pile up, and a top padding set from outside is replaced at the next
     * offset change.
     */
    private final int basePaddingTop;
    private final int indicatorHeight;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private boolean refreshing = false;
    private boolean pulling = false;
    private float startX;
    /**
     * -1 means the gesture cannot become a pull, because at ACTION_DOWN a refresh was running or
     * the list was not at its top. ACTION_MOVE only looks at gestures with startY >= 0.
     */
    private float startY = -1;
    private int offset = 0;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        basePaddingTop = getPaddingTop();
        indicatorHeight = (int) (48 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setColor(0xFF888888);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        setOffset(refreshing ? indicatorHeight : 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                startX = ev.getX();
                startY = !refreshing && atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY >= 0) {
                    float dy = ev.getY() - startY;
                    // A pull starts only when the drag goes down past the touch slop, is more
                    // vertical than horizontal, and the list is still at its top. For example,
                    // with a slop of 24 px, dy 30 and dx 10 start a pull, but dy 30 with dx 40
                    // does not.
                    if (!pulling && dy > touchSlop && dy > Math.abs(ev.getX() - startX) && atTop()) {
                        pulling = true;
                        // the rows and the list stop handling this gesture
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (pulling) {
                        // The offset is half the drag, capped at twice the indicator height. At
                        // density 2 the indicator is 96 px, so a 150 px drag gives 75 and a 500 px
                        // drag gives 192. Returning true keeps the moves from the list, so it does
                        // not scroll while pulling.
                        setOffset((int) Math.max(0, Math.min(dy / 2, indicatorHeight * 2)));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                if (pulling) {
                    pulling = false;
                    // Only a release, not a cancel, at or past indicatorHeight starts a refresh.
                    // An offset of 75 out of 96 springs back to 0.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= indicatorHeight) {
                        setRefreshing(true);
                        if (onRefreshListener != null) {
                            // The listener runs after the offset is fixed at indicatorHeight, so
                            // it already sees the list in its refreshing state.
                            onRefreshListener.onRefresh(this);
                        }
                    } else {
                        setOffset(0);
                    }
                    // The list does not get this UP, because it got a cancel when the pull began.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean atTop() {
        // True for an empty list, or when position 0 is the first visible row and its top is not
        // above the current top padding, which includes any offset.
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    private void setOffset(int offset) {
        this.offset = offset;
        // Only the top padding changes; left, right and bottom keep their current values.
        setPadding(getPaddingLeft(), basePaddingTop + offset, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (offset > 0) {
            // The radius is a quarter of the gap, up to indicatorHeight. With an indicator of 96
            // px and an offset of 192, the radius is 24 and the arc is centred in the gap.
            float radius = Math.min(offset, indicatorHeight) / 4f;
            float cx = getWidth() / 2f;
            float cy = basePaddingTop + offset / 2f;
            arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // the arc grows with the pull and turns while refreshing
            float start = refreshing ? (getDrawingTime() % 1000) * 0.36f : 0;
            // While pulling, the sweep follows the fraction of indicatorHeight reached: an offset
            // of 48 out of 96 sweeps 135 degrees, and 96 or more stops at 270.
            float sweep = refreshing ? 270 : 270f * Math.min(1f, offset / (float) indicatorHeight);
            canvas.drawArc(arc, start, sweep, false, paint);
            if (refreshing) {
                // Asks for another frame so the spin goes on; setRefreshing(false) sets the offset
                // to 0, and that ends the drawing.
                postInvalidateOnAnimation();
            }
        }
    }
}
