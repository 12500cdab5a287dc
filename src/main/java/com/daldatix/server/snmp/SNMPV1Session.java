/*
 * SNMP version 1 session that turns its credentials into a UDP community target for
 * AbstractSNMPSession.
 */
package com.daldatix.server.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

public class SNMPV1Session extends AbstractSNMPSession {

    private static final Logger logger = LoggerFactory.getLogger(SNMPV1Session.class);

    private final SNMPV1Credentials credentials;

    public SNMPV1Session(String remoteHost, int port, SNMPV1Credentials credentials)
            throws SNMPException {
        super(remoteHost, port);

        this.credentials = credentials;
    }

    /**
     * Builds a new target on each call at remoteHost/port, using the read community or public when
     * that is null. It copies retries and timeout from the credentials, so later changes to the
     * credentials apply to the next request.
     */
    @Override
    protected Target getTarget() {
        String community = "public";
        if (credentials.getReadCommunity() != null)
            community = credentials.getReadCommunity();
        Target target = new CommunityTarget(new UdpAddress(
                remoteHost + "/" + port),
                new OctetString(community));
        target.setVersion(SnmpConstants.version1);
        target.setRetries(credentials.getRetries());
        target.setTimeout(credentials.getTimeout());

        return target;
    }
}
