/*
 * Looks for a usable network by scanning the device's network interfaces for one that is up and is
 * not loopback.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network to download over.
 */
public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    // True when a network interface other than loopback is up.
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // getNetworkInterfaces may give null, which Collections.list cannot walk. That case
            // and socket errors both end as no network.
            e.printStackTrace();
        }
        return false;
    }
}
