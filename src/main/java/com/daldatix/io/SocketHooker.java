package com.daldatix.io;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Allows users to add custom hooks that translate the address a socket connects to.
 *
 */
public class SocketHooker {
	/**
	 * Just an interface representing a process of translating an address into another IP address that should be
	 * connected to instead.
	 * 
	 *
	 */
	public static interface AddressTranslationChainLink {
		// Accepts the address being connected to. Returns the translated address, or null to leave the decision to the
		// next link.
		public String translateAddress(String address);
	}

	/**
	 * The chain of links to consult with over how to modify an address.
	 */
	static ConcurrentLinkedQueue<AddressTranslationChainLink> chain = new ConcurrentLinkedQueue<AddressTranslationChainLink>();

	/**
	 * Adds another link to the chain of address translators.
	 * 
	 * @param link
	 *            The translator to add.
	 */
	public static void addChainLink(AddressTranslationChainLink link) {
		// New links are appended to the queue, so links added earlier are consulted first.
		chain.add(link);
	}

	/**
	 * Returns the translated address from the first link that returns a non-null result. If no link translates the
	 * address, the original address is returned.
	 * 
	 * @param hostAddress
	 *            The host address to be translated.
	 * @return The modified address.
	 */
	public static String translateAddress(String hostAddress) {
		// The concurrent queue lets links be added while another thread is iterating. The
		// iteration sees a weakly consistent snapshot.
		for (AddressTranslationChainLink link : chain) {
			String response = link.translateAddress(hostAddress);
			if (null != response)
				return response;
		}

		return hostAddress;
	}

	/**
	 * Returns an InetSocketAddress with a modified address.
	 * 
	 * @param endpoint
	 *            The endpoint of the socket to modify.
	 * @return An InetSocketAddress with the modified address. The original endpoint if it is not an InetSocketAddress.
	 */
	public static SocketAddress translateInetSocketAddress(SocketAddress endpoint) {
		if (endpoint instanceof InetSocketAddress) {
			// The target is rebuilt from the numeric host address, so the original host name is
			// not passed to the links. An unresolved InetSocketAddress has no address, so its host
			// name is passed instead, as the HookableSocket constructor does.
			InetSocketAddress address = (InetSocketAddress) endpoint;
			return new InetSocketAddress(translateAddress(address.isUnresolved() ? address.getHostString() : address.getAddress().getHostAddress()),
					address.getPort());
		}

		return endpoint;
	}
}
