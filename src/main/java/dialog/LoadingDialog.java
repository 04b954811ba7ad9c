package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while the activity waits.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
    }
}
