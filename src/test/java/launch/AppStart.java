/*
 * Drives the whole app inside one Robolectric test. start() goes through boot, user setup and
 * server start using the same command strings a person can type later, then polls a command file
 * until a deadline. run() splits a command, finds its target in the topmost window through top(),
 * views(), nth(), text() and id(), and acts on it. Each step ends with SystemServices.deliver(),
 * which runs due main-thread work and hands pending service starts to SshService. Without that
 * call, a click that starts the service would never reach it.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.SystemServices;
import net.garnovan.android.sshserver.service.QuickTileService;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;
import net.garnovan.android.sshserver.widgets.ControllerWidget;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1Dark;
import storage.StorageItem;

/**
 * The start command (see README): boots the app, makes one user usable through the user screens,
 * starts the server from Home, saves a screenshot and keeps the app running so that real clients
 * can connect. Meanwhile it acts as the user and the device on the commands appended to
 * target/start.in, one per line (the README lists them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private MainApplication app;
    private MainActivity activity;
    private SystemServices system;
    /**
     * Created on the first "tile" command and reused, so later clicks go to the same service
     * instance.
     */
    private QuickTileService tile;
    /**
     * Widget ids by class name, created on the first "widget" command so each widget is placed
     * only once.
     */
    private Map<String, Integer> widgets;

    @Test
    public void start() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The path is made absolute so that SystemServices does not put a relative path under
        // Robolectric's temporary folder; without the property it defaults to
        // target/device-storage.
        system = new SystemServices(app,
                new File(System.getProperty("start.storage", "target/device-storage")).getAbsolutePath());
        // the file picker lists folders in an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start and resume; the following deliver()
        // runs what that posted before Home is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.deliver();
        View home = activity.findViewById(R.id.home_layout);
        say("MainApplication and MainActivity started; Home shows: \""
                + ((TextView) home.findViewById(R.id.tv_service_status)).getText() + "\", port "
                + ((TextView) home.findViewById(R.id.edt_port)).getText() + ", idle timeout "
                + ((TextView) home.findViewById(R.id.edt_idle_timeout)).getText() + " s");

        // the user screens: the built-in user "ssh" (no password), or START_USER=name:password as a new user
        String[] user = System.getProperty("start.user", "").split(":", 2);
        activity.navigateTo(R.id.action_user_management);
        system.deliver();
        // The split limit of 2 keeps colons in the password, so "bob:a:b" gives user "bob" with
        // password "a:b". An empty property or one without a colon gives one element and takes the
        // built-in branch.
        if (user.length == 2) {
            run("click usrmgr_fab_add");
            // The new user's name serves as both full name and username.
            run("type edit_text_user_editing_full_name " + user[0]);
            run("type edit_text_user_editing_username " + user[0]);
            run("type edit_text_user_editing_password " + user[1]);
        } else {
            user = new String[]{"ssh"};
            run("click button_user_management_edit");
        }
        run("click image_button_add_access_path_app_dir");
        if (user.length == 1) {
            // the built-in user's new access paths start read-only
            run("click item_access_path_writable");
        }
        run("menu action_done");
        // The switch toggles, so it is clicked only when the saved user is still inactive;
        // clicking an active user would turn it off.
        if (!UserDatabase.getInstance().findUser(user[0]).isActive()) {
            run("click switch_user_manager");
        }
        StringBuilder paths = new StringBuilder();
        for (StorageItem root : UserDatabase.getInstance().findUser(user[0]).getRoots()) {
            paths.append(" /").append(root.getVolume()).append(" = ").append(root.getPath())
                    .append(root.isWritable() ? " (writable)" : " (read-only)");
        }
        say("User \"" + user[0] + "\" made active through the user screens"
                + (user.length == 2 ? "" : " (it has no password: press Enter at the prompt)") + ", access paths:" + paths);
        // Leaves the user screens so that the Home views held in home are the ones shown when the
        // power button is clicked.
        run("back");

        // Clicked directly on the saved Home view rather than through run(). deliver() then passes
        // the start intent to SshService before its state is read.
        home.findViewById(R.id.btn_service_power).performClick();
        system.deliver();
        SshService service = app.getSshService();
        say("Start pressed on Home: server " + (service.isServerRunning() ? "running on port " + service.getPort() : "not running"));
        run("show");
        run("shot target/screenshot.png");

        // Run time in seconds from the start.seconds property; 600 unless set.
        long seconds = Long.getLong("start.seconds", 600);
        File in = new File("target/start.in").getAbsoluteFile();
        // Creates the file or empties it, so commands left from an earlier run are not replayed;
        // read starts at 0 to match.
        new FileOutputStream(in).close();
        say("Connect for the next " + seconds + " s, e.g.: sftp -P " + service.getPort() + " " + user[0]
                + "@localhost; commands for the app go to " + in);
        long end = System.currentTimeMillis() + seconds * 1000;
        long read = 0;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // the device's clock moves on by the real time that has passed, so delayed posts run
            long now = System.currentTimeMillis();
            // Advances the main looper's clock by the real time elapsed since the last pass, so a
            // post delayed by 5 s runs about 5 s of wall time later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            system.deliver();
            // The file is reopened on each pass and read from the offset reached last time, so
            // each appended line runs once and lines added later are seen.
            try (RandomAccessFile commands = new RandomAccessFile(in, "r")) {
                commands.seek(read);
                String line;
                while ((line = commands.readLine()) != null) {
                    // RandomAccessFile.readLine maps each byte to one char; turning them back into
                    // the same bytes and decoding as UTF-8 keeps names with non-ASCII characters
                    // intact.
                    run(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
                read = commands.getFilePointer();
            }
            Thread.sleep(50);
        }
        // Stops the server the way the activity does; deliver() lets the stop take effect before
        // the state is reported.
        activity.stopServer();
        system.deliver();
        say("Server " + (service.isServerRunning() ? "still running" : "stopped"));
    }

    /** Acts on one command as a user or the device would, in the window on top. */
    private void run(String line) {
        say("> " + line);
        // Only the first space separates the verb, so "type edit_text_user_editing_password a b"
        // keeps "edit_text_user_editing_password a b" as the argument.
        String[] word = line.trim().split(" ", 2);
        String arg = word.length > 1 ? word[1] : "";
        // The top window is taken once, before the command acts, so a dialog that the command
        // opens is only seen by the next command.
        View top = top();
        try {
            switch (word[0]) {
                case "tap": // the view that shows the text, or its nearest clickable parent
                    View shown = nth(top, arg, view -> view instanceof TextView && text(arg).contentEquals(((TextView) view).getText()));
                    // Climbs from the matched text to the first clickable ancestor; if none is
                    // clickable, the loop stops at the window's root view, whose parent is not a
                    // View, and clicks that.
                    while (!shown.isClickable() && shown.getParent() instanceof View) {
                        shown = (View) shown.getParent();
                    }
                    shown.performClick();
                    break;
                case "click":
                    // text(arg) strips a trailing " #n", so "click item_access_path_writable #2"
                    // clicks the second shown view with that id.
                    nth(top, arg, view -> view.getId() == id(text(arg))).performClick();
                    break;
                case "type":
                    String[] idText = arg.split(" ", 2);
                    ((TextView) nth(top, idText[0], view -> view.getId() == id(idText[0]))).setText(idText.length > 1 ? idText[1] : "");
                    break;
                case "menu": // a toolbar's item in the window on top, else the activity's options menu
                    for (View view : views(top, new ArrayList<>())) {
                        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id(arg)) != null) {
                            ((Toolbar) view).getMenu().performIdentifierAction(id(arg), 0);
                            // Leaving early still runs the finally block, so the toolbar action's
                            // effects are delivered as well.
                            return;
                        }
                    }
                    // Falls back to the activity's options menu when no shown toolbar in the top
                    // window has that item.
                    shadowOf(activity).clickMenuItem(id(arg));
                    break;
                case "back":
                    // A press is sent as both a down and an up event, as the device sends it.
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "show": // the texts and switches of the window on top
                    for (View view : views(top, new ArrayList<>())) {
                        // CompoundButton is a TextView, so a switch prints its label with its
                        // checked mark; plain TextViews with empty text are skipped.
                        String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
                        if (view instanceof TextView && (mark.length() > 0 || ((TextView) view).length() > 0)) {
                            say("  " + mark + ((TextView) view).getText());
                        }
                    }
                    break;
                case "shot":
                    // The bitmap matches the top view's laid-out size and is filled by drawing
                    // that view into it.
                    Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
                    top.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(arg)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    say("  screenshot of the window on top: " + new File(arg).getAbsolutePath());
                    break;
                case "grant": // the system's permission dialog for the latest request is answered "Allow"
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    // A zero-filled array means every permission is PERMISSION_GRANTED. With no
                    // earlier request, request is null and the NullPointerException is reported as
                    // a failure.
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                    break;
                case "broadcast": // as `am broadcast -a ACTION -p PACKAGE`
                    app.sendBroadcast(new Intent(arg).setPackage(app.getPackageName()));
                    break;
                case "wifi": // the device joins the Wi-Fi network of that name, or leaves it with "off"
                    system.wifi(arg.equals("off") ? null : arg);
                    break;
                case "tile": // the quick settings tile, added on first use, is clicked
                    if (tile == null) {
                        tile = Robolectric.buildService(QuickTileService.class).create().get();
                    }
                    tile.onStartListening();
                    tile.onClick();
                    system.deliver();
                    // Called again after the click and delivery so the tile reads the new server
                    // state before it is printed.
                    tile.onStartListening();
                    say("  tile state " + tile.getQsTile().getState() + " (2 active, 1 inactive)");
                    break;
                case "widget": // the home screen widget of that class, placed on first use: its button is pressed
                    ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
                    if (widgets == null) {
                        widgets = Map.of("ControllerWidget", manager.createWidget(ControllerWidget.class, R.layout.widget_controller),
                                "ControllerWidget3x1", manager.createWidget(ControllerWidget3x1.class, R.layout.widget_controller_3x1),
                                "ControllerWidget3x1Dark", manager.createWidget(ControllerWidget3x1Dark.class, R.layout.widget_controller_3x1_dark));
                    }
                    // An unknown widget name yields null from the map, and unboxing it throws; the
                    // catch below reports that as a failure.
                    manager.getViewFor(widgets.get(arg)).findViewById(R.id.widget_button).performClick();
                    system.deliver();
                    say("  widget shows: " + ((TextView) manager.getViewFor(widgets.get(arg)).findViewById(R.id.widget_status)).getText());
                    break;
                default:
                    say("  unknown command; see README");
            }
        } catch (RuntimeException | java.io.IOException e) {
            say("  failed: " + e);
        } finally {
            system.deliver();
        }
    }

    /** The window on top: the latest dialog, else the activity's. */
    private static View top() {
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last registered root is taken as the top window, so an open dialog wins over the
        // activity.
        return WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
    }

    private static List<View> views(View view, List<View> into) {
        // A depth-first walk in child order that skips hidden views together with their children;
        // this order decides what "#n" counts.
        if (view.isShown()) {
            into.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The first shown view that matches, or the n-th for an argument that ends in " #n". */
    private static View nth(View top, String arg, Predicate<View> matches) {
        // "Save #2" sets n to 2 and returns the second match; without a suffix the first match is
        // returned. n drops only on a match, so "#0" never reaches zero and ends in the exception.
        int n = arg.matches(".* #\\d+") ? Integer.parseInt(arg.substring(arg.lastIndexOf('#') + 1)) : 1;
        for (View view : views(top, new ArrayList<>())) {
            if (matches.test(view) && --n == 0) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + arg + " in the window on top");
    }

    private static String text(String arg) {
        return arg.replaceFirst(" #\\d+$", "");
    }

    /** A view id by its resource name ("android:button1" for the platform's). */
    private int id(String name) {
        String[] parts = name.split(":", 2);
        // "android:button1" looks up button1 in the android package; a name without a colon is
        // looked up in the app's own package.
        return parts.length == 2 ? app.getResources().getIdentifier(parts[1], "id", parts[0])
                : app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static void say(String line) {
        // The prefix marks the tool's lines in the test runner's mixed output.
        System.out.println("[start] " + line);
    }
}
