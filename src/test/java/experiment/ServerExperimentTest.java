package experiment;

import android.app.Application;
import android.content.Context;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.io.mina.MinaServiceFactoryFactory;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.session.SessionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.sshauth.EcdsaKeyProvider;
import app.sshauth.FileTransferCommands;
import app.sshauth.FxpCommandType;
import app.sshauth.PasswordAuthenticator;
import app.sshauth.PublicKeyFileAuthenticator;
import app.sshauth.ShellFactory;
import app.sshauth.TcpipForwardingFilter;
import app.sshserver.UserDatabase;
import filesystem.FileSystemFactory;
import storage.ConnectionProfile;
import storage.StorageItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerExperimentTest {
    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UserDatabase.init(ctx);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get("/tmp/ext")); File root = new File("/tmp/ext/sftproot"); root.mkdirs(); System.out.println("EXT " + android.os.Environment.getExternalStorageDirectory());
        ConnectionProfile p = new ConnectionProfile(0, "bob", "secret", true, "Bob", false, "", false, false, 0);
        p.getRoots().add(new StorageItem(root.getAbsolutePath(), "root", true));
        UserDatabase.getInstance().insertUser(p);
        p = UserDatabase.getInstance().findUser("bob");
        File key = new File(ctx.getFilesDir(), "ecdsa256_key.pem");
        try (InputStream in = ctx.getResources().openRawResource(net.garnovan.android.sshserver.tv.R.raw.ecdsa256_key)) {
            util.IoUtils2.copy(in, key);
        }
        SecurityUtils.setRegisterBouncyCastle(false);
        SshServer s = SshServer.setUpDefaultServer();
        s.setPasswordAuthenticator(new PasswordAuthenticator());
        PublicKeyFileAuthenticator pk = new PublicKeyFileAuthenticator();
        s.setPublickeyAuthenticator(pk);
        ((PasswordAuthenticator) s.getPasswordAuthenticator()).addUser(p);
        pk.addEntry(p);
        s.setCommandFactory(new ScpCommandFactory());
        List<NamedFactory<Command>> l = new ArrayList<>();
        FileTransferCommands.FxpSubsystemFactory f = new FileTransferCommands.FxpSubsystemFactory();
        f.setListener(new FileTransferCommands.FxpCommandListener() {
            public void onFxpCommandInput(FxpCommandType c, int r, String u, String ip, String m) { System.out.println("IN " + c + " " + r + " " + u + " " + ip + " " + m); }
            public void onFxpCommandInputPaths(FxpCommandType c, int r, String u, String ip, String m1, String m2) { System.out.println("IN2 " + c + " " + m1 + " " + m2); }
            public void onFxpCommandOutput(FxpCommandType c, int r, String u, String ip, String m) { System.out.println("OUT " + c + " " + r + " " + m); }
            public void onFxpCommandCleanup(FxpCommandType c, String a, String b) {}
        });
        l.add(f);
        s.setSubsystemFactories(l);
        EcdsaKeyProvider kp = new EcdsaKeyProvider(key.getPath());
        kp.setAlgorithm("ECDSA");
        s.setKeyPairProvider(kp);
        s.setShellFactory(new ShellFactory(true, "/bin/sh", "-i"));
        s.setTcpipForwardingFilter(new TcpipForwardingFilter());
        s.setFileSystemFactory(new FileSystemFactory(ctx));
        s.setSessionFactory(new SessionFactory());
        s.setIoServiceFactoryFactory(new MinaServiceFactoryFactory());
        s.setPort(2299);
        s.start();
        System.out.println("STARTED");
        new FileOutputStream("/tmp/exp.ready").close();
        Thread.sleep(Long.getLong("exp.seconds", 60) * 1000);
        s.stop(true);
    }
}
