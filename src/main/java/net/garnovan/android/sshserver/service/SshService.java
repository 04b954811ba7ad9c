/*
 * Runs an embedded SSH and SFTP server as an Android service. startServer builds and configures
 * the server from preferences and the user registry, and startOnPort binds it, optionally also
 * starting a native server on port 22 whose result arrives in onNativePortResult. onServerStarted
 * and releaseServer publish each state change to listeners, widgets, the quick tile and the
 * foreground notification. Start, stop and user-change requests arrive as intent extras through
 * onStartCommand, and the server's session callbacks keep the shared SessionTracker current, with
 * each client-count change rendered by ServiceHandler on the main looper after a 300 ms delay.
 */
package net.garnovan.android.sshserver.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sshauth.EcdsaKeyProvider;
import app.sshauth.FileTransferCommands;
import app.sshauth.FxpCommandType;
import app.sshauth.NativeSshServer;
import app.sshauth.PasswordAuthenticator;
import app.sshauth.PublicKeyFileAuthenticator;
import app.sshauth.ShellFactory;
import app.sshauth.TcpipForwardingFilter;

import app.sshserver.SessionTracker;
import app.sshserver.UserDatabase;

import logging.LogFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import listener.ConnectionListener;

import util.AndroidVersion;
import util.DeviceUtils;
import util.PreferenceHelper;

import network.NetworkMonitor;

import net.garnovan.android.sshserver.MainActivity;
import net.garnovan.android.sshserver.MainApplication;
import net.garnovan.android.sshserver.receivers.CustomBroadcastReceiver;
import net.garnovan.android.sshserver.tv.R;
import net.garnovan.android.sshserver.widgets.ControllerWidget;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1;
import net.garnovan.android.sshserver.widgets.ControllerWidget3x1Dark;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.Session;
import org.apache.sshd.common.SessionListener;
import org.apache.sshd.common.io.mina.MinaServiceFactoryFactory;
import org.apache.sshd.common.session.AbstractSession;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.AbstractGeneratorHostKeyProvider;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.SessionFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;

import filesystem.FileSystemFactory;

import storage.BindAddress;
import storage.ConnectionProfile;
import storage.LogEvent;
import storage.SessionHolder;

/**
 * Receives session lifecycle callbacks from the SSH server, SFTP command callbacks from the FXP
 * subsystem and connectivity changes from NetworkMonitor; bound clients in the same process reach
 * it through LocalBinder.
 */
public class SshService extends Service implements SessionListener,
        FileTransferCommands.FxpCommandListener, NetworkMonitor.NetworkListener {

    /**
     * updateWidgets sends an ACTION_APPWIDGET_UPDATE broadcast to each provider in this array that
     * has placed widgets.
     */
    public static final Class[] widgetClasses = new Class[]{
            ControllerWidget.class,
            ControllerWidget3x1.class,
            ControllerWidget3x1Dark.class};

    /**
     * Static, so it is shared by every instance of the service; in this class only
     * onConnectivityChanged synchronizes on it.
     */
    private final static Object stateLock = new Object();

    /**
     * SimpleDateFormat is not thread safe; it is only used through currentTimestamp, which SFTP
     * callbacks may reach from server threads, so that holds its lock.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    /**
     * Application context set in onCreate and used for resources, preferences, toasts and starting
     * the quick tile service.
     */
    private Context appContext;
    private LocalBroadcastManager localBroadcastManager;
    private UserDatabase userRegistry;
    /**
     * Created in onCreate; updateClientCount clears its whole queue before each post, so only the
     * newest pending notification update is kept.
     */
    private ServiceHandler handler;
    /**
     * Process-wide singleton: releaseServer clears its sessions and onDestroy resets it.
     */
    private SessionTracker sessionRegistry;
    /**
     * Partial wake lock created in onCreate only when a PowerManager is available; onServerStarted
     * acquires it without a timeout and releaseServer releases it.
     */
    private PowerManager.WakeLock wakeLock;
    private Logger logger;
    /**
     * Read from preferences in onCreate and replaced by the Event.WakeLockSettingChanged extra in
     * onStartCommand.
     */
    private boolean wakeLockEnabled;
    private final LocalBinder binder = new LocalBinder();
    /**
     * Created only when the native port preference is enabled; releaseServer stops it.
     */
    private NativeSshServer nativeSshServer;

    /**
     * Null when no server exists; isServerRunning additionally requires that it is neither closing
     * nor closed.
     */
    private SshServer sshServer;
    /**
     * The port handed to startOnPort, or -1 before any start and after releaseServer.
     */
    private int port = -1;
    /**
     * Set only after the native server reports success, and while it is true getPort reports 22
     * instead of the configured port.
     */
    private boolean nativePortOpen = false;

    /**
     * addListener keeps out nulls and duplicates; the list is iterated on every state change
     * without synchronization.
     */
    private final List<ConnectionListener> listeners = new ArrayList<>();

    private NetworkMonitor networkMonitor;

    /**
     * Gates the event-store writes in the three onFxpCommand logging callbacks; set from
     * preferences in onCreate and by setSftpLogEnabled.
     */
    private boolean sftpLogEnabled = false;

    @SuppressLint("WakelockTimeout")
    private void startOnPort(int port) {
        // The field is set before binding so the notification and getPort show the requested port;
        // any exception from here on is handled by the catch below.
        try {
            this.port = port;
            sshServer.setPort(port);
            sshServer.start();
            // Reset so getPort reports the SSH port until a new native server confirms it has
            // opened port 22.
            nativePortOpen = false;
            if (PreferenceHelper.isEnabled(this, "garnovan.sshserver.NativeSshPort")) {
                // The idle-timeout property is stored in milliseconds as a String by startServer,
                // so the parse depends on that format.
                long idleTimeout = Long.parseLong(sshServer
                        .getProperties().get("idle-timeout"));
                ConnectionProfile profile = ((PasswordAuthenticator)
                        sshServer.getPasswordAuthenticator())
                        .getProfile();
                // The native server forwards port 22 to the SSH port and is given the password
                // authenticator's profile and the idle timeout; onServerStarted is not called here
                // but from onNativePortResult, so listeners and the notification update only after
                // that attempt finishes, whether it succeeds or fails.
                nativeSshServer = new NativeSshServer(22, port, profile, idleTimeout,
                        this::onNativePortResult);
            } else {
                onServerStarted();
            }
        } catch (Exception e) {
            try {
                // stopServer tears down the half-started server and already tells every listener
                // false with a null message, so listeners see a second false call below that
                // carries the error text.
                stopServer();
            } catch (Exception ignored) {
            }
            String message = e.getMessage();
            // Any message containing "bind" is replaced by the localized port-in-use text for the
            // requested port; other messages, or null, are passed on unchanged.
            if (message != null && message.contains("bind")) {
                message = appContext.getString(R.string.error_port_bound, port);
            }
            logger.error(e.getLocalizedMessage());
            // Call listener to notify about this condition
            for (ConnectionListener listener : listeners) {
                if (listener != null)
                    listener.onServerStateChanged(false, message);
            }
        }
    }

    /**
     * A non-shutdown release, which also tells the quick tile service that the server stopped.
     */
    private void stopServer() {
        releaseServer(false);
    }

    // Use shutdown = true only when we release the SshService!
    private void releaseServer(boolean shutdown) {
        // Ends forwarding of Event.UserChanged broadcasts registered in onServerStarted, so user
        // edits no longer reach a stopped server.
        localBroadcastManager.unregisterReceiver(commandReceiver);
        if (nativeSshServer != null)
            nativeSshServer.stop();
        if (!shutdown && AndroidVersion.isAtLeast(Build.VERSION_CODES.N)) {
            Intent intent = new Intent(appContext, QuickTileService.class);
            intent.putExtra("Event.ServerStop", "");
            try {
                appContext.startService(intent);
            } catch (Exception ignored) {
            }
        }
        if (sshServer != null) {
            try {
                // Detaching this listener first means the forced disconnects below do not call
                // sessionClosed for each client; the registry is cleared in one step further down
                // instead.
                sshServer.getSessionFactory().removeListener(this);
            } catch (Exception e) {
                logger.error(e);
            }
            List<AbstractSession> sessions = sshServer.getActiveSessions();
            if (sessions != null) {
                String message = appContext.getString(R.string.server_stopped);
                for (AbstractSession session : sessions) {
                    try {
                        // Each client gets reason code 0 and the localized server-stopped text;
                        // one failing disconnect is logged and the loop carries on.
                        session.disconnect(0, message);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
            try {
                // stop(true) closes the server immediately instead of waiting for pending work.
                sshServer.stop(true);
            } catch (Exception e) {
                logger.error(e);
            }
            sshServer = null;
            port = -1;
            nativePortOpen = false;
            // Needed because sessionClosed no longer runs for the sessions closed above.
            sessionRegistry.clearSessions();
            // Hide notification after timeout
            handler.postDelayed(this::hideNotification, 300);
        }
        // Sent even when no server existed, so a stop request always reports the stopped state.
        for (ConnectionListener listener : listeners) {
            if (listener != null)
                listener.onServerStateChanged(false, null);
        }
        updateWidgets();
        // Released regardless of wakeLockEnabled, since it may have been acquired before the
        // setting changed.
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    private void unregisterNetworkMonitor() {
        networkMonitor.unregister(this);
    }

    /**
     * With zero sessions the message stays null, which tells ServiceHandler to call
     * startForeground; otherwise, for example three sessions, the number_clients string for 3
     * becomes the notification's sub text.
     */
    private void updateClientCount() {
        int count = sessionRegistry.getSessions().size();
        String message = null;
        if (count > 0) {
            message = appContext.getString(R.string.number_clients, count);
        }
        // Update notification
        handler.removeCallbacksAndMessages(null);
        Message msg = new Message();
        msg.obj = message;
        handler.sendMessageDelayed(msg, 300);
    }

    /**
     * Widget ids are looked up per provider and the broadcast is sent only when ids come back; an
     * exception for one provider is swallowed so the remaining providers are still updated.
     */
    private void updateWidgets() {
        for (Class widgetClass : widgetClasses) {
            try {
                Intent intent = new Intent(this, widgetClass);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), widgetClass));
                if (ids != null) {
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    sendBroadcast(intent);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only profiles with isActive set are given to the authenticators, and only while a server
     * exists.
     */
    private void addUserToAuthenticators(ConnectionProfile profile) {
        // Inactive profiles are skipped, so after onUserChanged's removal a deactivated user has
        // no entry in either authenticator.
        if (sshServer != null && profile.isActive()) {
            PasswordAuthenticator passwordAuthenticator = (PasswordAuthenticator) sshServer
                    .getPasswordAuthenticator();
            passwordAuthenticator.addUser(profile);
            PublicKeyFileAuthenticator publicKeyAuthenticator = (PublicKeyFileAuthenticator) sshServer
                    .getPublickeyAuthenticator();
            publicKeyAuthenticator.addEntry(profile);
        }
    }

    /**
     * Activation changes go through the same remove-then-add path, which covers turning a user
     * both on and off.
     */
    private void onUserActivationChanged(ConnectionProfile profile) {
        onUserChanged(profile);
    }

    private void onUserChanged(ConnectionProfile profile) {
        // Removes the old entry by username before adding it again, so a changed or
        // deactivated profile does not keep stale credentials.
        removeUser(profile.getUsername());
        addUserToAuthenticators(profile);
    }

    /**
     * Produces local time in the fixed yyyy/MM/dd HH:mm:ss pattern with US digits, used as the
     * timestamp of SFTP log events.
     */
    private String currentTimestamp() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        synchronized (dateFormat) {
            return dateFormat.format(now.getTime());
        }
    }

    /**
     * The server counts as started either way; a failure only shows a short toast, and getPort
     * keeps reporting the SSH port.
     */
    private void onNativePortResult(boolean success, String message) {
        if (success) {
            nativePortOpen = true;
        } else {
            Toast.makeText(appContext, getString(R.string
                    .msg_native_port_open_failed, message), Toast.LENGTH_SHORT).show();
        }
        onServerStarted();
    }

    // Hide notification
    private void hideNotification() {
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("HandlerLeak")
    private class ServiceHandler extends Handler {

        private final Context context;

        ServiceHandler(Context context) {
            super(Looper.getMainLooper());
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                String message = (String) msg.obj;
                // getPort yields 22 while the native port is open, so the title follows the port
                // clients actually use.
                String title = context.getString(R.string.service_running_on_port, getPort());
                String qualifier = "";
                try {
                    // For each site-local address two entries are added, the SSH form and the SFTP
                    // form, so two addresses give four entries joined by ", ".
                    List<BindAddress> addressList = getNetworkAddresses();
                    StringBuilder sb = new StringBuilder();
                    for (BindAddress address : addressList) {
                        sb.append(getString(R.string.host_schema, address.getHost(), getPort()));
                        sb.append(", ");
                        // SFTP
                        sb.append(getString(R.string.host_sftp_schema, address.getHost(), getPort()));
                        sb.append(", ");
                    }
                    // Drops the trailing ", " left by the loop; with no addresses the qualifier
                    // stays empty.
                    if (sb.length() > 0)
                        qualifier = sb.substring(0, sb.length() - 2);
                } catch (Exception ignored) {}
                // From Android 12 on a PendingIntent must state its mutability, so FLAG_IMMUTABLE
                // is set there and no flag is used on older versions.
                int intentFlags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    intentFlags = PendingIntent.FLAG_IMMUTABLE;
                // The notification's stop action broadcasts the STOP_SERVER action to
                // CustomBroadcastReceiver, and tapping the notification opens MainActivity.
                Intent serviceIntent = new Intent(context, CustomBroadcastReceiver.class);
                serviceIntent.setAction("net.garnovan.android.sshserver.STOP_SERVER");
                PendingIntent stopServerRequest = PendingIntent.getBroadcast(context, 0,
                        serviceIntent, intentFlags);
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                        intentFlags);
                NotificationManager mNotifyMgr = (NotificationManager) context
                        .getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder bigTextNotificationBuilder;
                // Android O and later require a channel; creating one with an existing id again is
                // allowed and can update its name and description, such as the address list set
                // here.
                if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O)) {
                    final String NOTIFICATION_CHANNEL_ID = "net.garnovan.android.sshserver.tv-1";
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context
                            .getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription(qualifier);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                    if (mNotifyMgr != null)
                        mNotifyMgr.createNotificationChannel(notificationChannel);
                    bigTextNotificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                    // Show the foreground service notification immediately
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        bigTextNotificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                } else {
                    bigTextNotificationBuilder = new NotificationCompat.Builder(context);
                }
                NotificationCompat.Builder mBuilder =
                        bigTextNotificationBuilder
                                .setContentTitle(title)
                                .setContentText(qualifier)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(qualifier))
                                .setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_primary))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentIntent(pendingIntent)
                                .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.stop_server), stopServerRequest)
                                .setDefaults(0)
                                .setOngoing(true);
                // Both branches use notification id 1: with no message the service enters the
                // foreground, otherwise the same notification is replaced and shows the client
                // count as sub text on N and later or as content info before.
                if (message == null) {
                    startForeground(1, mBuilder.build());
                } else {
                    if (AndroidVersion.isAtLeast(Build.VERSION_CODES.N))
                        mBuilder.setSubText(message);
                    else
                        mBuilder.setContentInfo(message);
                    if (mNotifyMgr != null)
                        mNotifyMgr.notify(1, mBuilder.build());
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Ignored while no server runs; otherwise listeners hear of the change and the notification is
     * rebuilt, which also refreshes the address list.
     */
    private void onConnectivityChanged(boolean connected) {
        logger.debug("onConnectivityChanged: " + connected);
        synchronized (stateLock) {
            if (isServerRunning()) {
                for (ConnectionListener listener : listeners) {
                    if (listener != null)
                        listener.onConnectivityChanged(connected);
                }
                // Update sessions
                updateClientCount();
            }
        }
    }

    private void onServerStarted() {
        // The filter matches on the action, but onStartCommand picks its branch by extra key, so a
        // broadcast with this action is handled by whichever extra it carries.
        localBroadcastManager.registerReceiver(commandReceiver,
                new IntentFilter("Event.UserChanged"));
        updateClientCount();
        for (ConnectionListener listener : listeners) {
            if (listener != null)
                listener.onServerStateChanged(isServerRunning(), null);
        }
        updateWidgets();
        // Increase number of times the server started.
        int startCount = PreferenceHelper.getInt(this, "garnovan.sshserver.StartSSHServerCount", 0);
        logger.debug("Start Server: " + startCount);
        PreferenceHelper.putInt(this, "garnovan.sshserver.StartSSHServerCount", startCount + 1);
        // Held without a timeout until releaseServer or a wake lock setting change releases it.
        if (wakeLockEnabled && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.N)) {
            Intent intent = new Intent(appContext, QuickTileService.class);
            intent.putExtra("Event.ServerStart", "");
            try {
                appContext.startService(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The monitor calls onNetworkChanged from here on; it stays registered for the service's whole
     * lifetime and is unregistered in onDestroy.
     */
    private void registerNetworkMonitor() {
        networkMonitor = NetworkMonitor.factory.get(this);
        networkMonitor.register(this);
    }

    private void clearListeners() {
        listeners.clear();
    }

    /**
     * The username is the same key used with findUser. It has no effect while no server exists.
     */
    private void removeUser(String username) {
        if (sshServer != null) {
            PasswordAuthenticator passwordAuthenticator = (PasswordAuthenticator) sshServer
                    .getPasswordAuthenticator();
            passwordAuthenticator.removeUser(username);
            PublicKeyFileAuthenticator publicKeyAuthenticator = (PublicKeyFileAuthenticator) sshServer
                    .getPublickeyAuthenticator();
            publicKeyAuthenticator.removeEntryByName(username);
        }
    }

    /**
     * Full configuration runs only when no server object exists; a closed server is replaced by a
     * fresh default instance and started on the preferred port, and a server that is still open is
     * left alone.
     */
    private void startServer() {
        int defPort;
        try {
            // A non-numeric default_port resource falls back to 2222; the stored preference then
            // overrides either value.
            defPort = Integer.valueOf(getString(R.string.default_port));
        } catch (NumberFormatException e) {
            defPort = 2222;
        }
        int port = PreferenceHelper.getInt(appContext, "garnovan.sshserver.SshPort", defPort);
        if (sshServer == null) {
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.P)) {
                // Use the default security provider on Android P and later
                SecurityUtils.setRegisterBouncyCastle(false);
            }
            sshServer = SshServer.setUpDefaultServer();
            // Idle timeout (seconds)
            int timeout = appContext.getResources()
                    .getInteger(R.integer.default_idle_timeout);
            // The preference is in seconds; anything below the minimum, including the -1 returned
            // when unset, is replaced by the default. For example 30 is stored as "30000"
            // milliseconds.
            int idleTimeout = PreferenceHelper.getInt(appContext, "garnovan.sshserver.FtpServerTimeout", -1);
            if (idleTimeout < appContext.getResources().getInteger(R.integer.minimum_idle_timeout))
                idleTimeout = timeout;
            sshServer.getProperties().put("idle-timeout", String.valueOf(idleTimeout * 1000));
            // Rekey
            sshServer.getProperties().put("rekey-time-limit", String.valueOf(240000));
            // Server identification
            sshServer.getProperties().put("server-identification",
                    getString(R.string.app_name) + " - " + getString(R.string.company_name));

            // Authenticators
            sshServer.setPasswordAuthenticator(new PasswordAuthenticator());
            sshServer.setPublickeyAuthenticator(new PublicKeyFileAuthenticator());

            // sshServer is already set here, so addUserToAuthenticators only filters out inactive
            // users.
            for (ConnectionProfile user : userRegistry.getUsers()) {
                addUserToAuthenticators(user);
            }

            // A command other than scp ("ssh host command") runs in the device's shell.
            sshServer.setCommandFactory(new ScpCommandFactory(command ->
                    new ProcessShellFactory(new String[]{"/system/bin/sh", "-c", command}).create()));
            // The FXP subsystem is the only subsystem, and it reports every SFTP command to this
            // service through the onFxpCommand callbacks.
            List<NamedFactory<Command>> namedFactoryList = new ArrayList<>();
            FileTransferCommands.FxpSubsystemFactory fxpSubsystemFactory = new FileTransferCommands.FxpSubsystemFactory();
            fxpSubsystemFactory.setListener(this);
            namedFactoryList.add(fxpSubsystemFactory);
            sshServer.setSubsystemFactories(namedFactoryList);

            // The key file lives in internal storage; only the exact name "sshdserver_ca_cert.pub"
            // selects the RSA generator, and every other name, including the default, uses the
            // ECDSA provider.
            String hostKeyFilename = PreferenceHelper.getString(appContext,
                    "garnovan.sshserver.HostKeyFilename",
                    "ecdsa256_key.pem");
            File hostKeyFile = new File(appContext.getFilesDir(), hostKeyFilename);
            AbstractGeneratorHostKeyProvider sshKeyProvider;
            if ("sshdserver_ca_cert.pub".equals(hostKeyFilename)) {
                sshKeyProvider = new SimpleGeneratorHostKeyProvider(hostKeyFile.getPath());
                sshKeyProvider.setAlgorithm("RSA");
            } else {
                sshKeyProvider = new EcdsaKeyProvider(hostKeyFile.getPath());
                sshKeyProvider.setAlgorithm("ECDSA");
            }
            sshServer.setKeyPairProvider(sshKeyProvider);

            // Defaults to true when unset; the shell factory runs an interactive /system/bin/sh.
            boolean detectDisconnection = PreferenceHelper.getBoolean(appContext,
                    "garnovan.sshserver.DetectDisconnectSignal", true);
            sshServer.setShellFactory(new ShellFactory(detectDisconnection,
                    "/system/bin/sh", "-i"));
            sshServer.setTcpipForwardingFilter(new TcpipForwardingFilter());
            sshServer.setFileSystemFactory(new FileSystemFactory(appContext));

            sshServer.setSessionFactory(new SessionFactory());
            // Routes sessionEvent and sessionClosed to this service; releaseServer removes the
            // listener before shutting down.
            sshServer.getSessionFactory().addListener(this);
            sshServer.setIoServiceFactoryFactory(new MinaServiceFactoryFactory());

            startOnPort(port);
        } else if (sshServer.isClosed()) {
            sshServer = SshServer.setUpDefaultServer();
            startOnPort(port);
        }
    }

    /**
     * True when the tracker counts at least one session for this username.
     */
    public boolean hasActiveSessions(String username) {
        return sessionRegistry.countSessions(username) > 0;
    }

    /**
     * Output callbacks write 1 in the event's second field, while both input callbacks write 0.
     */
    @Override
    public void onFxpCommandOutput(FxpCommandType command, int resultCode, String username,
                                   String ipAddress, String message) {
        logger.debug("onFxpCommandOutput: type = " + command
                + ", id=" + resultCode
                + ", u=" + username
                + ", ip=" + ipAddress
                + ", output=" + message);
        if (sftpLogEnabled) {
            ((MainApplication) getApplication()).getEventStore().insert(new LogEvent(
                    currentTimestamp(), 1, command.getValue(), resultCode,
                    username, ipAddress, 0, message, null));
        }
    }

    @Override
    public void onNetworkChanged(NetworkMonitor.NetworkState state) {
        onConnectivityChanged(isNetworkAvailable(appContext));
    }

    /**
     * Each temporary file is deleted on its own: a null name is skipped and a failed deletion does
     * not stop the other.
     */
    @Override
    public void onFxpCommandCleanup(FxpCommandType command, String inFilename,
                                    String outFilename) {
        if (inFilename != null) {
            try {
                DeviceUtils.deleteFile(appContext, new File(inFilename));
            } catch (Exception ignored) {}
        }
        if (outFilename != null) {
            try {
                DeviceUtils.deleteFile(appContext, new File(outFilename));
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onFxpCommandInput(FxpCommandType command, int resultCode, String username,
                                  String ipAddress, String message) {
        logger.debug("onFxpCommandInput: type = " + command
                + ", id=" + resultCode
                + ", u=" + username
                + ", ip=" + ipAddress
                + ", input=" + message);
        if (sftpLogEnabled) {
            ((MainApplication) getApplication()).getEventStore().insert(new LogEvent(
                    currentTimestamp(), 0, command.getValue(), resultCode,
                    username, ipAddress, 0, message, null));
        }
    }

    @Override
    public void onFxpCommandInputPaths(FxpCommandType command, int resultCode, String username,
                                       String ipAddress, String message1, String message2) {
        logger.debug("onFxpCommandInputPaths: type = " + command
                + ", id=" + resultCode
                + ", u=" + username
                + ", ip=" + ipAddress
                + ", path1=" + message1
                + ", path2=" + message2);
        if (sftpLogEnabled) {
            ((MainApplication) getApplication()).getEventStore().insert(new LogEvent(
                    currentTimestamp(), 0, command.getValue(), resultCode, username,
                    ipAddress, 0, message1, message2));
        }
    }

    // Listeners

    public void addListener(ConnectionListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    // Public methods

    // Port
    public int getPort() {
        // Returns 22 while the native port is open, otherwise the SSH port, or -1 when no server
        // has been started.
        return nativePortOpen? 22 : port;
    }

    /**
     * Keeps only site-local addresses in Java's definition, which excludes loopback and public
     * ones, each paired with its interface's display name; on SocketException or with no
     * interfaces the list comes back empty.
     */
    public List<BindAddress> getNetworkAddresses() {
        List<BindAddress> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaceEnumeration != null && networkInterfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                String interfaceName = networkInterface.getDisplayName();
                Enumeration<InetAddress> inetEnum = networkInterface.getInetAddresses();
                while (inetEnum.hasMoreElements()) {
                    InetAddress inetAddress = inetEnum.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        addresses.add(new BindAddress(inetAddress.getHostAddress(), interfaceName));
                    }
                }
            }
        } catch (SocketException ignored) {}
        return addresses;
    }

    /**
     * On O and later the active network counts when it has a cellular, Wi-Fi or Ethernet
     * transport; otherwise, or when that check fails or finds none, it falls back to NetworkInfo.
     * Returns false when no ConnectivityManager exists.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            boolean connected = false;
            if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O)) {
                try {
                    final NetworkCapabilities networkCapabilities = connectivityManager
                            .getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    if (networkCapabilities != null &&
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                        connected = true;
                    }
                } catch (SecurityException ignored) {
                }
            }
            if (!connected) {
                try {
                    NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
                    connected = nInfo != null && nInfo.isConnected();
                } catch (Exception ignored) {}
            }
            return connected;
        } else
            return false;
    }

    /**
     * A server in the middle of closing already counts as not running.
     */
    public boolean isServerRunning() {
        return sshServer != null && !sshServer.isClosing() && !sshServer.isClosed();
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public void setSftpLogEnabled(boolean sftpLogEnabled) {
        this.sftpLogEnabled = sftpLogEnabled;
    }

    // Overridden methods

    @Override
    public IBinder onBind(Intent intent) {
        // Binding never starts the server; only start extras do.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = LogFactory.getLogger(getClass().getSimpleName());
        // At ERROR level the service's many debug calls produce no output.
        logger.setLevel(Level.ERROR);
        logger.debug("+++onCreate+++");
        appContext = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        userRegistry = UserDatabase.getInstance();
        handler = new ServiceHandler(appContext);
        sessionRegistry = SessionTracker.getInstance();
        PowerManager powerManager = (PowerManager) appContext.getSystemService(
                Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SshService.class.
                    getName());
            wakeLockEnabled = PreferenceHelper.getBoolean(appContext, "garnovan.sshserver.WakeLock", false);
        }
        sftpLogEnabled = PreferenceHelper.getBoolean(appContext, "garnovan.sshserver.SftpLogEnable", false);
        // Registered last, after every field that onConnectivityChanged reads has been set.
        registerNetworkMonitor();
    }

    @Override
    public void onDestroy() {
        logger.debug("+++onDestroy+++");
        // Listeners are cleared first, so the stop notifications from releaseServer reach no one
        // during destruction.
        clearListeners();
        unregisterNetworkMonitor();
        // Make sure to release all resources!
        releaseServer(true);
        sessionRegistry.reset();
        logger.debug("+++Service destroyed+++");
        stopForeground(true);
        ((MainApplication) getApplication()).unbindSshService();
    }

    @Override
    @SuppressLint("WakelockTimeout")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                logger.debug("+++onStartCommand+++");
                if (extras.containsKey("Event.ServiceStartOnBoot")) {
                    logger.debug("Service started on boot");
                    // A boot start only starts the server when the start-on-boot preference is
                    // enabled.
                    if (PreferenceHelper.isEnabled(appContext, "garnovan.sshserver.StartOnBoot")) {
                        startServer();
                    }
                } else if (extras.containsKey("Event.ServiceStartOnWifiDetected")) {
                    // Wi-Fi and power events carry a boolean: true starts the server and false
                    // stops it.
                    boolean connected = extras.getBoolean("Event.ServiceStartOnWifiDetected");
                    if (connected) {
                        startServer();
                    } else {
                        stopServer();
                    }
                } else if (extras.containsKey("Event.ServiceStartOnPower")) {
                    boolean connected = extras.getBoolean("Event.ServiceStartOnPower");
                    if (connected) {
                        startServer();
                    } else {
                        stopServer();
                    }
                } else if (extras.containsKey("Event.ServerStart")) {
                    startServer();
                } else if (extras.containsKey("Event.ServerStop")) {
                    stopServer();
                } else if (extras.containsKey("Event.UserRemoved")) {
                    // Empty or missing names are ignored; removal works by username even when the
                    // profile is already gone from the registry.
                    String username = extras.getString("Event.UserRemoved");
                    if (!TextUtils.isEmpty(username))
                        removeUser(username);
                } else if (extras.containsKey("Event.UserAdded")) {
                    String username = extras.getString("Event.UserAdded");
                    if (!TextUtils.isEmpty(username)) {
                        // The profile is read back from the registry; a missing profile is ignored
                        // and an inactive one is filtered out by addUserToAuthenticators.
                        ConnectionProfile profile = UserDatabase.getInstance()
                                .findUser(username);
                        if (profile != null)
                            addUserToAuthenticators(profile);
                    }
                } else if (extras.containsKey("Event.UserChanged")) {
                    String username = extras.getString("Event.UserChanged");
                    if (!TextUtils.isEmpty(username)) {
                        ConnectionProfile profile = UserDatabase.getInstance()
                                .findUser(username);
                        if (profile != null)
                            onUserChanged(profile);
                    }
                } else if (extras.containsKey("Event.UserActivationChanged")) {
                    String username = extras.getString("Event.UserActivationChanged");
                    if (!TextUtils.isEmpty(username)) {
                        ConnectionProfile profile = UserDatabase.getInstance()
                                .findUser(username);
                        if (profile != null)
                            onUserActivationChanged(profile);
                    }
                } else if (extras.containsKey("Event.WakeLockSettingChanged")) {
                    // The new setting is applied at once: the lock is taken only while a server
                    // runs and is released whenever the setting is off.
                    wakeLockEnabled = extras.getBoolean("Event.WakeLockSettingChanged");
                    if (wakeLockEnabled) {
                        if (isServerRunning() && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                    } else if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void sessionClosed(Session session) {
        // Sessions without a username never authenticated, so nothing for them was registered in
        // sessionEvent.
        if (session != null && session.getUsername() != null) {
            logger.debug("Disconnected user: " + session.getUsername());
            ConnectionProfile profile = userRegistry.findUser(session.getUsername());
            if (profile != null) {
                // Remove the closed session from the list as well
                String ipAddress = null;
                try {
                    ipAddress = ((InetSocketAddress) session.getIoSession()
                            .getRemoteAddress()).getAddress().getHostAddress();
                } catch (Exception e) {
                    logger.error(e);
                }
                // Without an address the session is removed by its own object instead of by
                // address and profile.
                if (ipAddress == null)
                    // If anything went wrong we fall back to removing closed session
                    sessionRegistry.closeSession(session);
                else
                    sessionRegistry.removeSession(ipAddress, profile);
            }
        }
        // Refreshes the notification only while the server runs, so a closing session cannot bring
        // it back after a stop.
        if (isServerRunning())
            updateClientCount();
    }

    @Override
    public void sessionCreated(Session session) {
    }

    @Override
    public void sessionEvent(Session session, Event event) {
        // Only the Authenticated event registers a session, and only for usernames found in the
        // registry.
        if (event == Event.Authenticated && session != null && session.getUsername() != null) {
            logger.debug("Session created: " + session.getUsername());
            ConnectionProfile profile = userRegistry.findUser(session.getUsername());
            if (profile != null) {
                logger.debug("Insert logged in user to list of active session!");
                // The localized unknown text stays as the address when the remote address cannot
                // be read.
                String ipAddress = getString(R.string.unknown);
                try {
                    ipAddress = ((InetSocketAddress) session.getIoSession()
                            .getRemoteAddress()).getAddress().getHostAddress();
                } catch (Exception e) {
                    logger.error(e);
                }
                Calendar now = Calendar.getInstance();
                SessionHolder sessionHolder = new SessionHolder(ipAddress, profile, now.getTime(), session);
                sessionRegistry.registerSession(sessionHolder, session);
                updateClientCount();
            }
        }
    }

    /**
     * Returned by onBind; a bound client calls getService to call the service's public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public SshService getService() {
            return SshService.this;
        }
    }

    /**
     * Registered in onServerStarted and unregistered in releaseServer; each broadcast goes through
     * onStartCommand with flags and startId 0, so it follows the same extras handling as a start
     * request.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStartCommand(intent, 0, 0);
        }
    };

}
