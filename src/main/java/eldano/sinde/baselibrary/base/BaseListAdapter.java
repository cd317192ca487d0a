package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

import java.util.List;

/**
 * An adapter over a list of items whose rows come from getItemView. By default a row is the
 * base_list_item layout (title tv1, value tv2, arrow iv1); mPHolder then holds the views of the row
 * being bound, for the subclass to fill.
 */
public abstract class BaseListAdapter<T, H> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> items;
    /**
     * The holder of the row getItemView is binding.
     */
    protected BaseViewHolder mPHolder;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The views of a row found by id; an id the layout lacks leaves its field null. clickView is
     * the row itself. Stores itself as the row's tag.
     */
    public static class BaseViewHolder {
        public TextView tv1;
        public TextView tv2;
        public ImageView iv1;
        public View clickView;

        public BaseViewHolder(View view) {
            tv1 = view.findViewById(R.id.tv1);
            tv2 = view.findViewById(R.id.tv2);
            iv1 = view.findViewById(R.id.iv1);
            clickView = view;
            view.setTag(this);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }

    /**
     * Builds or rebinds the row at position; the default inflates base_list_item (or takes the
     * recycled row) and points mPHolder at its views.
     */
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.base_list_item, parent, false);
            new BaseViewHolder(convertView);
        }
        mPHolder = (BaseViewHolder) convertView.getTag();
        return convertView;
    }
}
