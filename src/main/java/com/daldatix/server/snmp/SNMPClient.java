package com.daldatix.server.snmp;

/**
 * Opens started sessions; v1 and v2c over UDP (there is no v3 session).
 */
public class SNMPClient {

    public SNMPSession getSession(String host, int port, SNMPVersion version, SNMPCredentials credentials)
            throws SNMPException {
        SNMPSession session;
        switch (version) {
            case VERSION_1:
                session = new SNMPV1Session(host, port, (SNMPV1Credentials) credentials);
                break;
            case VERSION_2C:
                session = new SNMPV2cSession(host, port, (SNMPV2cCredentials) credentials);
                break;
            default:
                throw new SNMPException("Unsupported SNMP version " + version);
        }
        // Every query needs the transport that start creates.
        session.start();
        return session;
    }
}
