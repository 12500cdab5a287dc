/*
 * Lifecycle stages a Service reports, from NEW through TERMINATED or FAILED.
 */
package com.daldatix.service;

public enum ServiceState {
    NEW,
    STARTING,
    RUNNING,
    STOPPING,
    FAILED,
    TERMINATED,
}
