/*
 * Pairs an item name with a manual remediation text. Only the static factory sets the fields;
 * there are no setters, and the implicit public constructor leaves both null.
 */
package com.daldatix.server.sensor.automationpolicy;

public class RemediationInfo {

    private String itemName;
    private String manualRemediationDescription;

    public static RemediationInfo generateManualRemediationOnly(String itemName, String manualRemediationDescription) {
        RemediationInfo info = new RemediationInfo();
        info.itemName = itemName;
        info.manualRemediationDescription = manualRemediationDescription;
        return info;
    }

    public String getManualRemediationDescription() {
        return manualRemediationDescription;
    }

    public String getItemName() {
        return itemName;
    }
}
