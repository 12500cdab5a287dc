/*
 * Keeps the same community, retries and timeout as SNMPV1Credentials and only reports VERSION_2C
 * as its version.
 */
package com.daldatix.server.snmp;

public class SNMPV2cCredentials extends SNMPV1Credentials {

    public SNMPV2cCredentials(String readCommunity, int retries, long timeout) {
        super(readCommunity, retries, timeout);
    }

    @Override
    public SNMPVersion getVersion() {
        return SNMPVersion.VERSION_2C;
    }
}
