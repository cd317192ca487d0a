/*
 * The view is built in code: a white row holding a progress spinner and a text view, with padding
 * given in dp and turned into pixels by the screen density. The text view hides itself whenever
 * the message is null.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with an optional text.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Pixels per dp, so at density 2.0 a 20dp padding becomes 40 pixels; the int cast
        // truncates, so at density 1.5 a 16dp padding gives 24.
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding((int) (20 * dp), (int) (16 * dp), (int) (20 * dp), (int) (16 * dp));
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(15);
        messageView.setPadding((int) (16 * dp), 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        // GONE rather than INVISIBLE, so a null message leaves no empty gap beside the spinner.
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
