/*
 * Static helpers for the screens: the network check used by NetworkStateReceiver and the
 * no-internet dialogs, the MAC and Android ID sent with an activation, and toasts.
 * isInternetAvailable is the only method that reads the context kept by setContext. The others
 * take their context as a parameter or need none.
 */
package com.bririlia.onechannel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Tools {
    private static Context context;

    /**
     * Must be called before isInternetAvailable, which reads the network state through this
     * context.
     */
    public static void setContext(Context context) {
        Tools.context = context;
    }

    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network, which the tests set to go offline, counts as unavailable, and so
        // does a network that exists but is not connected.
        return info != null && info.isConnected();
    }

    /**
     * The hardware address of the box's first network interface that has one, as AA:BB:CC:DD:EE:FF,
     * or an empty string when there is none.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    // The separator goes before every byte but the first. %02X prints a byte as
                    // two upper-case hex digits, a negative one unsigned (-1 gives FF), so six
                    // bytes give 17 characters.
                    address.append(address.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
