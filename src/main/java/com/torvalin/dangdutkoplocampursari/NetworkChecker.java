package com.torvalin.dangdutkoplocampursari;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: some interface other than loopback is up and holds an
 * address that is neither loopback nor link-local (what a connected Wi-Fi or mobile network has).
 */
class NetworkChecker {
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                // isUp and isLoopback can throw SocketException, which ends the search with false.
                if (ni.isUp() && !ni.isLoopback()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        // Link-local addresses such as fe80:: appear even without a real network,
                        // so they do not count.
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to look at.
        }
        return false;
    }
}
