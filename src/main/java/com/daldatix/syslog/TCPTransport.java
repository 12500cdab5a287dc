/*
 * Sends syslog messages over one TCP socket opened in the constructor. Each message is framed as
 * its byte length in decimal, a space, then the message bytes.
 */
package com.daldatix.syslog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class TCPTransport implements Transport {
	private Socket socket;

	public TCPTransport(String server, int port) throws IOException {
		socket = new Socket(server, port);
	}
	
	public TCPTransport(String server) throws IOException {
		this(server, 514);
	}

	/**
	 * Errors raised while closing the socket are ignored.
	 */
	public void close() {
		try {
			socket.close();
		} catch(IOException ioe) {}
	}

	public void sendMessage(Message message) throws IOException {
		// getBytes uses the platform default charset, and the length prefix counts these bytes, so
		// "ab" is sent as "2 ab".
		byte[] data = message.toString().getBytes();

		String length = Integer.toString(data.length) + ' '; 
		byte[] send = length.getBytes();
		
		OutputStream output = socket.getOutputStream();

		output.write(send);
		output.write(data);
	}
	
	/**
	 * Sends two messages: the first has no structured data and prints "-", the second carries the
	 * origin element.
	 */
	public static void main(String[] args) throws IOException {
		SyslogClient syslog = new SyslogClient();
		syslog.addTransport(new TCPTransport("syslog.example", 6514));
		
		StructuredData data = new StructuredData();
		SDElement element = new SDElement("origin");
		element.addSDParam(new SDParam("software", "test"));
		data.addElement(element);

		syslog.log(Facility.KERNEL, Severity.CRITICAL, "tls", "test", null, "we are testing TCPTransport");
		syslog.log(Facility.KERNEL, Severity.CRITICAL, "tls", "test", data, "we are testing TCPTransport with data");
	}
}
