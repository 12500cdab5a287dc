/*
 * SNMP version 2c session, built like SNMPV1Session except that each target is marked version2c.
 */
package com.daldatix.server.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

public class SNMPV2cSession extends AbstractSNMPSession {

    private static final Logger logger = LoggerFactory.getLogger(SNMPV1Session.class);

    private final SNMPV2cCredentials credentials;

    public SNMPV2cSession(String remoteHost, int port, SNMPV2cCredentials credentials)
            throws SNMPException {
        super(remoteHost, port);

        this.credentials = credentials;
    }

    /**
     * Builds a new UDP community target on every call, falling back to the community public when
     * the credentials hold none, and copies retries and timeout from the credentials. Only the
     * version setting differs from SNMPV1Session.
     */
    @Override
    protected Target getTarget() {
        String community = "public";
        if (credentials.getReadCommunity() != null)
            community = credentials.getReadCommunity();
        Target target = new CommunityTarget(new UdpAddress(
                remoteHost + "/" + port),
                new OctetString(community));
        target.setVersion(SnmpConstants.version2c);
        target.setRetries(credentials.getRetries());
        target.setTimeout(credentials.getTimeout());

        return target;
    }
}
