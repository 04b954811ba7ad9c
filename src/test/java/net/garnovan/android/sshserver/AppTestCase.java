package net.garnovan.android.sshserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.future.AuthFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.security.KeyPair;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.tv.R;
import storage.ConnectionProfile;
import storage.StorageItem;
import util.PreferenceHelper;

/**
 * Boots the app as a user starts it (MainApplication, then MainActivity on Home) on a device with
 * a primary storage, and tears it down again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Not the default 2222, which a running ./start may hold.
     */
    protected static final int PORT = 2300;

    protected MainApplication app;
    protected SystemServices system;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    private SshClient client;

    @Before
    public void launch() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        system = new SystemServices(app, "storage");
        // Emptied before the activity starts, so the app starts on an empty storage.
        emptyStorage(system.storage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Hands the starts asked for during setup to SshService.
        system.deliver();
        // Starts that don't come from Home use the stored port; 2222 may be taken by ./start.
        PreferenceHelper.putInt(app, "garnovan.sshserver.SshPort", PORT);
    }

    @After
    public void shutDown() throws Exception {
        // The service and user database end before the client stops.
        system.shutDown();
        if (client != null) {
            client.stop();
        }
    }

    /**
     * The storage folder outlives a test, so each test starts with it empty.
     */
    private static void emptyStorage(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a missing folder or a file, read here as no children; contents
        // go first because a folder must be empty to be deleted, and dir itself is kept.
        for (File child : children == null ? new File[0] : children) {
            emptyStorage(child);
            child.delete();
        }
    }

    /**
     * Lets the main thread run what is due within the given time, e.g. delayed notification updates.
     */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        system.deliver();
    }

    /**
     * Waits up to 5 s for what other threads (SSH sessions, Room) hand to the main thread.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give 5 s real time and 10 s of main-looper time; it returns silently
        // if the condition never holds, so callers must check it.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    /**
     * Stores a user as the user editor does: active, with password login and the given folders.
     */
    protected ConnectionProfile addUser(String name, String password, StorageItem... roots) {
        // The user's roots are filled before the insert so they are stored with it.
        ConnectionProfile user = new ConnectionProfile(0, name, password, true, name, false, "", false, false, 1);
        for (StorageItem root : roots) {
            user.getRoots().add(root);
        }
        UserDatabase.getInstance().insertUser(user);
        return user;
    }

    /**
     * A writable folder in the device storage, as an access path with the given alias.
     */
    protected StorageItem folder(String name, boolean writable) {
        File dir = new File(system.storage, name);
        dir.mkdirs();
        return new StorageItem(dir.getPath(), name, "", writable);
    }

    /**
     * Starts the server the way a user does: port on Home, then Start.
     */
    protected void startFromHome() {
        ((EditText) activity.findViewById(R.id.edt_port)).setText(String.valueOf(PORT));
        activity.findViewById(R.id.btn_service_power).performClick();
        system.deliver();
    }

    protected ClientSession login(String user, String password, KeyPair key) throws Exception {
        // One client serves every login of a test and is stopped in shutDown.
        if (client == null) {
            client = SshClient.setUpDefaultClient();
            client.start();
        }
        ClientSession session = client.connect(user, "localhost", PORT).await().getSession();
        if (password != null) {
            session.addPasswordIdentity(password);
        }
        if (key != null) {
            session.addPublicKeyIdentity(key);
        }
        AuthFuture auth = session.auth();
        // Waits up to 10 s; on timeout or a failed login the result is null.
        auth.await(10000);
        return auth.isSuccess() ? session : null;
    }
}
