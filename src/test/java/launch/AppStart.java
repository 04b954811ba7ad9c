package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.SystemServices;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;
import storage.ConnectionProfile;
import storage.StorageItem;

/**
 * The start command (see README): boots the app, lets the default user "ssh" in, starts the server
 * from Home, saves a screenshot and keeps the app running so that real clients can connect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SystemServices system = new SystemServices(app,
                new File(System.getProperty("start.storage", "target/device-storage")).getAbsolutePath());
        File storage = system.storage;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.deliver();
        View home = activity.findViewById(R.id.home_layout);
        say("MainApplication and MainActivity started; Home shows: \""
                + ((TextView) home.findViewById(R.id.tv_service_status)).getText() + "\", port "
                + ((TextView) home.findViewById(R.id.edt_port)).getText() + ", idle timeout "
                + ((TextView) home.findViewById(R.id.edt_idle_timeout)).getText() + " s");

        ConnectionProfile user = UserDatabase.getInstance().findUser("ssh");
        user.setUseAgent(true);
        if (user.getRoots().isEmpty()) {
            user.getRoots().add(new StorageItem(Environment.getExternalStorageDirectory().getPath(), "storage", true));
        }
        UserDatabase.getInstance().updateUser(user);
        say("Default user \"ssh\" activated (it has no password: press Enter at the prompt), access path "
                + storage + " (writable)");

        home.findViewById(R.id.btn_service_power).performClick();
        system.deliver();
        SshService service = app.getSshService();
        say("Start pressed on Home: server " + (service.isServerRunning() ? "running on port " + service.getPort() : "not running")
                + "; Home shows: \"" + ((TextView) home.findViewById(R.id.tv_service_status)).getText() + "\"");

        File screenshot = new File("target/screenshot.png").getAbsoluteFile();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("Screenshot of the window: " + screenshot);

        long seconds = Long.getLong("start.seconds", 600);
        say("Connect for the next " + seconds + " s, e.g.: sftp -P " + service.getPort() + " ssh@localhost");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            system.deliver();
            Thread.sleep(50);
        }
        home.findViewById(R.id.btn_service_power).performClick();
        system.deliver();
        say("Stop pressed on Home: server " + (service.isServerRunning() ? "still running" : "stopped"));
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
