/*
 * Counts only RadioButton children when it turns an index into a child id and back, so other
 * children, such as dividers, do not shift the indices. The selecting flag is set only around
 * check in setSelectIndex, which lets the group's own listener tell checks made in code from the
 * user's taps.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup of RadioButtons addressed by index (the n-th RadioButton child). The listener hears
 * the user's picks, not setSelectIndex.
 */
public class STSegmentedControl extends RadioGroup {

    public interface OnCheckedListener {
        void onChecked(RadioGroup group, int index);
    }

    private OnCheckedListener listener;
    private boolean selecting = false;

    public STSegmentedControl(Context context) {
        this(context, null);
    }

    public STSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The group's own change listener turns the checked id into an index. When the check is
        // cleared, the id arrives as NO_ID and is skipped.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!selecting && listener != null && checkedId != View.NO_ID) {
                    listener.onChecked(group, indexOf(findViewById(checkedId)));
                }
            }
        });
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    public void setSelectIndex(int index) {
        // A negative index, or one past the last RadioButton, leaves the selection as it is.
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                if (n == index) {
                    selecting = true;
                    check(child.getId());
                    selecting = false;
                    return;
                }
                n++;
            }
        }
    }

    private int indexOf(View button) {
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children before the match that are not RadioButtons are not counted, and a view that
            // is not in the group gives -1.
            if (child == button) {
                return n;
            }
            if (child instanceof RadioButton) {
                n++;
            }
        }
        return -1;
    }
}
