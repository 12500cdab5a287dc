/*
 * SNMP connection settings: the protocol version, plus a settable retry count and timeout.
 */
package com.daldatix.server.snmp;

public interface SNMPCredentials {

    SNMPVersion getVersion();

    void setRetries(int retries);

    void setTimeout(long timeout);

    int getRetries();

    long getTimeout();
}
