package com.daldatix.io;

import java.net.InetAddress;
import java.util.Vector;

public class TextParsing {

	/**
	 * Scans the given string for IPv4 addresses.
	 * 
	 * @param s
	 *            The string to parse.
	 * @return An array of InetAddress, in the order they were found.
	 */
	public static InetAddress[] extractIps(String s) {
		// The string is split on spaces, tabs and colons, so an address followed by a colon and a
		// port still splits out cleanly.
		String[] parts = s.split("[ \\t\\:]");
		Vector<InetAddress> retval = new Vector<InetAddress>();

		for (String part : parts) {
			String[] addressParts = part.split("\\.");
			if (addressParts.length == 4) {
				try {
					// Only digits and dots pass, so a signed part such as 10.0.0.-1 is skipped rather
					// than looked up as a host name; non-numeric and empty parts make parseInt throw,
					// and the candidate is then skipped silently.
					if (part.matches("[0-9.]+") && Integer.parseInt(addressParts[0]) < 256 && Integer.parseInt(addressParts[1]) < 256
							&& Integer.parseInt(addressParts[2]) < 256 && Integer.parseInt(addressParts[3]) < 256) {
						retval.add(InetAddress.getByName(part));
					}
				} catch (Exception ex) {
				}
			}
		}

		return retval.toArray(new InetAddress[]{});
	}
	
}
