/*
 * Adapts a list of items into rows for a list view, wrapping each row a subclass builds in
 * createItemView inside a ListItemView that can carry function buttons on its left and right.
 * getView builds or rebinds the row first, then the left buttons, then the right ones, each from
 * overridable hooks: a custom view, else an array of texts, else a single text. The adapter
 * registers itself as each row's callback, so the ListItemListener methods here answer the row
 * about editing state, button heights and redraws. The adapter is flat, so every hook receives 0
 * as groupPosition and the row position as childPosition.
 */
package eldano.sinde.baselibrary.base.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

import java.util.List;

/**
 * Subclasses must supply createItemView and may override the button hooks; with the defaults no
 * row gets buttons on either side, since every view and text hook returns null.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements ListItemListener {
    private Context context;
    protected LayoutInflater inflater;
    protected List<T> items;
    /**
     * editingItem is set only when editing is turned on and is cleared whenever editing is turned
     * off.
     */
    private boolean isEditing = false;
    private int count = 0;
    private ListItemView editingItem = null;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount, this needs items to be non-null and position to be in range; List.get
        // throws otherwise.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    /**
     * Caches the views of a row layout by fixed ids, so subclasses look them up once per row and
     * get them back later from the row's tag.
     */
    public static class ViewHolder {

        public TextView text1, text2, text3, text4, text5;
        public TextView text6, text7, text8, text9, text10;
        public ImageView image1, image2, image3;
        public EditText input1;
        public CheckBox checkBox1;

        public LinearLayout container1;
        public LinearLayout container2;

        /**
         * Any id the layout lacks leaves its field null, so subclasses may use only the fields
         * their own layout defines.
         */
        public ViewHolder(View view) {
            text1 = view.findViewById(R.id.tv1);
            text2 = view.findViewById(R.id.tv2);
            text3 = view.findViewById(R.id.tv3);
            text4 = view.findViewById(R.id.tv4);
            text5 = view.findViewById(R.id.tv5);
            text6 = view.findViewById(R.id.tv6);
            text7 = view.findViewById(R.id.tv7);
            text8 = view.findViewById(R.id.tv8);
            text9 = view.findViewById(R.id.tv9);
            text10 = view.findViewById(R.id.tv10);

            image1 = view.findViewById(R.id.iv1);
            image2 = view.findViewById(R.id.iv2);
            image3 = view.findViewById(R.id.iv3);

            input1 = view.findViewById(R.id.et1);

            checkBox1 = view.findViewById(R.id.cb1);

            container1 = view.findViewById(R.id.ll1);
            container2 = view.findViewById(R.id.ll2);
            // With the holder stored as the tag, a subclass can fetch it from a recycled view with
            // getTag instead of searching again.
            view.setTag(this);
        }

    }

    /**
     * 重写此方法生成或初始化convertView
     */
    public abstract View createItemView(int position, View convertView, ViewGroup parent);

    public List<T> getItems() {
        return items;
    }

    /**
     * Only replaces the reference; rows are not redrawn until the caller calls
     * notifyDataSetChanged or refresh.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public void setEditing(boolean isEditing, ListItemView requestItem) {
        // A row calls this when it starts or ends editing; the row passed in is remembered so
        // refresh can rebind just that row.
        this.isEditing = isEditing;
        if (this.isEditing) {
            this.editingItem = requestItem;
        } else {
            this.editingItem = null;
        }
    }

    /**
     * 重写此方法，使Item可以滑动进行编辑
     */
    @Override
    public boolean isItemEnabled() {
        // The result is passed to setClosed on the row each time getView rebinds it.
        return true;
    }

    /**
     * 重写此方法生成或初始化convertView
     */
    public View createLeftView(View convertView, int groupPosition, int childPosition) {
        return null;
    }

    /**
     * 重写此方法生成或初始化convertView
     */
    public View createRightView(View convertView, int groupPosition, int childPosition) {
        return null;
    }

    public int getLeftBackgroundColor(int groupPosition, int childPosition) {
        return Color.RED;
    }

    /**
     * A colors array is used only when it has at least as many entries as there are texts;
     * otherwise every button gets the single color from getLeftBackgroundColor.
     */
    public int[] getLeftBackgroundColors(int groupPosition, int childPosition) {
        return null;
    }

    public int getRightBackgroundColor(int groupPosition, int childPosition) {
        return Color.RED;
    }

    public int[] getRightBackgroundColors(int groupPosition, int childPosition) {
        // Example: with one right text the button is red; with two texts the buttons are red and
        // gray; with three texts the array is too short, so all three fall back to
        // getRightBackgroundColor, red.
        return new int[] {Color.RED, Color.GRAY};
    }

    /**
     * Passed to TextView.setTextSize, which reads the value in scaled pixels.
     */
    public float getLeftTextSize(int groupPosition, int childPosition) {
        return 13;
    }

    public float getRightTextSize(int groupPosition, int childPosition) {
        return 13;
    }

    public String getLeftText(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * A non-empty array takes precedence over getLeftText, which is consulted only when this
     * returns nothing usable.
     */
    public String[] getLeftTexts(int groupPosition, int childPosition) {
        return null;
    }

    public String getRightText(int groupPosition, int childPosition) {
        return null;
    }

    public String[] getRightTexts(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public boolean isEditing() {
        return this.isEditing;
    }

    @Override
    public int getLeftHeight(int groupPosition, int childPosition) {
        return 50;
    }

    @Override
    public int getRightHeight(int groupPosition, int childPosition) {
        return 50;
    }

    @Override
    public void refresh() {
        // While a row is being edited only that row is rebound in place, through getView with the
        // row itself as convertView and a null parent, so createItemView must cope with a null
        // parent; otherwise the whole list is redrawn.
        if (editingItem != null) {
            getView(editingItem.childPosition, editingItem, null);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemChanged(int groupPosition, int childPosition, int index) {

    }

    @Override
    public void onItemRemoved(int groupPosition, int childPosition, int index) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view that is not a ListItemView is discarded, so only wrappers made here are
        // reused.
        if (convertView instanceof ListItemView == false) {
            convertView = null;
        }

        if (convertView == null) {
            // New row: createItemView gets a null convertView and the view it returns is wrapped.
            View itemView = createItemView(position, convertView, parent);
            ListItemView view = new ListItemView(context);
            view.addItemView(itemView);
            view.callback = this;

            convertView = view;
        } else {
            ListItemView listItemView = (ListItemView) convertView;
            View itemView = listItemView.getItemView();
            // Recycled row: the item view already inside the wrapper is passed to createItemView
            // and the return value is ignored, so subclasses must rebind that view in place rather
            // than return a new one.
            listItemView.setClosed(isItemEnabled());
            createItemView(position, itemView, parent);
        }

        // function buttons on both sides of the item
        ListItemView listItemView = (ListItemView) convertView;

        // A recycled row that already has as many left buttons as texts keeps them. A non-null
        // createLeftView counts as having rebound the first button; otherwise the texts are
        // written into the existing buttons.
        View[] contextViews = listItemView.getButtons(ListItemView.FunctionViewPosition.left);
        if (contextViews != null && contextViews.length > 0) {
            if (createLeftView(contextViews[0], 0, position) == null) {
                String[] texts = getLeftTexts(0, position);
                if (texts == null) {
                    String text = getLeftText(0, position);
                    if (!TextUtils.isEmpty(text)) {
                        texts = new String[]{text};
                    }
                }
                if (texts != null && texts.length == contextViews.length) {
                    for (int i = 0; i < texts.length; i++) {
                        // Assumes the existing buttons are TextViews.
                        TextView tv = (TextView) contextViews[i];
                        tv.setText(texts[i]);
                    }
                } else {
                    // With no texts left, or a different number of them, the old buttons are
                    // dropped and built again below.
                    listItemView.removeButtons(ListItemView.FunctionViewPosition.left);
                }
            }
            // The position is written on every rebind so the row's callbacks refer to the item now
            // shown.
            listItemView.childPosition = position;
            listItemView.setClosed(isItemEnabled());
        }
        if (listItemView.getButtons(ListItemView.FunctionViewPosition.left) == null) {
            // Build order for a row with no left buttons: a custom view, else a non-empty texts
            // array, else a single non-empty text, else none.
            View contextMenu = createLeftView(null,0, position);
            if (contextMenu != null) {
                listItemView.addButtons(new View[] {contextMenu}, ListItemView.FunctionViewPosition.left);
                listItemView.childPosition = position;
            } else {
                String[] texts = getLeftTexts(0, position);
                if (texts != null && texts.length > 0) {
                    contextViews = new View[texts.length];
                    for (int i = 0; i < texts.length; i++) {
                        // getLeftBackgroundColors is called up to three times per button, so it
                        // should return the same array each time; e.g. two texts with colors
                        // {BLUE, GREEN} give a blue and a green button.
                        int color = (getLeftBackgroundColors(0, position) != null && getLeftBackgroundColors(0, position).length >= texts.length)
                                   ? getLeftBackgroundColors(0, position)[i]
                                   : getLeftBackgroundColor(0, position);

                        contextViews[i] = createTextView(color, texts[i], getLeftTextSize(0, position));
                    }
                    listItemView.addButtons(contextViews, ListItemView.FunctionViewPosition.left);
                    listItemView.childPosition = position;
                } else {
                    String text = getLeftText(0, position);
                    if (TextUtils.isEmpty(text)) {
                        // With no left buttons both positions are set to -1; the right-side code
                        // below sets childPosition again if it adds right buttons.
                        listItemView.groupPosition = -1;
                        listItemView.childPosition = -1;
                    } else {

                        TextView leftTextView = createTextView(getLeftBackgroundColor(0, position), text, getLeftTextSize(0, position));
                        contextViews = new View[] {leftTextView};
                        listItemView.addButtons(contextViews, ListItemView.FunctionViewPosition.left);
                        listItemView.childPosition = position;
                    }
                }
            }
        }
        contextViews = listItemView.getButtons(ListItemView.FunctionViewPosition.right);
        if (contextViews != null && contextViews.length > 0) {
            // Same rebind rules as the left side: existing buttons are kept only when the number
            // of texts matches them.
            if (createRightView(contextViews[0], 0, position) == null) {
                String[] texts = getRightTexts(0, position);
                if (texts == null) {
                    String text = getRightText(0, position);
                    if (!TextUtils.isEmpty(text)) {
                        texts = new String[]{text};
                    }
                }
                if (texts != null && texts.length == contextViews.length) {
                    for (int i = 0; i < texts.length; i++) {
                        TextView tv = (TextView) contextViews[i];
                        tv.setText(texts[i]);
                    }
                } else {
                    listItemView.removeButtons(ListItemView.FunctionViewPosition.right);
                }
            }
            listItemView.childPosition = position;
            listItemView.setClosed(isItemEnabled());
        }
        if (listItemView.getButtons(ListItemView.FunctionViewPosition.right) == null) {
            // Unlike the left side, the right side collects its views first and adds them in one
            // call after the branches.
            View contextMenu = createRightView(null,0, position);
            if (contextMenu != null) {
                contextViews = new View[] {contextMenu};
            } else {
                String[] texts = getRightTexts(0, position);
                if (texts != null && texts.length > 0) {
                    contextViews = new View[texts.length];
                    for (int i = 0; i < contextViews.length; i++) {
                        int color = (getRightBackgroundColors(0, position) != null && getRightBackgroundColors(0, position).length >= texts.length)
                                ? getRightBackgroundColors(0, position)[i]
                                : getRightBackgroundColor(0, position);

                        contextViews[i] = createTextView(color, texts[i], getRightTextSize(0, position));
                    }

                } else {
                    String text = getRightText(0, position);
                    if (TextUtils.isEmpty(text)) {
                        // With no buttons on either side, the positions are set to -1. The row is
                        // returned without adding any right buttons.
                        if (listItemView.getButtons(ListItemView.FunctionViewPosition.left) == null) {
                            listItemView.groupPosition = -1;
                            listItemView.childPosition = -1;
                        }
                        return convertView;
                    }
                    TextView textView = createTextView(getRightBackgroundColor(0, position), text, getRightTextSize(0, position));
                    contextViews = new View[] {textView};
                }
            }
            listItemView.addButtons(contextViews, ListItemView.FunctionViewPosition.right);
            listItemView.childPosition = position;

        }
        return convertView;
    }

    private TextView createTextView(int bkColor, String text, float textSize) {
        // Builds one text button: white, centered text on the given background color.
        TextView textView = new TextView(this.context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(textSize);
        textView.setBackgroundColor(bkColor);
        return textView;
    }

}
