package ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the app's alert dialogs.
 */
public class DialogBuilder extends AlertDialog.Builder {

    /**
     * The one-argument constructor uses the default alert dialog theme of the context.
     */
    public DialogBuilder(Context context) {
        super(context);
    }
}
