package com.daldatix.ssh;

import java.net.SocketAddress;
import java.security.PublicKey;

import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.logging.AbstractLoggingBean;

public class UberSshServerKeyVerifier extends AbstractLoggingBean implements ServerKeyVerifier {

	
	/**
	 * Always returns true.
	 */
	public final boolean isAccepted() {
		return true;
	}
	
	@Override
	public final boolean verifyServerKey(ClientSession sshClientSession, SocketAddress remoteAddress,
			PublicKey serverKey) {
		return true;
	}

}
