/*
 * Implements the Apache SSHD server key check by rejecting every server host key, so no session it
 * is used for passes host key verification.
 */
package com.daldatix.ssh;

import java.net.SocketAddress;
import java.security.PublicKey;

import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.logging.AbstractLoggingBean;

public class UberSshServerKeyVerifier extends AbstractLoggingBean implements ServerKeyVerifier {

	
	/**
	 * Always returns false: no host key is accepted.
	 */
	public final boolean isAccepted() {
		return false;
	}
	
	@Override
	public final boolean verifyServerKey(ClientSession sshClientSession, SocketAddress remoteAddress,
			PublicKey serverKey) {
		return false;
	}

}
