/*
 * Draws the server widget and wires its button. Each update reads the running state from the
 * service held by MainApplication, shows the port or a stopped notice, and points the button at a
 * broadcast to CustomBroadcastReceiver. Subclasses override only getLayout, so every size and
 * theme shares this logic and needs the same view ids.
 */
package net.garnovan.android.sshserver.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

/**
 * Home-screen widget that shows whether the server runs and starts or stops it on a tap.
 * SshService asks every placed widget to update when the server starts or stops.
 */
public class ControllerWidget extends AppWidgetProvider {

    protected int getLayout() {
        return R.layout.widget_controller;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SshService service = ((MainApplication) context.getApplicationContext()).getSshService();
        // When no service is bound, the server counts as stopped and the widget shows the stopped
        // state.
        boolean running = service != null && service.isServerRunning();

        Intent toggle = new Intent(context, CustomBroadcastReceiver.class);
        toggle.setAction("net.garnovan.android.sshserver.TOGGLE_SERVER");
        toggle.putExtra("Extra.UserAction", "");
        // The same request code and intent give one PendingIntent that all widgets share.
        // FLAG_IMMUTABLE meets the mutability rule of newer Android, and nothing in the intent is
        // filled in later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        views.setTextViewText(R.id.widget_status, running
                ? context.getString(R.string.service_running_on_port, service.getPort())
                : context.getString(R.string.service_not_running));
        // The button label follows the state, but the tap always sends the same toggle broadcast.
        views.setTextViewText(R.id.widget_button, context.getString(running ? R.string.stop_server : R.string.start_server));
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        // One RemoteViews is applied to every id passed in, so all placed widgets of this class
        // show the same state.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
