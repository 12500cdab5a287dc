package com.daldatix.io;

import java.io.IOException;

/**
 * An exception thrown by the proxy module when a problem occurs. Could have a root cause of some other exception.
 *
 */
public class ProxyRelatedIssueException extends IOException {
	private static final long serialVersionUID = -3996115510133980047L;

    public ProxyRelatedIssueException() {
		super();
	}

	public ProxyRelatedIssueException(String message, Throwable cause) {
		// The cause is attached with initCause because this IOException constructor takes only a
		// message.
		super(message);
		initCause(cause);
	}

	public ProxyRelatedIssueException(String message) {
		super(message);
	}

	public ProxyRelatedIssueException(Throwable cause) {
		// The message stays null, and initCause can be called only once per instance.
		initCause(cause);
	}
}
