package com.bririlia.onechannel.data.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririlia.onechannel.util.Tools;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered for CONNECTIVITY_ACTION, it tells its listeners whether the network is up after each
 * change. The sticky broadcast that Android delivers at registration is not a change and is
 * ignored.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private final Set<NetworkStateReceiverListener> listeners = new HashSet<>();

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        boolean available = Tools.isInternetAvailable();
        for (NetworkStateReceiverListener listener : listeners) {
            if (available) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }
}
