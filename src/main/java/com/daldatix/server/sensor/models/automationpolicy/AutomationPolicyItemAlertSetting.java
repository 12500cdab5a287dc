/*
 * Lists alert delivery choices, each a uid, display name and description plus three flags for
 * logging to the device, sending an SNMP trap and sending email; shouldAlert reports whether any
 * channel is on.
 */
package com.daldatix.server.sensor.models.automationpolicy;

import com.daldatix.objects.DaldatixEnum;

public enum AutomationPolicyItemAlertSetting implements DaldatixEnum {
    /**
     * Arguments after the description are, in order, log, SNMP trap and email; NEVER is the only
     * constant with all three false, and SNMP_AND_LOG turns on all three, email included.
     */
    NEVER("NEVER", "No Alert",                          "Never send or log any type of alert.",                                             false, false, false),
    LOG_ONLY("LOG_ONLY", "Alert Only",                  "Add to the list of alerts displayed, no SNMP traps or email messages sent.",       true,  false, false),
    EMAIL_ONLY("EMAIL_ONLY", "Email Only",              "Send email messages only.",                                                        false, false, true),
    LOG_AND_SNMP_ONLY("LOG_AND_SNMP_ONLY", "Alert and SNMP Trap Only",  "Add to the list of alerts displayed and send SNMP traps. Emails will not be sent.",true, true,  false),
    LOG_AND_EMAIL_ONLY("LOG_AND_EMAIL_ONLY", "Alert and Email Only",  "Add to the list of alerts displayed and send email messages. SNMP traps will not be sent.", true,  false, true),
    SNMP_AND_EMAIL_ONLY("SNMP_AND_EMAIL_ONLY", "SNMP Trap and Email Only", "Send SNMP traps and emails, do not create an alert in the daldatix device.", false, true, true),
    SNMP_AND_LOG("SNMP_AND_LOG", "SNMP + Email + Log",  "Send SNMP trap and email and add to the list of alerts.",                          true,  true,  true);

    /**
     * Each uid equals its constant's name.
     */
    private String uid;
    private String friendlyName;
    private String description;
    /**
     * Boxed but always set from primitive constructor arguments, so the getters' unboxing never
     * meets null; transient marks them for skipping by serializers that honour the modifier.
     */
    transient Boolean logToDaldatixDevice;
    transient Boolean sendSnmpTrap;
    transient Boolean sendEmail;

    AutomationPolicyItemAlertSetting(String uid, String friendlyName, String description, boolean logToDaldatixDevice,
                                     boolean sendSnmpTrap, boolean sendEmail) {
        this.uid = uid;
        this.friendlyName = friendlyName;
        this.description = description;
        this.logToDaldatixDevice = logToDaldatixDevice;
        this.sendSnmpTrap = sendSnmpTrap;
        this.sendEmail = sendEmail;
    }

    public boolean isLogToDaldatixDevice() {
        return logToDaldatixDevice;
    }

    public boolean isSendSnmpTrap() {
        return sendSnmpTrap;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    /**
     * False only for NEVER, per the constant table.
     */
    public boolean shouldAlert() {
        return isLogToDaldatixDevice() || isSendSnmpTrap() || isSendEmail();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
