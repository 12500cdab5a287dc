package com.daldatix.server.sensor.models.automationpolicy;

/**
 * Defines the different types of alert types in the system. 
 * 
 */
public enum AutomationPolicyItemType {
    
    /**
     * The four severity entries form one group; the entries after them each describe the kind of
     * issue an item raises.
     */
    SEVERITY_CRITICAL("Critical Severity"),    //Part of the severity group
    SEVERITY_ERROR("Error Severity"),          //Part of the severity group
    SEVERITY_WARNING("Warning Severity"),      //Part of the severity group
    SEVERITY_INFORMATION("Informational Severity"),    //Part of the severity group
    CONFIGURATION("Configuration Error or Not Following Best Practice"),   //Item is a configuration item
    CURRENT_OPERATIONAL_ISSUE("Currently Occurring Operational Issue"),  //Item is an operational item indicating something that is already happening
    ANTICIPATED_OPERATIONAL_ISSUE("Anticipated Operational Issue"),   //Item is an operational item indicating something may happen in the future   
    LONG_TERM_MAINTENANCE("Long-Term Maintenance Item"),    //Item for improved maintenance in the long term
    SECURITY("Security-related Issue"),  //Item is security related
    UNDER_UTILIZATION_OF_DALDATIX("Sub-optimal Utilization of daldatix");   //Item is to improve the service's overall use

    /**
     * The text shown to users; it is distinct from name(), which is what valueOf matches.
     */
    String friendlyName;

    private AutomationPolicyItemType(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
