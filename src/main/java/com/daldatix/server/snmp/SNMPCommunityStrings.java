/*
 * Holds the SNMP read community string, with a setter and a getter.
 */
package com.daldatix.server.snmp;

public interface SNMPCommunityStrings {
    void setReadCommunity(String readCommunity);

    String getReadCommunity();
}
