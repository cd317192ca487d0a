package eldano.sinde.baselibrary.base;

import android.content.Context;

/**
 * A message with one OK button that closes the dialog.
 */
public class MessageDialog extends MessageDialog2 {
    public MessageDialog(Context context) {
        super(context);
        setPositiveButton(context.getString(android.R.string.ok), null);
    }
}
