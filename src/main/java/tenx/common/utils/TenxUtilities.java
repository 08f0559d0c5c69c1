/*
 * Picks the address that RingBC reports as host: the first IPv4 address of the first interface
 * that is up and not loopback, in the order the platform lists them.
 */
package tenx.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class TenxUtilities {

	private TenxUtilities() {
	}

	/**
	 * @return this host's IPv4 address, a non-loopback one where there is one.
	 */
	public static String getIPv4Address() throws SocketException {
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback())
				continue;
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet4Address)
					return address.getHostAddress();
			}
		}
		// This is reached only when no such interface has an IPv4 address.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
