package com.kk.xx.upnp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

/**
 * Addresses of this device on the local network, for URLs that other devices (renderers) open.
 */
public class NetworkAddressProvider {

    /**
     * The first non-loopback address of an interface that is up, or "" when there is none. When
     * UPnP's org.jupnp.network.useInterfaces setting names interfaces, only those count, loopback
     * too, so the URLs point where the UPnP service runs.
     */
    public static String getLocalAddress(boolean useIPv4) {
        String named = System.getProperty("org.jupnp.network.useInterfaces");
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                boolean chosen = named != null && Arrays.asList(named.split(",")).contains(nif.getName());
                if (!nif.isUp() || (named != null ? !chosen : nif.isLoopback())) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if ((address.isLoopbackAddress() && !chosen) || address.isLinkLocalAddress()) {
                        continue;
                    }
                    boolean isIPv4 = address instanceof Inet4Address;
                    if (isIPv4 == useIPv4) {
                        String host = address.getHostAddress();
                        // drop an IPv6 zone suffix such as "%wlan0"
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The MAC address of the named interface as "aa:bb:cc:dd:ee:ff", or "" when it is unknown.
     */
    public static String getHardwareAddress(String interfaceName) {
        try {
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
