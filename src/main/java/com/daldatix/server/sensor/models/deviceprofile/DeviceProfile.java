/*
 * Getter-only contract for a device profile's name, display name and set of parameter definitions.
 */
package com.daldatix.server.sensor.models.deviceprofile;

import com.daldatix.server.params.ParameterDefinition;

import java.util.Set;

public interface DeviceProfile {
    String getName();
    String getDisplayName();
    Set<ParameterDefinition> getParameterDefinitions();
}
