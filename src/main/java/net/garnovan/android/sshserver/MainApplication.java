/*
 * Application object that prepares preferences, databases, a default user and host key files at
 * startup, and holds the bound SshService for the rest of the app. Service binding results reach
 * registered ServiceErrorListener objects through serviceConnection. networkReceiver turns Wi-Fi
 * and power broadcasts into intents for startSshService, which binds the service when unbound and
 * then decides whether to start it. The fields sshService, resumed and the receiver's lastSsid are
 * shared between these paths.
 */
package net.garnovan.android.sshserver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;
import androidx.room.Room;

import app.log.LogDao;
import app.sshserver.UserDatabase;

import util.IoUtils;

import market.AppMarket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import listener.ServiceErrorListener;

import util.AndroidVersion;
import util.NetworkUtils;
import util.PreferenceHelper;

import session.SessionManager;

import net.garnovan.android.sshserver.db.AppDatabase;
import net.garnovan.android.sshserver.service.SshService;
import net.garnovan.android.sshserver.tv.R;

import org.apache.log4j.Level;

import storage.ConnectionProfile;

import tvmarket.PlayStoreTvMarket;

import xb.PickerApplication;

import settings.PrefKeys;
import util.StorageUtils;

import logging.LogConfig;

public class MainApplication extends PickerApplication {

	/**
	 * Set in onServiceConnected and cleared on disconnect or unbindSshService; while null,
	 * startSshService binds again before deciding whether to start.
	 */
	private SshService sshService;
	private ServiceConnection serviceConnection;

	private PowerManager powerManager;
	private SharedPreferences preferences;

	private SessionManager sessionManager;
	private AppDatabase database;

	private final List<ServiceErrorListener> listeners = new ArrayList<>();
	/**
	 * True between ON_RESUME and ON_PAUSE of the whole process; it is one of the conditions that
	 * let startSshService start the service.
	 */
	private boolean resumed = false;

	/**
	 * Copies only when the target is absent, so a file already in app storage is never overwritten
	 * and later launches skip the copy.
	 */
	private void copyRawResource(int resId, String fileName) {
		File hostKeyFile = new File(getFilesDir(), fileName);
		if (!hostKeyFile.exists()) {
			IoUtils.copy(getResources().openRawResource(resId), hostKeyFile);
		}
	}

	private void onLifecycleChanged(LifecycleOwner source, Lifecycle.Event event) {
		switch (event) {
		case ON_RESUME:
			resumed = true;
			break;
		case ON_PAUSE:
			resumed = false;
			break;
		}
	}

	private void setupFiles() {
		setupHostKeys();
	}

	private void setupHostKeys() {
		// The stored name is chosen before the copies below run: on a fresh install neither file
		// exists yet, so the ecdsa256 name is saved; the CA name is saved only if that file
		// already existed while the key was missing.
		if (!preferences.contains("garnovan.sshserver.HostKeyFilename")) {
			File caCertFile = new File(getFilesDir(), "sshdserver_ca_cert.pub");
			File ecdsa256KeyFile = new File(getFilesDir(), "ecdsa256_key.pem");

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("garnovan.sshserver.HostKeyFilename", caCertFile.exists() ? caCertFile.getName() : ecdsa256KeyFile.getName());
			editor.apply();
		}

		copyRawResource(R.raw.sshdserver_ca_cert, "sshdserver_ca_cert.pub");

		copyRawResource(R.raw.ecdsa256_key, "ecdsa256_key.pem");
		copyRawResource(R.raw.ecdsa384_key, "ecdsa384_key_fix.pem");
	}

	private void observeAppLifecycle()
	{
		ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> onLifecycleChanged(owner, event));
	}
	
	@Override
	public AppMarket createMarket()
	{
		return new PlayStoreTvMarket();
	}

	@Override
	public String getBuildSuffix()
	{
		return getString(R.string.iab_key);
	}

	/**
	 * A listener added while the service is already bound gets an immediate true callback instead
	 * of waiting for the next connect; a listener already in the list, by equals, is ignored.
	 */
	public void addListener(ServiceErrorListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			if (sshService != null) {
				listener.onServiceStateChanged(true, sshService);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLogger.setLevel(Level.ERROR);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		AppCompatDelegate.setDefaultNightMode(StorageUtils.getNightMode(this).value);

		UserDatabase.init(getApplicationContext());
		LogConfig.INSTANCE.init(this, "SftpLog");
		database = Room.databaseBuilder(this, AppDatabase.class, "sftp_log.db").build();
		
		UserDatabase userDatabase = UserDatabase.getInstance();
		// Inserts the default profile whenever userExists("ssh") is false, so this also runs on
		// any launch after that user was removed.
		if (!userDatabase.userExists("ssh")) {
			userDatabase.insertUser(ConnectionProfile.createDefault());
		}

		sessionManager = new SessionManager(this);
		// Every registered listener is notified in list order, true with the service on connect
		// and false with null on disconnect.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mLogger.debug("Service connected");
				SshService.LocalBinder binder = (SshService.LocalBinder) service;
				sshService = binder.getService();
				for (ServiceErrorListener listener : listeners) {
					listener.onServiceStateChanged(true, sshService);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mLogger.debug("Service disconnected");
				sshService = null;
				for (ServiceErrorListener listener : listeners) {
					listener.onServiceStateChanged(false, null);
				}
			}
		};

		// Starting a service here can throw IllegalStateException when the app is not allowed to
		// start one from the background; the power start is then skipped and onCreate continues.
		try {
			if (PreferenceHelper.getBoolean(this, "garnovan.sshserver.StartOnPowerConnected")) {
				// A null receiver only reads the sticky battery intent without registering
				// anything; "plugged" is 0 on battery and -1 if missing, so both count as
				// unplugged.
				Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int plugged = batteryIntent != null ? batteryIntent.getIntExtra("plugged", -1) : -1;
				boolean isPlugged = plugged > 0;
				if (isPlugged) {
					Intent startIntent = new Intent(getApplicationContext(), SshService.class);
					startIntent.putExtra("Event.ServiceStartOnPower", true);
					startSshService(startIntent);
				}
			}
		} catch (IllegalStateException ex) {
			mLogger.error("It seems to be this application is started on boot under Android Oreo");
		}

		// One receiver object serves all three filters; onReceive separates them by action.
		registerReceiver(networkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		registerReceiver(networkReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
		registerReceiver(networkReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

		observeAppLifecycle();
		setupFiles();
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/**
	 * The SFTP log, stored in the Room table "log".
	 */
	public LogDao getEventStore() {
		return database.getLogDao();
	}

	public SshService getSshService() {
		return sshService;
	}
	
	/**
	 * Runs an intent through the same logic as a system broadcast, including lastSsid updates.
	 */
	public void dispatchIntent(Intent intent) {
		networkReceiver.onReceive(getApplicationContext(), intent);
	}

	public void removeListener(ServiceErrorListener listener) {
		listeners.remove(listener);
	}

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		// Last connected SSID, looked up in the stop list once Wifi disconnects.
		private String lastSsid = null;

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifi == null || !wifi.isWifiEnabled()) {
					return;
				}

				boolean startWifi = PreferenceHelper.getBoolean(context, PrefKeys.WIFI_START_ENABLED);
				WifiInfo info = wifi.getConnectionInfo();
				// Without a usable SSID, and none seen connected before, neither the start nor the
				// stop list can be matched, so the broadcast is ignored. A device that has left the
				// network reports no SSID, and the stop list is matched against lastSsid.
				if (NetworkUtils.normalizeSsid(info.getSSID()) == null && lastSsid == null) {
					return;
				}

				NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
				// Only networkInfo of type TYPE_WIFI is handled; any other type returns early.
				if (networkInfo == null || ConnectivityManager.TYPE_WIFI != networkInfo.getType()) {
					return;
				}

				// An exception from isConnected leaves this false, which sends the broadcast to
				// the disconnect branch.
				boolean networkConnected = false;
				try {
					networkConnected = networkInfo.isConnected();
				} catch (Exception ignored) {}
				
				if (networkConnected) {
					lastSsid = NetworkUtils.normalizeSsid(info.getSSID());

					// lastSsid is already updated at this point, so a later disconnect can still
					// match the stop list even though no start is sent now.
					if (sshService != null && sshService.isServerRunning()) {
						return;
					}

					if (startWifi) {
						Set<String> wifiStartSSIDs = PreferenceHelper.getStringSet(getApplicationContext(), "garnovan.sshserver.SaveWifiList");
						if (wifiStartSSIDs.contains(lastSsid)) {
							Intent pushedIntent = new Intent(getApplicationContext(), SshService.class);
							pushedIntent.putExtra("Event.ServiceStartOnWifiDetected", true);
							startSshService(pushedIntent);
						}
					}
				} else {
					// The stop list is also gated by the Wi-Fi start toggle. Example: lastSsid
					// "home" is in the stop list and the network drops, so a stop intent is sent
					// and lastSsid is cleared, meaning repeated disconnect broadcasts send nothing
					// more.
					if (!networkInfo.isConnectedOrConnecting() && startWifi && lastSsid != null) {
						Set<String> wifiStopSSIDs = PreferenceHelper.getStringSet(getApplicationContext(), "garnovan.sshserver.SaveWifiDisconnectedList");
						if (wifiStopSSIDs.contains(lastSsid)) {
							Intent pushedIntent = new Intent(getApplicationContext(), SshService.class);
							// The extra is present with value false; startSshService only checks
							// hasExtra, so this stop request passes its gates the same way a start
							// request does.
							pushedIntent.putExtra("Event.ServiceStartOnWifiDetected", false);
							startSshService(pushedIntent);
							lastSsid = null;
						}
					}
				}
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				if (PreferenceHelper.getBoolean(context, "garnovan.sshserver.StartOnPowerConnected")) {
					Intent pushedIntent = new Intent(getApplicationContext(), SshService.class);
					pushedIntent.putExtra("Event.ServiceStartOnPower", true);
					startSshService(pushedIntent);
				}
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				if (PreferenceHelper.getBoolean(context, "garnovan.sshserver.StartOnPowerDisconnected")) {
					Intent pushedIntent = new Intent(getApplicationContext(), SshService.class);
					pushedIntent.putExtra("Event.ServiceStartOnPower", false);
					startSshService(pushedIntent);
				}
			}
		}
	};

	/**
	 * Binding uses the same intent and happens before the start decision, so a bind can occur even
	 * when nothing is started.
	 */
	public void startSshService(Intent startIntent) {
		if (sshService == null) {
			mLogger.debug("Bind ssh service");
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		boolean haveBatteryExemption = false;
		// From R upward the exemption is assumed; below R it depends on
		// isIgnoringBatteryOptimizations for the package.
		if (AndroidVersion.isAtLeast(Build.VERSION_CODES.R) || powerManager.isIgnoringBatteryOptimizations("net.garnovan.android.sshserver.tv")) {
			haveBatteryExemption = true;
		}

		// Without an exemption the service is only started while the app is in front or for explicit events
		boolean hasExtraUserAction = startIntent.hasExtra("Extra.UserAction");
		if (haveBatteryExemption
			|| resumed
			|| hasExtraUserAction
			|| startIntent.hasExtra("Event.ServiceStartOnBoot")
			|| startIntent.hasExtra("Event.ServiceStartOnWifiDetected")
			|| startIntent.hasExtra("Event.ServerStop")
			|| startIntent.hasExtra("Event.ServiceStartOnPower")) {
			// User and wake-lock setting events cause a start only when the server is already
			// running, which lets them reach a running server without starting a stopped one.
			boolean wasUserEvent = startIntent.hasExtra("Event.UserAdded") || startIntent.hasExtra("Event.UserRemoved") || startIntent.hasExtra("Event.UserChanged") || startIntent.hasExtra("Event.UserActivationChanged") || startIntent.hasExtra("Event.WakeLockSettingChanged");

			// Event.ServerStart appears only in this inner check, so it needs the exemption, a
			// resumed process or Extra.UserAction to get here. Example: below R, without
			// exemption, in the background and carrying only Event.ServerStart, the intent binds
			// the service but starts nothing. Extra.UserAction alone passes the outer check but
			// never starts anything by itself.
			if (startIntent.hasExtra("Event.ServiceStartOnBoot")
				|| startIntent.hasExtra("Event.ServiceStartOnWifiDetected")
				|| startIntent.hasExtra("Event.ServerStart")
				|| startIntent.hasExtra("Event.ServerStop")
				|| startIntent.hasExtra("Event.ServiceStartOnPower")
				|| (wasUserEvent && sshService != null && sshService.isServerRunning())) {
				if (AndroidVersion.isAtLeast(Build.VERSION_CODES.O)) {
					startForegroundService(startIntent);
				} else {
					startService(startIntent);
				}
			}
		}
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound, which is ignored so
	 * repeated calls are harmless. sshService is cleared here because an explicit unbind does not
	 * call onServiceDisconnected, so listeners get no callback from this method.
	 */
	public void unbindSshService() {
		try {
			mLogger.debug("unbind ssh service");
			unbindService(serviceConnection);
		} catch (IllegalArgumentException ignored) {}
		sshService = null;
	}
}
