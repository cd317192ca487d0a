package eldano.sinde.baselibrary.base;

import android.content.Context;

/**
 * Asks to confirm an action: a message with a negative and a positive button.
 */
public class ConfirmDialog extends MessageDialog2 {
    public ConfirmDialog(Context context) {
        super(context);
    }
}
