/*
 * Sends syslog messages and releases the connection when closed.
 */
package com.daldatix.syslog;

import java.io.IOException;

public interface Transport {
	public void sendMessage(Message message) throws IOException;

	public void close();
}
