package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar: back button on the left, title in the middle, a right button with text or an image.
 * It reaches under the status bar, so its buttons start the status bar's height below its top.
 */
public class NavigationView extends RelativeLayout {
    final TextView backButton;
    final TextView titleView;
    final TextView rightButton;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF1E88E5);
        backButton = addBarView(context, ALIGN_PARENT_LEFT);
        backButton.setText("\u2039");
        backButton.setTextSize(30);
        titleView = addBarView(context, CENTER_HORIZONTAL);
        titleView.setTextSize(18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        ((LayoutParams) titleView.getLayoutParams()).leftMargin = dp(56);
        ((LayoutParams) titleView.getLayoutParams()).rightMargin = dp(56);
        rightButton = addBarView(context, ALIGN_PARENT_RIGHT);
        rightButton.setTextSize(15);
        rightButton.setVisibility(GONE);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private TextView addBarView(Context context, int rule) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), 0, dp(14), 0);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        params.topMargin = NavigationActivity.getStatusBarHeight(context);
        params.addRule(rule);
        addView(view, params);
        return view;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setBackVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    /**
     * Shows the right button with the text, the image, or both; with neither it is hidden.
     */
    public void setRightButton(String text, Bitmap image) {
        rightButton.setText(text);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(image == null ? null : new BitmapDrawable(getResources(), image), null, null, null);
        rightButton.setVisibility(text == null && image == null ? View.GONE : View.VISIBLE);
    }
}
