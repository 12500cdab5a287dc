/*
 * Builds one Message per log call and hands it to each registered transport in the order the
 * transports were added.
 */
package com.daldatix.syslog;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A syslog client. Sends entries to a syslog gathering server.
 * 
 */
public class SyslogClient {
	private List<Transport> transports;

	/**
	 * Starts with no transports, so log builds a message but sends it nowhere until addTransport
	 * is called.
	 */
	public SyslogClient() {
		transports = new ArrayList<Transport>();
	}

	public SyslogClient(String serverAddress) throws SocketException, UnknownHostException {
		transports = new ArrayList<Transport>();
		// Sends over UDP to port 514 on the given server.
		transports.add(new UDPTransport(serverAddress));
	}

	public void addTransport(Transport transport) {
		transports.add(transport);
	}

	public void log(Facility facility, Severity severity, String appName, String msgid, StructuredData data, String msg) throws IOException {
		Message message = createMessage(facility, severity, appName, msgid, data, msg);
		// An IOException from one transport ends the loop, so transports added later do not
		// receive this message.
		for (Transport transport : transports) {
			transport.sendMessage(message);
		}
	}

	public Message createMessage(Facility facility, Severity severity, String appName, String msgid, StructuredData data, String msg) {
		return new Message(
				Header.createHeader(facility, severity, appName, msgid),
				data,
				msg);
	}
}
