/*
 * Classifies devices by two flags, networking and security.
 */
package com.daldatix.server.sensor.models;

public enum NetworkDeviceType {
    /**
     * No constant sets both flags: UNKNOWN and SNMP set neither, ROUTER and SWITCH only
     * networking, and the rest only security.
     */
    UNKNOWN(false, false),
    SNMP(false, false),
    ROUTER(true, false),
    SWITCH(true, false),
    STANDALONE(false, true),
    SECURITY_GATEWAY(false, true),
    CLUSTER_MEMBER(false, true),
    SECURITY_MANAGEMENT(false, true),
    MDS(false, true),
    CMA(false, true),
    CHASSIS(false, true);

    final boolean isNetworking;
    final boolean isSecurity;

    NetworkDeviceType(boolean isNetworking, boolean isSecurity) {
        this.isNetworking = isNetworking;
        this.isSecurity = isSecurity;
    }

    public boolean isNetworking() {
        return isNetworking;
    }

    public boolean isSecurity() {
        return isSecurity;
    }
}
