/*
 * Holds the read community, retry count and per-request timeout that a v1 session needs, and
 * setters can change each of them. The static from method turns a stored credentials record into
 * this form. A stored version equal to the v2c VERSION constant yields SNMPV2cCredentials, and any
 * other version yields this class. Here getVersion reports VERSION_1.
 */
package com.daldatix.server.snmp;

/**
 * Community credentials for SNMPv1; SNMPV2cCredentials only changes the version.
 */
public class SNMPV1Credentials implements SNMPCredentials, SNMPCommunityStrings {

    private String readCommunity;

    private int retries;

    /**
     * Milliseconds per request.
     */
    private long timeout;

    public SNMPV1Credentials(String readCommunity, int retries, long timeout) {
        this.readCommunity = readCommunity;
        this.retries = retries;
        this.timeout = timeout;
    }

    /**
     * Session credentials from the credentials-store form (read community, retries, timeout; "2c"
     * gives v2c).
     */
    public static SNMPV1Credentials from(com.daldatix.server.utils.ssh.credentials.snmp.SNMPv1Credentials stored) {
        // Calling equals on the constant means a stored record with a null version falls through
        // to v1 instead of throwing.
        if (com.daldatix.server.utils.ssh.credentials.snmp.SNMPv2cCredentials.VERSION.equals(stored.getVersion())) {
            return new SNMPV2cCredentials(stored.getReadCommunity(), stored.getRetries(), stored.getTimeOut());
        }
        return new SNMPV1Credentials(stored.getReadCommunity(), stored.getRetries(), stored.getTimeOut());
    }

    @Override
    public SNMPVersion getVersion() {
        return SNMPVersion.VERSION_1;
    }

    @Override
    public void setReadCommunity(String readCommunity) {
        this.readCommunity = readCommunity;
    }

    @Override
    public String getReadCommunity() {
        return readCommunity;
    }

    @Override
    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getRetries() {
        return retries;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }
}
