/*
 * Holds three search inputs (filter text, group name and a custom-parameters-only flag), set once
 * in the constructor and returned unchanged by the getters; nothing is checked, so null text or a
 * null group name passes through as given.
 */
package com.daldatix.server.sensor.models.automationpolicy;

public class AutomationPolicySearchCriteria {
    private final String filterText;
    private final String groupName;
    private final boolean customParametersOnly;

    public AutomationPolicySearchCriteria(String filterText, String groupName, boolean customParametersOnly) {
        this.filterText = filterText;
        this.groupName = groupName;
        this.customParametersOnly = customParametersOnly;
    }

    public String getFilterText() {
        return filterText;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isCustomParametersOnly() {
        return customParametersOnly;
    }
}
