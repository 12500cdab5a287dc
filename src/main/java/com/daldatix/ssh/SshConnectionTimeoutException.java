/*
 * Checked SSH error for a connect attempt that timed out; it keeps the timeout in milliseconds and
 * puts it into the message, where a null timeout would read as "null ms.".
 */
package com.daldatix.ssh;

public class SshConnectionTimeoutException extends SshClientException {

    private static final long serialVersionUID = -6237642376128702102L;

    private Long timeout;

    public SshConnectionTimeoutException(Long timeout) {
        super("Timeout while attempting to connect to device (" + timeout + " ms.), this may be a result of the device being very far away (in terms of network) or a missing firewall rule for allowing Sentrix's traffic (see the User Guide for information on which services to allow). It may also be due to misconfigured reverse DNS settings on the device.");
        this.timeout=timeout;
    }

    public Long getTimeout() {
        return timeout;
    }

}
