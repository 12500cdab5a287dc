/*
 * Sends each syslog message as one UDP datagram to a host resolved once in the constructor, on
 * port 514 unless another is given.
 */
package com.daldatix.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPTransport implements Transport {
	private int port;
	private DatagramSocket socket;
	private InetAddress server;

	public UDPTransport(String server, int port) throws SocketException, UnknownHostException {
		this.server = InetAddress.getByName(server);
		this.port = port;
		// With no arguments the socket binds to any free local port.
		socket = new DatagramSocket();
	}

	public UDPTransport(String server) throws SocketException, UnknownHostException {
		this(server, 514);
	}

	public void sendMessage(Message message) throws IOException {
		// Gets no length prefix, because the datagram boundary marks where the message ends.
		byte[] data = message.toString().getBytes();
		DatagramPacket packet = new DatagramPacket(data, data.length, server, port);
		socket.send(packet);
	}

	/**
	 * Releases the datagram socket; the transport sends no more after this.
	 */
	public void close() {
		socket.close();
	}
}
