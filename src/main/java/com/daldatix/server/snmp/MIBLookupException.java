package com.daldatix.server.snmp;

/**
 * Extends SNMPException, so catching SNMPException also catches failed name lookups and error
 * responses.
 */
public class MIBLookupException extends SNMPException {
    public MIBLookupException() {
    }

    public MIBLookupException(String message) {
        super(message);
    }

    public MIBLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
