/*
 * Five status constants for security components, including UNKNOWN.
 */
package com.daldatix.deviceintegration.dataobjects;

public enum SecurityComponentStatus {
    ALWAYS_ACTIVE, ACTIVE, INACTIVE, STANDBY, UNKNOWN
}
