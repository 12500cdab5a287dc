/*
 * Names two monitoring levels, Standard and Advanced, with no data attached.
 */
package com.daldatix.server.sensor.models;

public enum MonitoringType {
    Standard,
    Advanced
}
