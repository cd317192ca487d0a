package eldano.sinde.baselibrary.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * An item-click listener whose subclasses handle the click in onListItemClick.
 */
public abstract class ItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick(parent, view, position, id);
    }

    public abstract void onListItemClick(AdapterView<?> parent, View view, int position, long id);
}
