package com.daldatix.server.snmp;

/**
 * Checked failure of an SNMP session or query.
 */
public class SNMPException extends Exception {
    private static final long serialVersionUID = 1L;

    public SNMPException() {
    }

    public SNMPException(String message) {
        super(message);
    }

    public SNMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
