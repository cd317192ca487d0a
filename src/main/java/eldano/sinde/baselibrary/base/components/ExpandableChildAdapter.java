package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * An expandable list adapter whose group rows are ListItemViews: the subclass builds the row's
 * content in getGroupItemView, a swipe to the left shows the getMenuItems buttons (a tap on one
 * calls onGroupAction with its index), and a tap on the row calls onGroupClick. Child rows are the
 * subclass's getChildView as they are.
 */
public abstract class ExpandableChildAdapter extends BaseExpandableListAdapter implements ListItemListener {
    protected Context context;
    private boolean isEditing = false;

    public ExpandableChildAdapter(Context context) {
        this.context = context;
    }

    /**
     * The content of a group row; convertView is the content of a recycled row or null.
     */
    public abstract View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    /**
     * The texts of the swipe buttons of a row (childPosition -1 for a group row), or null for none.
     */
    public String[] getMenuItems(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * The background colours of the swipe buttons, one per button in order.
     */
    public int[] getGradientColors(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * The colour of the line drawn under each group row.
     */
    public int getDividerColor() {
        return 0xFFDDDDDD;
    }

    public void onGroupClick(int groupPosition, View view) {
    }

    public void onGroupAction(int groupPosition, int childPosition, int index) {
    }

    /**
     * Called by a group row's ListItemView when it is tapped.
     */
    public void onGroupItemClick(int groupPosition, View view) {
        onGroupClick(groupPosition, view);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ListItemView row = convertView instanceof ListItemView ? (ListItemView) convertView : null;
        View content = getGroupItemView(groupPosition, isExpanded, row == null ? null : row.getItemView(), parent);
        if (row == null) {
            row = new ListItemView(context);
            row.addItemView(content);
            row.callback = this;
        } else {
            row.removeButtons(ListItemView.FunctionViewPosition.all);
            row.setClosed(false);
        }
        row.groupPosition = groupPosition;
        row.childPosition = -1;
        row.showDivider = true;
        row.setDrawColor(getDividerColor());

        String[] items = getMenuItems(groupPosition, -1);
        if (items != null && items.length > 0) {
            int[] colors = getGradientColors(groupPosition, -1);
            View[] buttons = new View[items.length];
            for (int i = 0; i < items.length; i++) {
                TextView button = new TextView(context);
                button.setText(items[i]);
                button.setTextColor(Color.WHITE);
                button.setTextSize(13);
                button.setGravity(Gravity.CENTER);
                button.setBackgroundColor(colors != null && colors.length > i ? colors[i] : Color.RED);
                buttons[i] = button;
            }
            row.addButtons(buttons, ListItemView.FunctionViewPosition.right);
        }
        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void setEditing(boolean isEditing, ListItemView requestItem) {
        this.isEditing = isEditing;
    }

    @Override
    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Button width in dp.
     */
    @Override
    public int getLeftHeight(int groupPosition, int childPosition) {
        return 60;
    }

    @Override
    public int getRightHeight(int groupPosition, int childPosition) {
        return 60;
    }

    @Override
    public boolean isItemEnabled() {
        return true;
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * A tap on a right-hand button: ListItemView passes the group, the child (-1 for a group row)
     * and the button's index.
     */
    @Override
    public void onItemChanged(int groupPosition, int childPosition, int index) {
        onGroupAction(groupPosition, childPosition, index);
    }

    @Override
    public void onItemRemoved(int groupPosition, int childPosition, int index) {
    }
}
