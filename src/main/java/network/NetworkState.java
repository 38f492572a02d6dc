/*
 * Reports whether the device has a connected network by asking the system ConnectivityManager for
 * its active network info; both factories build a new instance on every call, and isAvailable only
 * forwards to isConnected.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected network. */
public class NetworkState {
    private final ConnectivityManager manager;

    private NetworkState(Context context) {
        manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkState getInstance(Context context) { return new NetworkState(context); }

    public static NetworkState from(Context context) { return new NetworkState(context); }

    public boolean isConnected() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false instead of a null dereference.
        return info != null && info.isConnected();
    }

    public boolean isAvailable() { return isConnected(); }
}
