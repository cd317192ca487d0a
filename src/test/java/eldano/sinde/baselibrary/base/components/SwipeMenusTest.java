/*
 * Robolectric tests of the swipe rows, ListItemView, that BaseListAdapter and
 * ExpandableChildAdapter wrap around item views, driven by synthetic touches from WidgetsTest.
 * layout attaches a list at 320 by 400 the first time and idles the main looper so rows are
 * measured and placed. swipeLeft plays a left fling and returns the left edge of the row's content
 * view, which is the row's last child. calls records adapter and list callbacks in order, so each
 * test can check whether a row tap, a button tap or a group tap reached the adapter or the list.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ListItemView rows of BaseListAdapter and ExpandableChildAdapter: swipe open, button tap, row tap. */
@RunWith(RobolectricTestRunner.class)
public class SwipeMenusTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    private static void layout(ViewGroup list) {
        // Attaching only when there is no parent keeps later calls from giving the list a second
        // parent; every call still idles the looper.
        if (list.getParent() == null) {
            WidgetsTest.attach(list, 320, 400);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A left swipe on the row (DOWN, MOVE, UP as a fling), relayout, then the row's content left edge. */
    private static int swipeLeft(ViewGroup list, ListItemView row) {
        // DOWN at x 300, MOVE to 150 at 50 ms, UP at 100 at 100 ms: 200 px in 100 ms, moving fast
        // when released, so it counts as a fling.
        WidgetsTest.touch(row, MotionEvent.ACTION_DOWN, 300, 10, 0);
        WidgetsTest.touch(row, MotionEvent.ACTION_MOVE, 150, 12, 50);
        WidgetsTest.touch(row, MotionEvent.ACTION_UP, 100, 12, 100);
        layout(list);
        // The content's left edge is 0 when the row is closed, minus the width of the right
        // buttons when swiped left, and plus the width of the left buttons when swiped right.
        return row.getChildAt(row.getChildCount() - 1).getLeft();
    }

    @Test
    public void listRowsSwipeOpenRightButtonsAndTapsReachAdapterOrList() {
        BaseListAdapter<String> adapter = new BaseListAdapter<String>(context, Arrays.asList("a", "b")) {
            @Override
            public View createItemView(int position, View convertView, ViewGroup parent) {
                TextView text = convertView != null ? (TextView) convertView : new TextView(context);
                text.setText(getItem(position));
                text.setHeight(40);
                return text;
            }

            @Override
            public String[] getRightTexts(int groupPosition, int childPosition) {
                return new String[]{"Edit", "Delete"};
            }

            @Override
            public void onItemChanged(int groupPosition, int childPosition, int index) {
                calls.add("button " + childPosition + " " + index);
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> calls.add("item " + position));
        layout(list);
        // Child 1 is the row for item b; getItemView returns the adapter's own TextView inside the
        // wrapper.
        ListItemView row = (ListItemView) list.getChildAt(1);
        assertEquals("b", ((TextView) row.getItemView()).getText().toString());

        // A tap on the closed row reaches the list's item click, the first entry in calls.
        WidgetsTest.tap(row, 100, 10);
        // The -100 relies on Robolectric's default density, where one dp is one pixel.
        assertEquals(-100, swipeLeft(list, row));          // two 50 dp buttons shown
        assertTrue(adapter.isEditing());
        // With the row open, the buttons span x 220 to 320; x 240 falls in 220 to 270, and
        // onItemChanged gets index 1, so index 0 is the rightmost button.
        WidgetsTest.tap(row, 240, 10);                       // second button from the right edge
        // A second of clock lets the row close after the button tap before its position and
        // editing state are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(list);
        assertFalse(adapter.isEditing());
        assertEquals(0, row.getChildAt(row.getChildCount() - 1).getLeft());
        assertEquals(Arrays.asList("item 1", "button 1 1"), calls);
        // A 20 px drag held for almost a second and released without speed must spring back closed
        // rather than open.
        WidgetsTest.touch(row, MotionEvent.ACTION_DOWN, 300, 10, 2000);
        WidgetsTest.touch(row, MotionEvent.ACTION_MOVE, 280, 10, 2050);   // just past the slop
        WidgetsTest.touch(row, MotionEvent.ACTION_MOVE, 280, 10, 2950);
        WidgetsTest.touch(row, MotionEvent.ACTION_UP, 280, 10, 3000);     // released without a fling
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(list);
        assertEquals(0, row.getChildAt(row.getChildCount() - 1).getLeft());
    }

    @Test
    public void reboundRowsTakeTheNewItemsButtonsAndPosition() {
        // Button texts per position for the left and right sides; null means that side has no
        // buttons, so rebinding checks both adding and removing.
        String[][] left = {{"a"}, {"b", "c"}, {"d"}, {"e"}}, right = {null, {"x"}, {"x", "y"}, null};
        BaseListAdapter<String> adapter = new BaseListAdapter<String>(context, Arrays.asList("0", "1", "2", "3")) {
            @Override
            public View createItemView(int position, View convertView, ViewGroup parent) {
                return convertView != null ? convertView : new TextView(context);
            }

            @Override public String[] getLeftTexts(int g, int c) { return left[c]; }
            @Override public String[] getRightTexts(int g, int c) { return right[c]; }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        layout(list);
        ListItemView row = (ListItemView) list.getChildAt(0);
        // A right fling on row 0 from x 20 to 220 opens its single left button.
        WidgetsTest.touch(row, MotionEvent.ACTION_DOWN, 20, 10, 0);
        WidgetsTest.touch(row, MotionEvent.ACTION_MOVE, 170, 12, 50);
        WidgetsTest.touch(row, MotionEvent.ACTION_UP, 220, 12, 100);
        layout(list);
        View content = row.getChildAt(row.getChildCount() - 1);
        // The content moves right by one 50 px button and keeps its 320 px width: 50 to 370.
        assertEquals(Arrays.asList(50, 370), Arrays.asList(content.getLeft(), content.getRight()));

        ListItemView.FunctionViewPosition l = ListItemView.FunctionViewPosition.left, r = ListItemView.FunctionViewPosition.right;
        // One row view is rebound to each position in turn, as a list reuses convertView, and its
        // buttons must follow each item: two on the left for position 1, two on the right for
        // position 2.
        row = (ListItemView) adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        assertEquals(2, row.getButtons(l).length);
        adapter.getView(2, row, list);
        assertEquals(2, row.getButtons(r).length);
        adapter.getView(3, row, list);
        // Rebinding through position 3, which has no right buttons, and back to 0 checks that
        // childPosition tracks the last bind.
        adapter.getView(0, row, list);
        assertEquals(0, row.childPosition);
        adapter.getView(2, row, list);
        // Removing all clears both sides, after which getButtons returns null rather than an empty
        // array.
        row.removeButtons(ListItemView.FunctionViewPosition.all);
        assertEquals(Arrays.asList(null, null), Arrays.asList(row.getButtons(l), row.getButtons(r)));
    }

    @Test
    public void expandableGroupRowsSwipeToMenuAndTapToGroupClick() {
        // Two groups with no children, so every row in the list is a group row with one Delete
        // menu item.
        ExpandableChildAdapter adapter = new ExpandableChildAdapter(context) {
            @Override
            public View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                TextView text = convertView != null ? (TextView) convertView : new TextView(context);
                text.setText("room " + groupPosition);
                text.setHeight(40);
                return text;
            }

            @Override
            public String[] getMenuItems(int groupPosition, int childPosition) {
                return new String[]{"Delete"};
            }

            @Override
            public void onGroupClick(int groupPosition, View view) {
                calls.add("group " + groupPosition);
            }

            @Override
            public void onGroupAction(int groupPosition, int childPosition, int index) {
                calls.add("action " + groupPosition + " " + childPosition + " " + index);
            }

            @Override public int getGroupCount() { return 2; }
            @Override public int getChildrenCount(int groupPosition) { return 0; }
            @Override public Object getGroup(int groupPosition) { return groupPosition; }
            @Override public Object getChild(int groupPosition, int childPosition) { return null; }
            @Override public long getGroupId(int groupPosition) { return groupPosition; }
            @Override public long getChildId(int groupPosition, int childPosition) { return 0; }
            @Override public View getChildView(int g, int c, boolean last, View convertView, ViewGroup parent) { return null; }
        };
        ExpandableListView list = new ExpandableListView(context);
        list.setAdapter(adapter);
        layout(list);
        ListItemView row = (ListItemView) list.getChildAt(1);

        // A tap on the closed group row reaches the adapter's onGroupClick for group 1.
        WidgetsTest.tap(row, 100, 10);
        assertEquals(-60, swipeLeft(list, row));
        // x 300 falls on the single menu button; a group row reports childPosition -1 with index
        // 0.
        WidgetsTest.tap(row, 300, 10);
        assertEquals(Arrays.asList("group 1", "action 1 -1 0"), calls);
    }
}
