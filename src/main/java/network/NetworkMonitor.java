/*
 * Turns ConnectivityManager's default-network callbacks into a simple listener interface. register
 * builds one callback per listener, which reports CONNECTED on onAvailable and DISCONNECTED on
 * onLost. The callback is kept in a map so that unregister can find it and remove it from the
 * system. Instances come from the static factory, which can be replaced.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells listeners when the default network comes or goes.
 */
public class NetworkMonitor {

    public enum NetworkState {
        CONNECTED, DISCONNECTED
    }

    public interface NetworkListener {
        void onNetworkChanged(NetworkState state);
    }

    public interface Factory {
        NetworkMonitor get(Context context);
    }

    /**
     * A mutable static, so another Factory can be set in its place; by default it calls the
     * constructor.
     */
    public static Factory factory = NetworkMonitor::new;

    private final ConnectivityManager connectivityManager;
    private final Map<NetworkListener, ConnectivityManager.NetworkCallback> callbacks = new HashMap<>();

    public NetworkMonitor(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void register(NetworkListener listener) {
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable also fires when the default network switches to another one, so
                // CONNECTED can arrive more than once in a row.
                listener.onNetworkChanged(NetworkState.CONNECTED);
            }

            @Override
            public void onLost(Network network) {
                listener.onNetworkChanged(NetworkState.DISCONNECTED);
            }
        };
        // The map holds one callback per listener: registering the same listener again replaces
        // the stored entry, and unregister then removes only the callback stored last.
        callbacks.put(listener, callback);
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public void unregister(NetworkListener listener) {
        ConnectivityManager.NetworkCallback callback = callbacks.remove(listener);
        // A listener that is unknown or already removed is ignored.
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
        }
    }
}
