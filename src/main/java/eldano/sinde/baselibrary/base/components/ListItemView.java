/*
 * A list row that slides its content sideways to reveal button panels on its left or right edge,
 * and sends taps on those buttons to a callback. The row holds at most three children. The last
 * child is the white content container made by addItemView; button containers are inserted at
 * index 0 and tagged with a FunctionViewPosition. Touch handling updates the shared state offset
 * and currentPosition, and onLayout reads that state to shift the content. Set callback,
 * groupPosition and childPosition before any touch, because a DOWN with a position of zero or more
 * calls callback directly.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import eldano.sinde.baselibrary.utility.LogUtil;

import java.lang.reflect.Field;

/**
 * 列表item滑动界面
 */

public class ListItemView extends ViewGroup {
    private String tag = "ListItemView";

    //記錄當前界面中的item序號
    int childPosition = -1;
    /**
     * Both positions start at -1, which means no item is bound. On ACTION_DOWN the swipe and tap
     * logic runs only when at least one of them is zero or more.
     */
    int groupPosition = -1;
    /**
     * Starts at 50dp in init. addButtons replaces it with a dp value from the callback, scaled by
     * density. It is also the slot width used to turn a tap's x coordinate into a button index.
     */
    private int buttonWidth = 0;
    /**
     * Extra space added to a container's width for each button after the first.
     */
    private int gap = 0;
    private int leftWidth = 0;//左侧扩展区宽度
    private int rightWidth = 0;//右侧扩展区宽度
    /**
     * A horizontal drag must exceed this before the row starts sliding. The part of the drag
     * beyond it becomes the offset.
     */
    private int slopDistance = 0;//滚动距离阈值
    /**
     * Dereferenced without a null check in onTouchEvent and animateClose.
     */
    ListItemListener callback = null;

    //滑动速度追踪
    private VelocityTracker velocityTracker;
    /**
     * Set to true in onMeasure once a child tagged left or right is measured.
     */
    private boolean hasLeft = false;//左侧扩展区是否有数据
    private boolean hasRight = false;//右侧扩展区是否有数据
    /**
     * 记录touch事件的起始x坐标
     */
    private int downX = 0;
    private int downY = 0;

    boolean showDivider = false;//是否显示分割线，默认不显示
    private int drawColor = 0xFF888888;//灰色
    private Paint paint = null;
    /**
     * Which side the content is shifted toward; all means it sits unshifted. animateClose keeps
     * the old side until the offset reaches 0, so onLayout can shrink the shift frame by frame.
     */
    private FunctionViewPosition currentPosition = FunctionViewPosition.all;
    private int offset = 0;// 当前item在x轴的偏移量，=0表示复位

    /**
     * Set by a drag past slopDistance or by a fling at ACTION_UP. ACTION_UP uses it to choose
     * between snapping open or closed and forwarding a click.
     */
    boolean isSwiping = false;
    /**
     * True after a DOWN that closed an open row, so the MOVE and UP events of the same gesture are
     * ignored.
     */
    private boolean handled = false;


    /**
     * Used as the view tag of the button containers. A view whose tag is not one of these values
     * is treated as content.
     */
    protected enum FunctionViewPosition {
        left, right, all
    }

    public ListItemView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent, or from the screen width when there is no parent. The
        // content is forced to that width so the button panels stay hidden until it slides.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup parent = (ViewGroup) getParent();

        int width = parent != null ? parent.getMeasuredWidth() : getResources().getDisplayMetrics().widthPixels;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        int subViewWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        // 0x3FFFFFFF is the largest size a MeasureSpec can carry, so this height spec is
        // effectively unbounded.
        int subViewHeightSpec = MeasureSpec.makeMeasureSpec(0x3FFFFFFF, MeasureSpec.AT_MOST);
        int height = 0;
        View fillParentView = null;

        //把特定功能按钮view按照最大高度排列
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // The loop runs from the last child to the first. The content, which is last, is
            // therefore measured before the button containers, and they can copy its height.
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.LayoutParams layoutParams = null;
            if (childView.getTag() != null && childView.getTag() instanceof FunctionViewPosition) {
                int h = LayoutParams.WRAP_CONTENT;
                if (fillParentView != null) {
                    // fillParentView already holds the measured content, so each button panel
                    // matches the content's height instead of wrapping its buttons.
                    h = fillParentView.getMeasuredHeight();
                }
                layoutParams = childView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(buttonWidth, h);
                } else {
                    layoutParams.height = h;
                }
                childView.setLayoutParams(layoutParams);
                FunctionViewPosition functionViewPosition = (FunctionViewPosition) childView.getTag();
                if (functionViewPosition == FunctionViewPosition.left) {
                    hasLeft = true;
                } else if (functionViewPosition == FunctionViewPosition.right) {
                    hasRight = true;
                }
            } else {
                layoutParams = childView.getLayoutParams();
                if (layoutParams == null) {
                    // A content view is stretched to the full row width. Only one content view is
                    // expected, and it becomes fillParentView.
                    layoutParams = new ViewGroup.LayoutParams(width, LayoutParams.MATCH_PARENT);
                } else {
                    layoutParams.width = width;
                    layoutParams.height = LayoutParams.MATCH_PARENT;
                }
                childView.setLayoutParams(layoutParams);
                fillParentView = childView;
            }
            measureChild(childView, subViewWidthSpec, subViewHeightSpec);
            if (childView.getMeasuredHeight() > height) {
                height = childView.getMeasuredHeight();
            }

        }
        // The row's height is the tallest measured child plus vertical padding.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.AT_MOST);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    private void init() {
        // These values are in pixels scaled by density. For example, at density 2 the button width
        // is 100px, the gap is 1px and the slop is 30px.
        buttonWidth = (int) (getResources().getDisplayMetrics().density * 50);
        gap = (int) (getResources().getDisplayMetrics().density * 0.5);
        slopDistance = (int) (getResources().getDisplayMetrics().density * 15);
        paint = new Paint();
        paint.setStrokeWidth(getResources().getDisplayMetrics().density / 2);
        paint.setAntiAlias(true);
        paint.setColor(drawColor);
        paint.setStyle(Paint.Style.FILL);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Moves the content back toward its rest position in steps. Each call subtracts step from
     * offset, relayouts, and schedules itself again after duration ms. At 0 it sets the final side
     * and tells the callback that editing has ended. The position argument is passed along without
     * being read.
     */
    private void animateClose(final int position, final long duration, final int step, final FunctionViewPosition pos) {
        if (offset > 0) {
            offset -= step;
            // The clamp stops the last step from overshooting below 0. For example, an offset of 7
            // with a step of 10 becomes 0.
            offset = offset >= 0 ? offset : 0;
            requestLayout();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateClose(position - 1, duration, step, pos);
                }
            }, duration);
        } else {
            currentPosition = pos;
            callback.setEditing(false, ListItemView.this);
        }
    }

    /**
     * Jumps to an offset at once, with no animation. For the left or right side the offset is
     * clamped to 0 up to that side's panel width. For example, with leftWidth 200, 250 becomes 200
     * and -5 becomes 0. For all, the value is stored as given, and callers pass 0.
     */
    private void setSwipeOffset(FunctionViewPosition pos, int offset) {
        currentPosition = pos;
        if (pos == FunctionViewPosition.left) {
            this.offset = offset > leftWidth ? leftWidth : offset;
            this.offset = this.offset >= 0 ? this.offset : 0;
        } else if (pos == FunctionViewPosition.right) {
            this.offset = offset > rightWidth ? rightWidth : offset;
            this.offset = this.offset >= 0 ? this.offset : 0;
        } else {
            this.offset = offset;
        }
        requestLayout();
    }

    /**
     * The left and right branches clamp the offset but keep the current currentPosition. For all
     * with a nonzero offset it starts the close animation and returns, because that animation does
     * its own relayouts.
     */
    private void scrollToPosition(FunctionViewPosition pos, int offset) {
        if (pos == FunctionViewPosition.left) {
            this.offset = offset > leftWidth ? leftWidth : offset;
            this.offset = this.offset >= 0 ? this.offset : 0;
        } else if (pos == FunctionViewPosition.right) {
            this.offset = offset > rightWidth ? rightWidth : offset;
            this.offset = this.offset >= 0 ? this.offset : 0;
        } else if (this.offset != 0) {
            //滚动至中间
            animateClose(12, 5, Math.max(1, this.offset * 5 / 60), pos);
            return;
        }
        requestLayout();
    }

    private boolean hasButtons(FunctionViewPosition pos) {
        if (pos == FunctionViewPosition.left) {
            return hasLeft;
        } else if (pos == FunctionViewPosition.right) {
            return hasRight;
        }
        return false;
    }

    //查找指定位置的的承载button的容器
    private RelativeLayout findLayout(FunctionViewPosition position) {
        // The last child is skipped because it is the content container. The identity comparison
        // is exact, since each enum constant exists once.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View childView = getChildAt(i);
            Object tag = childView.getTag();
            if (tag != null && tag instanceof FunctionViewPosition && tag == position) {
                return (RelativeLayout) childView;
            }
        }
        return null;
    }

    /**
     * The white background hides the button panels, which are drawn first at lower indexes, until
     * the offset moves the content aside. This container should be added before any buttons, so
     * that it stays the last child.
     */
    public void addItemView(View view) {
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.addView(view, layoutParams);
        relativeLayout.setBackgroundColor(Color.WHITE);
        addView(relativeLayout);

    }

    /**
     * With anim, the row closes through the timed steps of animateClose; without it, the row
     * closes in one layout. Either way the swipe flags are reset for the next gesture.
     */
    void setClosed(boolean anim) {
        if (anim) {
            scrollToPosition(FunctionViewPosition.all, 0);
        } else {
            setSwipeOffset(FunctionViewPosition.all, 0);
        }
        isSwiping = false;
        handled = false;
    }

    public void addButtons(View[] buttons, FunctionViewPosition position) {
        RelativeLayout relativeLayout = findLayout(position);
        if (callback != null) {
            // For the left side the width is taken from getRightHeight, and for the right side
            // from getLeftHeight. Both are dp values multiplied by density.
            buttonWidth = position == FunctionViewPosition.left ? callback.getRightHeight(groupPosition, childPosition) : callback.getLeftHeight(groupPosition, childPosition);
            buttonWidth = (int) (buttonWidth * getResources().getDisplayMetrics().density);
        }
        if (buttons != null && buttons.length > 0) {
            if (relativeLayout != null) {
                // An existing container keeps its current width after being emptied, so every
                // button in this call goes through the widening branch below.
                relativeLayout.removeAllViews();
            }

            for (int i = 0; i < buttons.length; i++) {
                View subView = buttons[i];
                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) subView.getLayoutParams();

                if (relativeLayout == null) {
                    relativeLayout = new RelativeLayout(getContext());
                    // On a new container, the first button's own layout width is used when it is
                    // positive; otherwise buttonWidth is used.
                    int width = layoutParam != null ? layoutParam.width > 0 ? layoutParam.width : buttonWidth : buttonWidth;
                    if (position == FunctionViewPosition.left) {
                        leftWidth = width;
                    } else {
                        rightWidth = width;
                    }
                    relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(width, LayoutParams.WRAP_CONTENT));
                    relativeLayout.setTag(position);
                    if (layoutParam == null) {
                        layoutParam = new RelativeLayout.LayoutParams(buttonWidth, LayoutParams.MATCH_PARENT);
                    } else {
                        layoutParam.height = LayoutParams.MATCH_PARENT;
                    }
                    if (position == FunctionViewPosition.right) {
                        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                    // Inserted at index 0 so the content remains the last child, which getItemView
                    // and findLayout depend on. The add is dropped if the row already has three
                    // children.
                    addView(relativeLayout, 0);
                } else {
                    ViewGroup.LayoutParams containerParams = relativeLayout.getLayoutParams();

                    if (position == FunctionViewPosition.left) {
                        // Each further button widens the panel by one slot plus the gap. Its
                        // margin then pushes it next to the earlier buttons, away from the outer
                        // edge. For example, with buttonWidth 100 and gap 1, the second button
                        // makes the panel 201px wide and gets a 101px margin.
                        leftWidth = buttonWidth + containerParams.width + gap;
                        containerParams.width = leftWidth;
                    } else {
                        rightWidth = buttonWidth + containerParams.width + gap;
                        containerParams.width = rightWidth;
                    }
                    relativeLayout.setLayoutParams(containerParams);

                    layoutParam = new RelativeLayout.LayoutParams(buttonWidth, LayoutParams.MATCH_PARENT);
                    if (position == FunctionViewPosition.right) {
                        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParam.rightMargin = rightWidth - buttonWidth;
                    } else {
                        layoutParam.leftMargin = leftWidth - buttonWidth;
                    }
                }
                subView.setLayoutParams(layoutParam);
                relativeLayout.addView(subView);
            }
        }
    }

    /**
     * Returns null when that side has no container. onTouchEvent reads length on the result only
     * after the row has opened to that side.
     */
    View[] getButtons(FunctionViewPosition position) {
        RelativeLayout relativeLayout = findLayout(position);
        if (relativeLayout != null) {
            View[] views = new View[relativeLayout.getChildCount()];
            for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                views[i] = relativeLayout.getChildAt(i);
            }
            return views;
        }
        return null;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Limits the row to the content plus two side panels. Any further child is silently
        // ignored.
        if (getChildCount() < 3) {
            super.addView(child, index, params);
        }
    }

    public void removeButtons(FunctionViewPosition position) {
        // Iterating backward keeps the indexes still to be visited valid while views are removed.
        // The content's null tag passes the cast and is skipped. Passing all removes both panels.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            FunctionViewPosition tag = (FunctionViewPosition) getChildAt(i).getTag();
            if (tag != null && (tag == position || position == FunctionViewPosition.all)) {
                removeView(getChildAt(i));
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showDivider) {
            // The divider is drawn after the children, so it lies on top of them, half a dp above
            // the bottom edge.
            canvas.drawLine(0, getMeasuredHeight() - getResources().getDisplayMetrics().density / 2,
                    getMeasuredWidth(), getMeasuredHeight() - getResources().getDisplayMetrics().density / 2, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    public View getItemView() {
        // Returns the view that was passed to addItemView, which the content container holds as
        // its first child.
        ViewGroup viewGroup = (ViewGroup) getChildAt(getChildCount() - 1);
        return viewGroup.getChildAt(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            Object tag = view.getTag();
            if (tag != null && tag instanceof FunctionViewPosition) {
                FunctionViewPosition functionViewPosition = (FunctionViewPosition) tag;
                //view是特定功能按钮
                int w = getMeasuredWidth();
                if (functionViewPosition == FunctionViewPosition.left) {
                    view.layout(0, 0, width, getMeasuredHeight());
                } else if (functionViewPosition == FunctionViewPosition.right) {
                    view.layout(w - width, 0, w, getMeasuredHeight());
                }
            } else if (currentPosition != FunctionViewPosition.all) {
                if (currentPosition == FunctionViewPosition.left) {
                    view.layout(offset, 0, width + offset, height);
                } else if (currentPosition == FunctionViewPosition.right) {
                    view.layout(-offset, 0, width - offset, height);
                }
            } else {
                view.layout(0, 0, width, height);
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean result = super.onTouchEvent(ev);
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (ev.getAction() == MotionEvent.ACTION_DOWN && (childPosition >= 0 || groupPosition >= 0)) {
            // While any row is open, every DOWN ends editing. If this row is the open one, the
            // DOWN is also checked against its buttons; otherwise the callback is asked to
            // refresh.
            if (callback.isEditing()) {
                if (currentPosition != FunctionViewPosition.all) {
                    if (currentPosition == FunctionViewPosition.left) {
                        //item左側扩展区点击事件
                        if (x <= leftWidth) {
                            if (getButtons(FunctionViewPosition.left).length == 1) {
                                //按钮只有一个就直接触发点击
                                callback.onItemRemoved(groupPosition, childPosition, 0);
                            } else {
                                // The tap's slot from the left edge. For example, with buttonWidth
                                // 100, x = 150 gives index 1.
                                callback.onItemRemoved(groupPosition, childPosition, x / buttonWidth);
                            }
                        }
                    } else if (currentPosition == FunctionViewPosition.right) {
                        //item右侧扩展区点击事件
                        if (x >= getMeasuredWidth() - rightWidth) {
                            if (getButtons(FunctionViewPosition.right).length == 1) {
                                callback.onItemChanged(groupPosition, childPosition, 0);
                            } else {

                                // Slots on the right are counted from the right edge. For example,
                                // with width 1080, x = 1000 gives 80 / 100 = 0, which is the
                                // outermost button.
                                callback.onItemChanged(groupPosition, childPosition, (getMeasuredWidth() - x) / buttonWidth);
                            }
                        }
                    }
                    //关闭当前item扩展区，恢复初始状态
                    if (callback.isItemEnabled()) {
                        scrollToPosition(FunctionViewPosition.all, 0);
                    } else {
                        setSwipeOffset(FunctionViewPosition.all, 0);
                    }
                } else {
                    //隐藏编辑区域时，刷新
                    callback.refresh();
                }
                handled = true;
                callback.setEditing(false, this);
                // Keeps the parent list from taking over the rest of this gesture, which is
                // already marked as handled.
                requestDisallowInterceptTouchEvent(true);
                return true;
            }
            handled = false;
            downX = x;
            downY = y;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(ev);
            // Claims the gesture when the superclass did not consume it, so that later MOVE and UP
            // events reach this view.
            return !result;
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!handled) {
                int vX = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // The velocity is in pixels per second. A fling counts when horizontal speed
                    // exceeds vertical speed and is above 1000. A second, looser clause accepts
                    // speeds above 500, depending on downY.
                    velocityTracker.computeCurrentVelocity(1000);
                    vX = (int) velocityTracker.getXVelocity();
                    int vY = (int) velocityTracker.getYVelocity();
                    if ((Math.abs(vX) > Math.abs(vY) && Math.abs(vX) > 1000) || Math.abs(vX) > 500 && (downY < 20 * getResources().getDisplayMetrics().density || downY > getMeasuredWidth() - 20 * getResources().getDisplayMetrics().density)) {
                        isSwiping = true;
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                if (isSwiping) {
                    // A negative vX is a leftward motion, which reveals the right panel. A
                    // rightward motion reveals the left panel. With zero velocity, or no buttons
                    // on that side, the row closes.
                    if (vX < 0 && hasButtons(FunctionViewPosition.right)) {
                        callback.setEditing(true, this);
                        setSwipeOffset(FunctionViewPosition.right, rightWidth);
                    } else if (vX > 0 && hasButtons(FunctionViewPosition.left)) {
                        callback.setEditing(true, this);
                        setSwipeOffset(FunctionViewPosition.left, leftWidth);
                    } else {

                        callback.setEditing(false, this);
                        if (callback.isItemEnabled()) {
                            scrollToPosition(FunctionViewPosition.all, 0);
                        } else {
                            setSwipeOffset(FunctionViewPosition.all, 0);
                        }
                    }
                } else {
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null && parent instanceof android.widget.ListView) {
                        if (parent instanceof android.widget.ExpandableListView) {
                            android.widget.ExpandableListView listView = (android.widget.ExpandableListView) parent;
                            if (childPosition >= 0) {
                                try {
                                    // ExpandableListView offers no getter for its child-click
                                    // listener, so the listener is read from its private field by
                                    // reflection. If that fails, the stack trace is printed and no
                                    // click is delivered.
                                    Field field = listView.getClass().getDeclaredField("mOnChildClickListener");
                                    if (field != null) {
                                        field.setAccessible(true);
                                        android.widget.ExpandableListView.OnChildClickListener childClickListener = (android.widget.ExpandableListView.OnChildClickListener) field.get(listView);
                                        if (childClickListener != null) {
                                            childClickListener.onChildClick(listView, getItemView(), groupPosition, childPosition, childPosition);
                                        }
                                    }
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // For a group row the callback must be an ExpandableChildAdapter,
                                // or this cast throws.
                                ExpandableChildAdapter expandableChildAdapter = (ExpandableChildAdapter) callback;
                                expandableChildAdapter.getChildrenCount(groupPosition);
                                expandableChildAdapter.onGroupItemClick(groupPosition, getItemView());
                            }
                        } else {
                            android.widget.ListView listView = (android.widget.ListView) parent;
                            if (listView.getOnItemClickListener() != null) {
                                // childPosition is passed both as the position and as the id.
                                listView.getOnItemClickListener().onItemClick(listView, this, childPosition, childPosition);
                                LogUtil.log(getClass(), "onItemClick");
                            }
                        }
                    }
                }
            }
            // Every UP resets the gesture flags and lets the parent intercept touches again.
            handled = false;
            isSwiping = false;
            requestDisallowInterceptTouchEvent(false);
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!handled) {
                if (childPosition >= 0 || groupPosition >= 0) {
                    // The tracker is created by a DOWN that passed the same position check.
                    velocityTracker.addMovement(ev);
                }
                int dragOffsetX = x - downX;
                int dragOffsetY = y - downY;
                // The drag must be mostly horizontal and longer than the slop. Subtracting the
                // slop makes the content start moving from 0 instead of jumping. For example, a
                // slop of 30 and a drag of 130 give 100, which is then clamped to the panel width.
                if ((Math.abs(dragOffsetX) > Math.abs(dragOffsetY)) && Math.abs(dragOffsetX) > slopDistance) {
                    requestDisallowInterceptTouchEvent(true);
                    isSwiping = true;
                    int distance = Math.abs(dragOffsetX) - slopDistance;
                    FunctionViewPosition functionViewPosition;
                    if (dragOffsetX > 0 && hasButtons(FunctionViewPosition.left)) {
                        //向右滑，显示左侧功能view
                        functionViewPosition = FunctionViewPosition.left;
                    } else if (dragOffsetX < 0 && hasButtons(FunctionViewPosition.right)) {
                        //向左滑，显示右侧功能view
                        functionViewPosition = FunctionViewPosition.right;
                    } else {
                        // There are no buttons in the drag's direction, so the content stays
                        // still, although isSwiping is already set.
                        return result;
                    }
                    setSwipeOffset(functionViewPosition, distance);
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            int dragOffsetX = x - downX;
            // On cancel, the row snaps open when the drag covered at least half of that side's
            // panel width. For example, with leftWidth 200, a drag of 100 opens the row and a drag
            // of 99 closes it.
            if (dragOffsetX > 0 && dragOffsetX >= leftWidth / 2 && hasLeft) {
                setSwipeOffset(FunctionViewPosition.left, leftWidth);
                callback.setEditing(true, this);
            } else if (dragOffsetX < 0 && Math.abs(dragOffsetX) >= rightWidth / 2 && hasRight) {
                setSwipeOffset(FunctionViewPosition.right, rightWidth);
                callback.setEditing(true, this);
            } else {
                setSwipeOffset(FunctionViewPosition.all, 0);
                callback.setEditing(false, this);
            }
            requestDisallowInterceptTouchEvent(false);
            isSwiping = false;
            handled = false;
        }
        return result;
    }

    public void setDrawColor(int drawColor) {
        // The divider paint is updated together with the stored color, and invalidate redraws the
        // divider.
        paint.setColor(drawColor);
        this.drawColor = drawColor;
        invalidate();
    }
}
