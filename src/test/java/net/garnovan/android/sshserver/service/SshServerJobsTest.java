/*
 * Starts the app's SSH server and connects to it over loopback with the Apache SSHD client to
 * check password and key logins, SFTP inside the user's access paths, SCP, shell and exec
 * channels, SFTP logging, and disconnection on stop. Each test sets up users through addUser or
 * UserDatabase before startFromHome(), then login returns a ClientSession, or null when the login
 * is refused. The helpers at the end make key pairs, encode public keys as SSH blobs the way the
 * user editor stores them, and wrap SFTP listing, reading and writing.
 */
package net.garnovan.android.sshserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.apache.sshd.ClientChannel;
import org.apache.sshd.ClientSession;
import org.apache.sshd.client.SftpClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.common.util.Buffer;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.sshserver.UserDatabase;
import net.garnovan.android.sshserver.AppTestCase;
import net.garnovan.android.sshserver.tv.R;
import storage.ConnectionProfile;
import storage.KeyEntry;
import storage.LogEvent;
import storage.StorageItem;

public class SshServerJobsTest extends AppTestCase {

    @Test
    public void passwordLoginNeedsTheRightPasswordOfAnActiveUserWhoMayUseIt() throws Exception {
        addUser("alice", "secret", folder("alice", true));
        // Bob and Carol share Alice's password but differ in their profile flags; both are
        // refused, so a right password alone is not enough.
        UserDatabase.getInstance().insertUser(new ConnectionProfile(0, "bob", "secret", false, "Bob", false, "", false, false, 2));
        UserDatabase.getInstance().insertUser(new ConnectionProfile(0, "carol", "secret", true, "Carol", false, "", false, true, 3));
        startFromHome();
        assertNotNull(login("alice", "secret", null));
        assertNull(login("alice", "wrong", null));
        assertNull(login("bob", "secret", null));
        assertNull(login("carol", "secret", null));
    }

    @Test
    public void storedRsaAndEcdsaKeysLogTheirUserIn() throws Exception {
        KeyPair rsa = keyPair("RSA", 2048);
        KeyPair ec = keyPair("EC", 256);
        ConnectionProfile user = addUser("alice", "secret", folder("alice", true));
        user.getKeys().add(storedKey(rsa, "ssh-rsa"));
        user.getKeys().add(storedKey(ec, "ecdsa-sha2-nistp256"));
        // Keys added to the profile take effect only once the profile is saved back to the
        // database.
        UserDatabase.getInstance().updateUser(user);
        startFromHome();
        assertNotNull(login("alice", null, rsa));
        assertNotNull(login("alice", null, ec));
        // A fresh EC key that was never stored is refused even though the user exists.
        assertNull(login("alice", null, keyPair("EC", 256)));
    }

    @Test
    public void sftpWorksInsideTheAccessPathsOnly() throws Exception {
        StorageItem docs = folder("docs", true);
        StorageItem media = folder("media", false);
        Files.write(new File(media.getPath(), "song.txt").toPath(), "la".getBytes());
        // A dot file in docs; the listing of /docs below comes back empty, so hidden files are not
        // listed.
        Files.write(new File(docs.getPath(), ".hidden").toPath(), "h".getBytes());
        addUser("alice", "secret", docs, media);
        startFromHome();
        SftpClient sftp = login("alice", "secret", null).createSftpClient();

        // With two access paths the SFTP root lists them by name, sorted by names().
        assertEquals(List.of("docs", "media"), names(sftp, "/"));
        assertEquals(List.of(), names(sftp, "/docs"));
        assertEquals("la", read(sftp, "/media/song.txt"));
        // Climbing above the root with .. stays at the root listing instead of leaving the access
        // paths.
        assertEquals(List.of("docs", "media"), names(sftp, "/docs/../.."));

        sftp.mkdir("/docs/new");
        write(sftp, "/docs/new/a.txt", "hello");
        sftp.rename("/docs/new/a.txt", "/docs/new/b.txt");
        assertEquals("hello", read(sftp, "/docs/new/b.txt"));
        assertEquals("hello", new String(Files.readAllBytes(new File(docs.getPath(), "new/b.txt").toPath())));
        sftp.remove("/docs/new/b.txt");
        sftp.rmdir("/docs/new");
        assertFalse(new File(docs.getPath(), "new").exists());

        // media was made without write access, so the write must fail with an IOException and
        // leave no file behind.
        try {
            write(sftp, "/media/x.txt", "no");
            fail("a folder not marked writable took a file");
        } catch (IOException expected) {
        }
        assertFalse(new File(media.getPath(), "x.txt").exists());
    }

    @Test
    public void sftpRemovesAndMovesFoldersOnAnotherVolumeWithoutGrant() throws Exception {
        File usb = new File(app.getFilesDir(), "usb");
        new File(usb, "a/b").mkdirs();
        Files.write(new File(usb, "a/b/c.txt").toPath(), "c".getBytes());
        Files.write(new File(usb, "x.txt").toPath(), "x".getBytes());
        // With a single access path its contents appear at /, so /x.txt here is usb/x.txt.
        addUser("alice", "secret", new StorageItem(usb.getPath(), "usb", "", true));
        startFromHome();
        SftpClient sftp = login("alice", "secret", null).createSftpClient();
        // The folder is not granted through the documents provider, yet removing a file and moving
        // a folder that has contents both work on it.
        sftp.remove("/x.txt");
        assertFalse(new File(usb, "x.txt").exists());
        sftp.rename("/a", "/z");
        assertEquals("c", new String(Files.readAllBytes(new File(usb, "z/b/c.txt").toPath())));
        assertFalse(new File(usb, "a").exists());
    }

    @Test
    public void scpCopiesBothWays() throws Exception {
        StorageItem docs = folder("docs", true);
        addUser("alice", "secret", docs);
        startFromHome();
        File local = File.createTempFile("scp", ".txt");
        Files.write(local.toPath(), "via scp".getBytes());
        assertTrue(new File(docs.getPath(), "sub").mkdir());
        ClientSession session = login("alice", "secret", null);
        // into a folder: the server is handed the folder and the bare name
        session.createScpClient().upload(local.getPath(), "/sub");
        File copy = new File(docs.getPath(), "sub/" + local.getName());
        assertEquals("via scp", new String(Files.readAllBytes(copy.toPath())));
        File back = new File(local.getPath() + ".back");
        session.createScpClient().download("/sub/" + local.getName(), back.getPath());
        assertEquals("via scp", new String(Files.readAllBytes(back.toPath())));
    }

    @Test
    public void shellRunsCommands() throws Exception {
        addUser("alice", "secret", folder("alice", true));
        startFromHome();
        ClientSession session = login("alice", "secret", null);
        ChannelShell shell = session.createShellChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sending exit after the command lets the shell close the channel; 42 in the output shows
        // the shell evaluated the arithmetic rather than echoing the typed text.
        shell.setIn(new ByteArrayInputStream("echo $((6*7))\nexit\n".getBytes()));
        shell.setOut(out);
        shell.setErr(new ByteArrayOutputStream());
        shell.open().await(5000);
        shell.waitFor(ClientChannel.CLOSED, 10000);
        assertTrue(out.toString(), out.toString().contains("42"));
        // a command given with the login ("ssh host command") runs alone, its output untouched
        ClientChannel exec = session.createExecChannel("echo $((6*7))");
        out.reset();
        exec.setOut(out);
        exec.setErr(new ByteArrayOutputStream());
        exec.open().await(5000);
        exec.waitFor(ClientChannel.CLOSED, 10000);
        // The exec channel's output is exactly the command's line, with no prompt or echoed input
        // around it.
        assertEquals("42\n", out.toString());
    }

    @Test
    public void keyWrittenToAuthorizedKeysLetsTheBuiltInUserIn() throws Exception {
        // The built-in ssh user exists before the test; it is activated and given a writable
        // folder here.
        ConnectionProfile ssh = UserDatabase.getInstance().findUser("ssh");
        ssh.setActive(true);
        ssh.getRoots().add(folder("ssh", true));
        UserDatabase.getInstance().updateUser(ssh);
        startFromHome();
        KeyPair ec = keyPair("EC", 256);
        // Before authorized_keys is written, the key is refused.
        assertNull(login("ssh", null, ec));
        SftpClient sftp = login("ssh", "", null).createSftpClient();
        // A standard authorized_keys line: key type, Base64 of the SSH blob, and a trailing
        // comment.
        write(sftp, "/.ssh/authorized_keys", "ecdsa-sha2-nistp256 "
                + Base64.getEncoder().encodeToString(blob(ec)) + " me@laptop\n");
        idle(0);
        // The key list is read back only after idle(0); the line became one stored key carrying
        // the comment from its third field.
        List<KeyEntry> keys = UserDatabase.getInstance().findUser("ssh").getKeys();
        assertEquals(1, keys.size());
        assertEquals("me@laptop", keys.get(0).getComment());
        assertNotNull(login("ssh", null, ec));
    }

    @Test
    public void sftpRequestsAndRepliesAreLoggedWhenSwitchedOn() throws Exception {
        addUser("alice", "secret", folder("docs", true));
        startFromHome();
        // Logging is switched on after the server starts and before the session, so the SFTP
        // requests below are recorded.
        app.getSshService().setSftpLogEnabled(true);
        SftpClient sftp = login("alice", "secret", null).createSftpClient();
        sftp.mkdir("/made");
        try {
            sftp.rmdir("/missing");
        } catch (IOException expected) {
        }
        List<LogEvent> events = new ArrayList<>();
        // Each LiveData emission replaces the whole list, so the copy is cleared before it is
        // refilled.
        app.getEventStore().getAllLogs().observeForever(list -> {
            events.clear();
            events.addAll(list);
        });
        // waitFor() is called because the events reach the list after the SFTP calls have
        // returned.
        waitFor(() -> events.size() >= 6);
        assertEquals("alice", events.get(0).getUsername());
        assertEquals("127.0.0.1", events.get(0).getIp());
        // An event of direction 0 carries the mkdir path, and one of direction 1 carries request
        // identifier 2.
        assertTrue(events.stream().anyMatch(e -> e.getDirection() == 0 && "/made".equals(e.getArg1())));
        assertTrue(events.stream().anyMatch(e -> e.getDirection() == 1 && e.getRequestIdentifier() == 2));
    }

    @Test
    public void stopFromTheNotificationAndServiceEndDisconnectClients() throws Exception {
        addUser("alice", "secret", folder("alice", true));
        startFromHome();
        idle(600);
        ClientSession session = login("alice", "secret", null);
        Notification notification = shadowOf(app.getSshService()).getLastForegroundNotification();
        // The foreground notification's first action stops the server; the open session must then
        // be closed from the server side.
        notification.actions[0].actionIntent.send();
        system.deliver();
        assertFalse(app.getSshService().isServerRunning());
        session.waitFor(ClientSession.CLOSED, 5000);
        assertTrue(session.isClosed());

        activity.startServer();
        system.deliver();
        session = login("alice", "secret", null);
        // Destroying the service also closes client sessions, and after delivery the app no longer
        // holds a service.
        system.ssh.destroy();
        session.waitFor(ClientSession.CLOSED, 5000);
        assertTrue(session.isClosed());
        system.deliver();
        assertNull(app.getSshService());
    }

    private static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // RSA at 2048 bits and EC at 256 bits; the EC pair uses the P-256 curve, which is what
        // ecdsa-sha2-nistp256 names.
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    private static byte[] blob(KeyPair key) {
        Buffer buffer = new Buffer();
        // Writes the public key in SSH wire format; getCompactData returns only the bytes written,
        // not the whole buffer.
        buffer.putRawPublicKey(key.getPublic());
        return buffer.getCompactData();
    }

    /**
     * A key as the user editor stores it: its SSH blob in a file of the app.
     */
    private KeyEntry storedKey(KeyPair key, String algorithm) throws IOException {
        // Kept in the app's files folder because KeyEntry refers to the key by its file path.
        File file = File.createTempFile("key", ".key", app.getFilesDir());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(blob(key));
        }
        return new KeyEntry(algorithm, file.getPath(), "test");
    }

    private static List<String> names(SftpClient sftp, String dir) throws IOException {
        List<String> names = new ArrayList<>();
        for (SftpClient.DirEntry entry : sftp.readDir(dir)) {
            names.add(entry.filename);
        }
        // Natural order makes the listing independent of the order the server returns entries in.
        names.sort(null);
        return names;
    }

    private static String read(SftpClient sftp, String path) throws IOException {
        try (InputStream in = sftp.read(path)) {
            // Decoded as UTF-8, matching write().
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(SftpClient sftp, String path, String text) throws IOException {
        // Closing the stream, which try-with-resources always does, finishes the remote write.
        try (OutputStream out = sftp.write(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
