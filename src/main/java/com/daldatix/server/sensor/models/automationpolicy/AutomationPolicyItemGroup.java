/*
 * Defines a fixed graph of monitoring-policy groups, each with a label and zero or more parent
 * groups, and answers ancestry questions over it. Only NON_DALDATIX_DEVICE_MONITORING and
 * DALDATIX_DEVICE_MONITORING have no parents and act as roots; every other constant names its
 * parents in its constructor arguments. A constant can have two parents, typically a vendor group
 * and a feature group, so one group can sit in several branches at once. isSubGroupOf walks upward
 * through the parent arrays recursively. An enum constant can only refer to constants declared
 * before it, so the graph has no cycles and the walk always ends.
 */
package com.daldatix.server.sensor.models.automationpolicy;

/**
 * Declaration order, and so values() and ordinal(), does not follow the tree:
 * NETWORK_DEVICE_MONITORING and LOAD_BALANCER_MONITORING come after DALDATIX_DEVICE_MONITORING
 * even though they hang under NON_DALDATIX_DEVICE_MONITORING.
 */
public enum AutomationPolicyItemGroup {
    
    /*
     *  ======================
     *  NON-DALDATIX DEVICE MONITORING    <=== top-level 
     *  ======================
     */
    NON_DALDATIX_DEVICE_MONITORING("Device Monitoring"),

    /*
     * ======================
     * SECURITY DEVICE MONITORING
     * ======================
     */
    SECURITY_DEVICE_MONITORING("Security Device Monitoring", NON_DALDATIX_DEVICE_MONITORING),

    /*
     *  ======================
     *  DALDATIX DEVICE MONITORING	<=== top-level
     *  ======================
     */
    DALDATIX_DEVICE_MONITORING("daldatix Device Monitoring"),

    /*
     * ======================
     * NETWORK DEVICE MONITORING
     * ======================
     */
    NETWORK_DEVICE_MONITORING("Network Device Monitoring", NON_DALDATIX_DEVICE_MONITORING),

    /*
     * ======================
     * LOAD BALANCER MONITORING
     * ======================
     */
    LOAD_BALANCER_MONITORING("Load Balancer Monitoring", NON_DALDATIX_DEVICE_MONITORING),
    
    /*
     * ======================
     * DEVICE TYPES (Non-specific) Monitoring
     * ======================
     */
    HARDWARE_MONITORING("Device Hardware Monitoring", SECURITY_DEVICE_MONITORING),
    /**
     * Each of these hangs directly under SECURITY_DEVICE_MONITORING, so
     * isSubGroupOf(SECURITY_DEVICE_MONITORING) and isSubGroupOf(NON_DALDATIX_DEVICE_MONITORING) are
     * both true for them.
     */
    OPERATING_SYSTEM_MONITORING("Operating System Monitoring", SECURITY_DEVICE_MONITORING),
    FIREWALL_MONITORING("Firewall Monitoring", SECURITY_DEVICE_MONITORING),
    CLUSTER_MONITORING("Cluster Monitoring", SECURITY_DEVICE_MONITORING),
    PERFORMANCE_MONITORING("Performance Monitoring", SECURITY_DEVICE_MONITORING),
    /**
     * Unlike its neighbours, this group's only parent is FIREWALL_MONITORING, so
     * isSubGroupOf(FIREWALL_MONITORING) is true and SECURITY_DEVICE_MONITORING is reached one step
     * later, through FIREWALL_MONITORING.
     */
    COMMUNICATIONS_MONITORING("Inter-device Communications Monitoring", FIREWALL_MONITORING),
    INTEGRATED_IPS_MONITORING("Integrated IPS Monitoring", SECURITY_DEVICE_MONITORING),
    INTEGRATED_AV_MONITORING("Integrated AV Monitoring", SECURITY_DEVICE_MONITORING),
    DYNAMIC_ROUTING_MONITORING("Dynamic Routing Monitoring", SECURITY_DEVICE_MONITORING),
    VPN_MONITORING("VPN Monitoring", SECURITY_DEVICE_MONITORING),
    VOIP_MONITORING("VoIP Support Monitoring", SECURITY_DEVICE_MONITORING),

    THIRD_PARTY_INTEGRATION_MONITORING("Third-party Integration Monitoring", SECURITY_DEVICE_MONITORING),
    SECURE_PRACTICES_MONITORING("Secure Usage Practices Monitoring", SECURITY_DEVICE_MONITORING),

    /*
     * ======================
     * Check Point Monitoring
     * ======================
     */
    CHECK_POINT_DEVICES_MONITORING("Check Point Devices Monitoring", SECURITY_DEVICE_MONITORING),
    /**
     * Two parents, so isSubGroupOf is true both for the feature branch
     * (OPERATING_SYSTEM_MONITORING) and for the vendor branch (CHECK_POINT_DEVICES_MONITORING),
     * and SECURITY_DEVICE_MONITORING is reachable through either. The walk stops at the first path
     * found, so parent order changes only which path is tried first, never the result.
     */
    CHECK_POINT_OPERATING_SYSTEM_MONITORING("Check Point Operating System Monitoring",
        OPERATING_SYSTEM_MONITORING, CHECK_POINT_DEVICES_MONITORING),

    /**
     * Example of a three-step walk:
     * CHECK_POINT_SPLAT_MONITORING.isSubGroupOf(SECURITY_DEVICE_MONITORING) checks
     * CHECK_POINT_OPERATING_SYSTEM_MONITORING, then that group's first parent
     * OPERATING_SYSTEM_MONITORING, whose parent is the target, so it returns true.
     */
    CHECK_POINT_SPLAT_MONITORING("Check Point SecurePlatform-specific Monitoring",
        CHECK_POINT_OPERATING_SYSTEM_MONITORING),
    CHECK_POINT_GAIA_MONITORING("Check Point GAiA-specific Monitoring",
        CHECK_POINT_OPERATING_SYSTEM_MONITORING),
    CHECK_POINT_IPSO_MONITORING("Check Point IPSO-specific Monitoring",
        CHECK_POINT_OPERATING_SYSTEM_MONITORING),
    CHECK_POINT_CROSSBEAM_MONITORING("Check Point Linux On Crossbeam-specific Monitoring",
        CHECK_POINT_OPERATING_SYSTEM_MONITORING),
    
    CHECK_POINT_FIREWALL_MONITORING("Check Point Firewall Monitoring",
        FIREWALL_MONITORING, CHECK_POINT_DEVICES_MONITORING),

    CHECK_POINT_CLUSTER_MONITORING("Check Point Cluster Monitoring",
        CLUSTER_MONITORING, CHECK_POINT_DEVICES_MONITORING),

    CHECK_POINT_PERFORMANCE_MONITORING("Check Point Performance Monitoring",
        PERFORMANCE_MONITORING, CHECK_POINT_DEVICES_MONITORING),

    /**
     * Here the vendor group is listed first and the feature group second, the reverse of most
     * entries; since isSubGroupOf tries every parent, the order changes no answer.
     */
    CHECK_POINT_ADVANCED_ROUTING_MONITORING("Check Point Advanced Routing Monitoring",
        CHECK_POINT_DEVICES_MONITORING, DYNAMIC_ROUTING_MONITORING),

    CHECK_POINT_INTEGRATED_IPS_MONITORING("Check Point IPS Blade or SmartDefense Monitoring",
        CHECK_POINT_DEVICES_MONITORING, INTEGRATED_IPS_MONITORING),

    CHECK_POINT_VPN_MONITORING("Check Point VPN Monitoring", VPN_MONITORING, CHECK_POINT_DEVICES_MONITORING),

    /**
     * It has a single parent, yet it inherits both lineages of CHECK_POINT_FIREWALL_MONITORING, so
     * it is a subgroup of FIREWALL_MONITORING and of CHECK_POINT_DEVICES_MONITORING.
     */
    CHECK_POINT_VSX_MONITORING("Check Point VSX Monitoring", CHECK_POINT_FIREWALL_MONITORING),

    CHECK_POINT_VOIP_MONITORING("Check Point VoIP Support Monitoring",
        VOIP_MONITORING, CHECK_POINT_DEVICES_MONITORING),
    
    /*
     * ======================
     * Juniper ScreenOS Monitoring
     * ======================
     */
    JUNIPER_SCREENOS_DEVICES_MONITORING("Juniper ScreenOS Devices Monitoring", SECURITY_DEVICE_MONITORING),

    JUNIPER_SCREENOS_OPERATING_SYSTEM_MONITORING("Juniper ScreenOS Operating System Monitoring",
        OPERATING_SYSTEM_MONITORING, JUNIPER_SCREENOS_DEVICES_MONITORING),

    JUNIPER_SCREENOS_FIREWALL_MONITORING("Juniper ScreenOS Firewall Monitoring",
        FIREWALL_MONITORING, JUNIPER_SCREENOS_DEVICES_MONITORING),

    JUNIPER_SCREENOS_CLUSTER_MONITORING("Juniper ScreenOS Cluster Monitoring",
        CLUSTER_MONITORING, JUNIPER_SCREENOS_DEVICES_MONITORING),

    JUNIPER_SCREENOS_PERFORMANCE_MONITORING("Juniper ScreenOS Performance Monitoring",
        PERFORMANCE_MONITORING, JUNIPER_SCREENOS_DEVICES_MONITORING),

    JUNIPER_SCREENOS_ADVANCED_ROUTING_MONITORING("Juniper ScreenOS Advanced Routing Monitoring",
        JUNIPER_SCREENOS_DEVICES_MONITORING, DYNAMIC_ROUTING_MONITORING),

    JUNIPER_SCREENOS_INTEGRATED_IPS_MONITORING("Juniper ScreenOS IPS Monitoring", 
        JUNIPER_SCREENOS_DEVICES_MONITORING, INTEGRATED_IPS_MONITORING),

    JUNIPER_SCREENOS_VPN_MONITORING("Juniper ScreenOS VPN Monitoring",
        VPN_MONITORING, JUNIPER_SCREENOS_DEVICES_MONITORING),

    JUNIPER_SCREENOS_VOIP_MONITORING("Juniper ScreenOS VoIP Support Monitoring",
        VOIP_MONITORING, JUNIPER_SCREENOS_DEVICES_MONITORING),    

    /*
     * ======================
     * Juniper Junos Monitoring
     * ======================
     */
    JUNIPER_JUNOS_DEVICES_MONITORING("Juniper Junos Devices Monitoring", SECURITY_DEVICE_MONITORING),

    JUNIPER_JUNOS_OPERATING_SYSTEM_MONITORING("Juniper Junos Operating System Monitoring",
        OPERATING_SYSTEM_MONITORING, JUNIPER_JUNOS_DEVICES_MONITORING),

    JUNIPER_JUNOS_FIREWALL_MONITORING("Juniper Junos Firewall Monitoring",
        FIREWALL_MONITORING, JUNIPER_JUNOS_DEVICES_MONITORING),

    JUNIPER_JUNOS_CLUSTER_MONITORING("Juniper Junos Cluster Monitoring",
        CLUSTER_MONITORING, JUNIPER_JUNOS_DEVICES_MONITORING),

    JUNIPER_JUNOS_PERFORMANCE_MONITORING("Juniper Junos Performance Monitoring",
        PERFORMANCE_MONITORING, JUNIPER_JUNOS_DEVICES_MONITORING),

    JUNIPER_JUNOS_ADVANCED_ROUTING_MONITORING("Juniper Junos Advanced Routing Monitoring",
        JUNIPER_JUNOS_DEVICES_MONITORING, DYNAMIC_ROUTING_MONITORING),

    JUNIPER_JUNOS_INTEGRATED_IPS_MONITORING("Juniper Junos IPS Monitoring", 
        JUNIPER_JUNOS_DEVICES_MONITORING, INTEGRATED_IPS_MONITORING),

    JUNIPER_JUNOS_VPN_MONITORING("Juniper Junos VPN Monitoring",
        VPN_MONITORING, JUNIPER_JUNOS_DEVICES_MONITORING),

    JUNIPER_JUNOS_VOIP_MONITORING("Juniper Junos VoIP Support Monitoring",
        VOIP_MONITORING, JUNIPER_JUNOS_DEVICES_MONITORING),    
    
    /*
     * ======================
     * Fortinet FortiOS Monitoring
     * ======================
     */
    FORTINET_FORTIOS_DEVICES_MONITORING("Fortinet FortiOS Devices Monitoring",SECURITY_DEVICE_MONITORING),

    FORTINET_FORTIOS_OPERATING_SYSTEM_MONITORING("Fortinet FortiOS Operating System Monitoring",
        OPERATING_SYSTEM_MONITORING, FORTINET_FORTIOS_DEVICES_MONITORING),

    FORTINET_FORTIOS_FIREWALL_MONITORING("Fortinet FortiOS Firewall Monitoring",
        FIREWALL_MONITORING, FORTINET_FORTIOS_DEVICES_MONITORING),

    FORTINET_FORTIOS_CLUSTER_MONITORING("Fortinet FortiOS Cluster Monitoring",
        CLUSTER_MONITORING, FORTINET_FORTIOS_DEVICES_MONITORING),

    FORTINET_FORTIOS_PERFORMANCE_MONITORING("Fortinet FortiOS Performance Monitoring",
        PERFORMANCE_MONITORING, FORTINET_FORTIOS_DEVICES_MONITORING),

    FORTINET_FORTIOS_ADVANCED_ROUTING_MONITORING("Fortinet FortiOS Advanced Routing Monitoring",
        FORTINET_FORTIOS_DEVICES_MONITORING, DYNAMIC_ROUTING_MONITORING),

    FORTINET_FORTIOS_INTEGRATED_IPS_MONITORING("Fortinet FortiOS IPS Monitoring", 
        FORTINET_FORTIOS_DEVICES_MONITORING, INTEGRATED_IPS_MONITORING),

    FORTINET_FORTIOS_INTEGRATED_AV_MONITORING("Fortinet FortiOS AV Monitoring", 
        FORTINET_FORTIOS_DEVICES_MONITORING, INTEGRATED_AV_MONITORING),  
    
    FORTINET_FORTIOS_VPN_MONITORING("Fortinet FortiOS VPN Monitoring",
        VPN_MONITORING, FORTINET_FORTIOS_DEVICES_MONITORING),

    FORTINET_FORTIOS_VOIP_MONITORING("Fortinet FortiOS VoIP Support Monitoring",
        VOIP_MONITORING, FORTINET_FORTIOS_DEVICES_MONITORING),     

    /*
     * ======================
     * Crossbeam XOS Monitoring
     * ======================
     */
    CROSSBEAM_XOS_DEVICES_MONITORING("Crossbeam XOS Devices Monitoring",SECURITY_DEVICE_MONITORING),

    /**
     * Sits under the operating-system branch, so isSubGroupOf(OPERATING_SYSTEM_MONITORING) is true
     * for it, as it is for the vendor-specific operating-system groups.
     */
    CROSSBEAM_XOS_VAP_MONITORING("Crossbeam XOS VAP Monitoring",
        OPERATING_SYSTEM_MONITORING, CROSSBEAM_XOS_DEVICES_MONITORING),

    /*
     * ======================
     * Network devices
     * ======================
     */
    CISCO_IOS_DEVICES_MONITORING("Cisco IOS Devices Monitoring", NETWORK_DEVICE_MONITORING),
    /**
     * Like CISCO_IOS_DEVICES_MONITORING, this reaches NON_DALDATIX_DEVICE_MONITORING only through
     * NETWORK_DEVICE_MONITORING, so isSubGroupOf(SECURITY_DEVICE_MONITORING) is false for both.
     */
    CISCO_ASA_DEVICES_MONITORING("Cisco ASA Devices Monitoring", NETWORK_DEVICE_MONITORING),
    
    /*
     * ======================
     * Load balancers
     * ======================
     */
    F5_BIG_IP_MONITORING("F5 BIG-IP Monitoring", LOAD_BALANCER_MONITORING),
    /**
     * Both load-balancer groups have the single ancestor chain LOAD_BALANCER_MONITORING, then
     * NON_DALDATIX_DEVICE_MONITORING.
     */
    F5_LOGLINE_MONITORING("F5 Log Lines Monitoring", LOAD_BALANCER_MONITORING),
    
    /*
     *  ======================
     *  RULE ENGINE MONITORING
     *  ======================
     */
    RULE_ENGINE_MONITORING("Rule Engine Monitoring", NON_DALDATIX_DEVICE_MONITORING),
    
    /*
     *  ======================
     *  GENERAL
     *  ======================
     */
    DEVICE_COMPLIANCE_ASSURANCE("Device Compliance Assurance", SECURITY_DEVICE_MONITORING);

    
    /**
     * Human-readable label returned by getGroupName; isSubGroupOf does not use it, since it
     * compares constants by identity.
     */
    String groupName;
    /**
     * Holds direct parents only, in constructor-argument order. It is empty for the two root
     * groups and never null once the constructor has run.
     */
    AutomationPolicyItemGroup[] parentGroups; // can be more than one so we can create overlapping trees rather than just the simple tree structure of a hierarchy. 

    private AutomationPolicyItemGroup(String groupName, AutomationPolicyItemGroup ... parentGroups ) {
        // A constant written with just a name gets an empty varargs array, not null; the null
        // branch applies only when a null array is passed explicitly.
        if (null != parentGroups) {
            this.parentGroups = parentGroups;
        } else {
            this.parentGroups = new AutomationPolicyItemGroup[0];
        }
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Returns the stored array itself, holding direct parents only; callers that need all
     * ancestors must use isSubGroupOf or walk the arrays recursively.
     */
    public AutomationPolicyItemGroup[] getParentGroups() {
        return this.parentGroups;
    }

    /**
     * This is a strict ancestry test. X.isSubGroupOf(X) is false, since no group can reach itself.
     * Roots return false for every argument, and a null argument matches no parent, so the result
     * is false.
     */
    public boolean isSubGroupOf(AutomationPolicyItemGroup grp) {
        // Depth-first: each direct parent is compared by identity, then searched recursively
        // before the next parent is tried. A group reachable along several paths may be visited
        // more than once, which only costs time because the graph is small and acyclic.
        for (AutomationPolicyItemGroup directParent : this.parentGroups) {
            if (directParent == grp) {
                return true;
            } else if (directParent.isSubGroupOf(grp)) {
                return true;
            }
        }

        // Reached only after every parent and all of its ancestors failed to match.
        return false;
    }
}
