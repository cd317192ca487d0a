/*
 * Declares the callbacks a ListItemView uses to ask its adapter about editing state, button
 * heights and whether swiping is enabled, and to request a refresh or report changed and removed
 * items.
 */
package eldano.sinde.baselibrary.base.components;

interface ListItemListener {
    public void setEditing(boolean isEditing, ListItemView requestItem);

    public boolean isEditing();

    public int getLeftHeight(int groupPosition, int childPosition);

    public int getRightHeight(int groupPosition, int childPosition);

    public boolean isItemEnabled();

    public void refresh();

    public void onItemChanged(int groupPosition, int childPosition, int index);

    public void onItemRemoved(int groupPosition, int childPosition, int index);
}
