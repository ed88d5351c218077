/*
 * Watches Wi-Fi and cellular networks and passes each change to CallService as a
 * foreground-service intent with action NETWORK_AVAILABLE and a boolean isConnected extra.
 * register keeps its callback in a static field so that unregister can later remove it and clear
 * the field.
 */
package org.elletor.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import org.elletor.service.CallService;

public class NetworkMonitor {

    private static ConnectivityManager.NetworkCallback networkCallback;

    public static void register(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A network with either transport matches this request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        // The callback captures context and connectivityManager, so it uses them after register
        // has returned.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i("NetworkMonitor", "Network available");
                Intent intent = new Intent(context, CallService.class);
                intent.setAction("NETWORK_AVAILABLE");
                intent.putExtra("isConnected", true);
                // A network becoming available is always reported as connected.
                context.startForegroundService(intent);
            }

            @Override
            public void onLost(Network network) {
                Log.i("NetworkMonitor", "Network lost");
                Intent intent = new Intent(context, CallService.class);
                intent.setAction("NETWORK_AVAILABLE");
                // Still connected while another network, such as cellular after Wi-Fi, is active.
                Network active = connectivityManager.getActiveNetwork();
                // For example, when the lost network is the active one, or when no network is
                // active, this is false.
                intent.putExtra("isConnected", active != null && !active.equals(network));
                context.startForegroundService(intent);
            }
        };

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    public static void unregister(Context context) {

        // The null check makes unregister a no-op if nothing is registered or it has already been
        // removed.
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
