package net.garnovan.android.sshserver.widgets;

import net.garnovan.android.sshserver.tv.R;

/**
 * The controller widget three cells wide, on a dark background.
 */
public class ControllerWidget3x1Dark extends ControllerWidget {
    @Override
    protected int getLayout() {
        // Only the layout differs; state and toggle come from ControllerWidget.
        return R.layout.widget_controller_3x1_dark;
    }
}
