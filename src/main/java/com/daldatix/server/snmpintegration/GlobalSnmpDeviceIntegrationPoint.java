package com.daldatix.server.snmpintegration;

import com.daldatix.server.snmp.SNMPClient;
import com.daldatix.server.snmp.SNMPCredentials;
import com.daldatix.server.snmp.SNMPException;
import com.daldatix.server.snmp.SNMPSession;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base for device queries: opens one SNMP session in the constructor and keeps the host string for
 * logging.
 */
public class GlobalSnmpDeviceIntegrationPoint {
		
	// session used by subclasses to query the device
	protected final SNMPSession session;
	
	private final String hostAddress;
	
	public GlobalSnmpDeviceIntegrationPoint(final String hostAddress, int snmpPort, SNMPCredentials credentials) throws SNMPException {
		SNMPClient client = new SNMPClient();
		
		// The version is taken from the credentials, so the credentials decide which protocol the
		// session speaks.
		this.session = client.getSession(hostAddress, snmpPort, credentials.getVersion(), credentials);
		this.hostAddress = hostAddress;
	}
	
	public InetAddress getMainIp() throws UnknownHostException {
		// Resolves the stored host string on every call, so a host name may need a lookup each
		// time a log line is built.
		return InetAddress.getByName(hostAddress);
	}
	
	/**
	 * A method to help out subclasses with creating log messages - specifically the ip address of the host which is being operated on.  
	 * @param format
	 * @param args
	 * @return
	 */
	protected String prepareLogMessage(String format, Object ... args) {
		// Logging must not fail when the host cannot be resolved, so the prefix falls back to
		// "unknown".
		String host = "unknown";
		try {
			host = getMainIp().getHostAddress();
		} catch (UnknownHostException e) {
			// host remains "unknown"
		}
		
		return String.format("%s: %s", host, String.format(format, args));
	}
	
	public void close() {
		this.session.close();
	}
}
