/*
 * Contract for a named component reporting its lifecycle state and health.
 */
package com.daldatix.service;

public interface Service {
    public String name();
    public ServiceState state();
    public boolean isHealthy();
}
