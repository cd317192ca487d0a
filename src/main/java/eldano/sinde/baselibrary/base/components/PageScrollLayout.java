package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import eldano.sinde.baselibrary.R;
import eldano.sinde.baselibrary.utility.LogUtil;

/**
 * 描述: 通过scroller 实现分页滚动多屏viewGroup 垂直或水平方向
 */

public class PageScrollLayout extends ViewGroup {
    /**
     * setPage clamps this to 0..childCount-1. With no children the clamp gives -1.
     */
    private int currentPage = 0;
    /**
     * 1 means vertical pages, each as tall as this view. Any other value means children are laid
     * out in a row.
     */
    private int orientation = 1;
    private Scroller scroller = null;
    private int touchSlop = 1;
    private float downPos = 0;
    private float movePos = 0;
    private float lastPos = 0;

    public PageScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public PageScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init(context);
    }

    public PageScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        init(context);
    }

    //初始化
    private void init(Context context) {
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        // setPage multiplies by the measured size, which is 0 before the first measure. The delay
        // lets the starting page from the attributes take effect after that.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setPage(currentPage);
            }
        }, 300);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PageScrollLayout);
        // Defaults are vertical orientation and page 0.
        orientation = array.getInt(R.styleable.PageScrollLayout_psl_orientation, 1);
        currentPage = array.getInt(R.styleable.PageScrollLayout_psl_currentPage, 0);
        array.recycle();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame applies the next Scroller position. invalidate schedules the following frame
        // until the scroll ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * The distance along the orientation's axis is tested. Any move past touchSlop from the DOWN
     * takes the gesture from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                movePos = axisPosition(ev);
                final float distance = Math.abs(movePos - downPos);
                lastPos = movePos;
                if (distance > touchSlop) {
                    return true;
                }
                break;
            // The DOWN is recorded here because a child may consume it, and onTouchEvent then
            // relies on downPos and lastPos.
            case MotionEvent.ACTION_DOWN:
                downPos = axisPosition(ev);
                lastPos = downPos;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Page k starts at k times this view's height, not the child's height, which matches the
        // offsets used by setPage.
        if (orientation == 1) {
            int topOffset = 0;
            for (int k = 0; k < getChildCount(); k++) {
                View childView = getChildAt(k);
                if (childView.getVisibility() != GONE) {
                    childView.layout(0, topOffset, childView.getMeasuredWidth(), topOffset + childView.getMeasuredHeight());
                    topOffset += getMeasuredHeight();
                }
            }
        } else {
            int leftOffset = 0;
            for (int k = 0; k < getChildCount(); k++) {
                View childView = getChildAt(k);
                if (childView.getVisibility() != GONE) {
                    // Children sit side by side at their own widths. setPage steps by this view's
                    // width, so pages line up only when each child is that wide.
                    childView.layout(leftOffset, 0, leftOffset + childView.getMeasuredWidth(), childView.getMeasuredHeight());
                    leftOffset += childView.getMeasuredWidth();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpec = 0;
        int heightSpec = 0;
        // In vertical mode each child is measured exactly to this view's height. In horizontal
        // mode the width is unbounded.
        if (orientation == 1) {
            widthSpec = widthMeasureSpec;
            heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(0x3FFFFFFF, MeasureSpec.AT_MOST);
            heightSpec = heightMeasureSpec;
        }
        if (currentPage > getChildCount() - 1) {
            currentPage = getChildCount() - 1;
        }
        for (int i = 0; i < getChildCount(); i++) {

            measureChild(getChildAt(i), widthSpec, heightSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                movePos = axisPosition(event);
                // The value is positive when the finger moves up (left in horizontal mode). Past
                // the first or last page the scroll is damped to a third; inside, it is divided by
                // 1.3. Example: 30px gives 10px at an edge and 23px inside.
                // In horizontal mode the sideways distance moves the pages sideways.
                int delta = (int) (lastPos - movePos);
                int scrolled = orientation == 1 ? getScrollY() : getScrollX();
                if ((scrolled <= 0 && delta < 0) ||
                        (scrolled >= (getChildCount() - 1) * pageSize() && delta > 0)) {
                    delta = delta / 3;
                } else {
                    delta = (int) (delta / 1.3);
                }
                scrollBy(orientation == 1 ? 0 : delta, orientation == 1 ? delta : 0);
                lastPos = movePos;
                LogUtil.log(getClass(), "getScrollY:" + getScrollY() + ",scrollY:" + delta);
                break;
            case MotionEvent.ACTION_UP:

                float travel = downPos - axisPosition(event);
                // The page changes only when the release is more than a fifth of the height (width
                // in horizontal mode) from the DOWN point. Example: height 1000 needs more than
                // 200px. Otherwise the current page is restored.
                if (Math.abs(travel) > pageSize() / 5) {
                    if (travel > 0) {
                        currentPage++;
                    } else {
                        currentPage--;
                    }
                }
                setPage(currentPage);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPage(currentPage);
                break;
        }
        return super.onTouchEvent(event);
    }

    /** The finger's position along the paging axis: Y when vertical, X when horizontal. */
    private float axisPosition(MotionEvent event) {
        return orientation == 1 ? event.getY() : event.getX();
    }

    /** One page's length along the paging axis: the view's height, or its width when horizontal. */
    private int pageSize() {
        return orientation == 1 ? getMeasuredHeight() : getMeasuredWidth();
    }

    /**
     * Clamps the page, then animates from the current scroll to page times the view's height or
     * width.
     */
    public void setPage(int page) {
        currentPage = page < 0 ? 0 : page;
        currentPage = currentPage > getChildCount() - 1 ? getChildCount() - 1 : currentPage;
        int dx = 0;
        int dy = 0;
        if (orientation == 1) {
            dy = getMeasuredHeight() * currentPage - getScrollY();

        } else {
            dx = getMeasuredWidth() * currentPage - getScrollX();
        }
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy);
        invalidate();
    }
}
