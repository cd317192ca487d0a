/*
 * The view is built in code: a white column with the message on top and, below it, a row of three
 * text buttons in the order negative, action, positive. All three buttons start hidden. Each
 * setter sets the text, shows the button and replaces its click handler, so calling the same
 * setter again changes only that button. Subclasses such as MessageDialog fill in buttons in their
 * constructors.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a message and up to three buttons: negative, action and positive. A button without
 * a listener dismisses the dialog; a button with one only calls it.
 */
public class MessageDialog2 extends Dialog {
    private final TextView messageView;
    private final TextView negativeButton;
    private final TextView actionButton;
    private final TextView positiveButton;

    public MessageDialog2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Pixels per dp, so at density 3.0 a 20dp padding is 60 pixels; the int cast drops any
        // fraction.
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding((int) (20 * dp), (int) (20 * dp), (int) (20 * dp), (int) (8 * dp));
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(16);
        layout.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        // END puts the buttons on the right in left-to-right layouts and on the left in
        // right-to-left ones.
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, (int) (16 * dp), 0, 0);
        // Creation order is display order, so the positive button is always the last one shown.
        negativeButton = addButton(buttons, dp);
        actionButton = addButton(buttons, dp);
        positiveButton = addButton(buttons, dp);
        layout.addView(buttons);
        setContentView(layout);
    }

    private TextView addButton(LinearLayout parent, float dp) {
        TextView button = new TextView(getContext());
        button.setTextColor(0xFF1E88E5);
        button.setTextSize(15);
        button.setPadding((int) (12 * dp), (int) (10 * dp), (int) (12 * dp), (int) (10 * dp));
        // The button stays hidden until setButton shows it, so an unused button takes no space.
        button.setVisibility(View.GONE);
        parent.addView(button);
        return button;
    }

    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A caller that passes a listener has to call dismiss itself if the dialog should
                // close.
                if (listener == null) dismiss();
                else listener.onClick(v);
            }
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
    }

    public void setActionButton(String text, View.OnClickListener listener) {
        setButton(actionButton, text, listener);
    }
}
