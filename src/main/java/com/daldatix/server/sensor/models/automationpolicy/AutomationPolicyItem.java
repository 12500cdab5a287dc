/*
 * Models one automation policy item: immutable names, group, description and type flags, plus a
 * read-only map of its parameter definitions keyed by name. The constructor derives an alert
 * severity from the severity flag in the type set and picks a default alert setting from it unless
 * one is supplied. It then adds the custom-notes, alert-setting and severity parameters wherever
 * the caller left them out. Equality and hashing use the names, group, description and type, never
 * the parameters.
 */
package com.daldatix.server.sensor.models.automationpolicy;

import com.google.common.collect.Sets;
import com.daldatix.server.params.ParameterDefinition;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import scala.Option;

public class AutomationPolicyItem {

    private static final String BASIC_SETTINGS_STRING = "Basic Settings";
	public static final String SEVERITY_PARAMETER_NAME = "ALERT_SEVERITY_SETTING";
	public static final String ALERT_PARAMETER_NAME = "ALERT_SETTING";

	/**
	 * Shared by every item that receives no custom-notes definition of its own.
	 */
	public static final ParameterDefinition CUSTOMIZED_NOTE_PARAMETER  = new ParameterDefinition(
        "CUSTOMIZED_ALERT_NOTES",
        "Custom Settings",
        "Customized Notes For Alert", 
        "The notes entered in this field will be added to any alert issued under this signature.",
        ParameterDefinition.UIType.MULTILINE_TEXT, "");

	private final EnumSet<AutomationPolicyItemType> type;
    private final String friendlyName;
    private final AutomationPolicyItemGroup group;
    private final String description;
    private final String uniqueName;
	private final Map<String, ParameterDefinition> parameters;

    /**
     * Passes an empty Option, so the default alert setting is derived from the severity.
     */
    public AutomationPolicyItem(EnumSet<AutomationPolicyItemType> type, String uniqueName, String friendlyName,
                                AutomationPolicyItemGroup group, String description, ParameterDefinition... parameters) {
        this(type, uniqueName, friendlyName, group, description, Sets.newHashSet(parameters), Option.apply((AutomationPolicyItemAlertSetting) null));
    }

    /**
     * The type set must hold a severity flag, otherwise getAlertSeverity throws a RuntimeException
     * after the plain fields are set and before any parameter is built.
     */
    public AutomationPolicyItem(EnumSet<AutomationPolicyItemType> type, String uniqueName, String friendlyName,
                                AutomationPolicyItemGroup group, String description, Set<ParameterDefinition> parameters, Option<AutomationPolicyItemAlertSetting> defaultAction) {
        this.type = type;
        this.uniqueName = uniqueName;
        this.friendlyName = friendlyName;
        this.group = group;
        this.description = description;

        AlertSeverity associatedAlertSeverity = getAlertSeverity(type);
        AutomationPolicyItemAlertSetting defaultAlertSetting = defaultAction.isDefined() ? defaultAction.get() : getDefaultAutomationPolicyItemAlertSetting(associatedAlertSeverity);

		// Make sure settings that are global for all automation policy items exist
		Map<String, ParameterDefinition> parametersVerified = parameters.stream().collect(Collectors.toMap(ParameterDefinition::getName, definition -> definition));
		// putIfAbsent keeps any caller definition that already uses one of these three names, so
		// only missing ones get the generated defaults.
		parametersVerified.putIfAbsent(CUSTOMIZED_NOTE_PARAMETER.getName(), CUSTOMIZED_NOTE_PARAMETER);
		parametersVerified.putIfAbsent(ALERT_PARAMETER_NAME, generateAlertSettingsParameter(defaultAlertSetting));
		parametersVerified.putIfAbsent(AutomationPolicyItem.SEVERITY_PARAMETER_NAME, generateSeverityParameter(associatedAlertSeverity));
		this.parameters = Collections.unmodifiableMap(parametersVerified);
    }

    /**
     * CRITICAL or ERROR gives SNMP_AND_LOG; anything else, including WARN, INFO or null, gives
     * LOG_ONLY.
     */
    public static AutomationPolicyItemAlertSetting getDefaultAutomationPolicyItemAlertSetting(AlertSeverity associatedAlertSeverity) {
        return (AlertSeverity.CRITICAL.equals(associatedAlertSeverity) || AlertSeverity.ERROR.equals(associatedAlertSeverity)) ?
                AutomationPolicyItemAlertSetting.SNMP_AND_LOG : AutomationPolicyItemAlertSetting.LOG_ONLY;
    }

    public EnumSet<AutomationPolicyItemType> getType() {
        return type;
    }

    public AlertSeverity getAssociatedAlertSeverity() {
        // Recomputed from the type flags on every call rather than stored.
        return getAlertSeverity(type);
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public AutomationPolicyItemGroup getGroup() {
        return group;
    }

    public String getDescription() {
        return description;
    }

	public Map<String, ParameterDefinition> getParameters() {
        return parameters;
    }

    /**
     * True when any of the four category flags is present; severity flags play no part.
     */
    public boolean isPreemptive() {
        return type.contains(AutomationPolicyItemType.ANTICIPATED_OPERATIONAL_ISSUE)
                || type.contains(AutomationPolicyItemType.CONFIGURATION)
                || type.contains(AutomationPolicyItemType.LONG_TERM_MAINTENANCE)
                || type.contains(AutomationPolicyItemType.SECURITY);
    }
    
    /**
     * Parameters are left out of the comparison, so two items differing only in parameters are
     * equal; description, friendlyName and uniqueName must be non-null or this throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutomationPolicyItem that = (AutomationPolicyItem) o;

        if (!description.equals(that.description)) return false;
        if (!friendlyName.equals(that.friendlyName)) return false;
        if (group != that.group) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (!uniqueName.equals(that.uniqueName)) return false;

        return true;
    }

    /**
     * Combines the same five fields as equals with multiplier 31, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + friendlyName.hashCode();
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + description.hashCode();
        result = 31 * result + uniqueName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AutomationPolicyItem{" +
                "uniqueName='" + uniqueName + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                '}';
    }

    /**
     * Checks from most to least severe, so a set holding both SEVERITY_CRITICAL and
     * SEVERITY_WARNING resolves to CRITICAL.
     */
    private AlertSeverity getAlertSeverity(EnumSet<AutomationPolicyItemType> type) {
        final AlertSeverity associatedAlertSeverity;
        if (type.contains(AutomationPolicyItemType.SEVERITY_CRITICAL)) {
            associatedAlertSeverity = AlertSeverity.CRITICAL;
        } else if (type.contains(AutomationPolicyItemType.SEVERITY_ERROR)) {
            associatedAlertSeverity = AlertSeverity.ERROR;
        } else if (type.contains(AutomationPolicyItemType.SEVERITY_WARNING)) {
            associatedAlertSeverity = AlertSeverity.WARN;
        } else if (type.contains(AutomationPolicyItemType.SEVERITY_INFORMATION)) {
            associatedAlertSeverity = AlertSeverity.INFO;
        } else {
            throw new RuntimeException("Unknown severity.");
        }
        return associatedAlertSeverity;
    }

	/**
	 * Builds the severity parameter as an ENUM input under Basic Settings whose default is the
	 * derived severity.
	 */
	private ParameterDefinition generateSeverityParameter(AlertSeverity severity) {
		return new ParameterDefinition(
				AutomationPolicyItem.SEVERITY_PARAMETER_NAME,
				BASIC_SETTINGS_STRING,
				"Alert Severity",
				"The alert's severity setting of a specific automation policy item or a specific object under a specific automation policy item.",
				ParameterDefinition.UIType.ENUM,
				severity);
	}

	/**
	 * Same shape as the severity parameter, defaulting to the chosen alert setting.
	 */
	private ParameterDefinition generateAlertSettingsParameter(AutomationPolicyItemAlertSetting alertSetting) {
		return new ParameterDefinition(
				AutomationPolicyItem.ALERT_PARAMETER_NAME,
				BASIC_SETTINGS_STRING,
				"Automation Policy Item Alert",
				"The alert or log setting of a specific automation policy item or a specific object under a specific automation policy item.",
				ParameterDefinition.UIType.ENUM,
				alertSetting);
	}
}
