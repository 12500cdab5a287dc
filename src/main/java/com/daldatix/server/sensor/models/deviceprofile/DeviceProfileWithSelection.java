/*
 * Adds to a device profile a map from each parameter definition to a list of strings.
 */
package com.daldatix.server.sensor.models.deviceprofile;

import com.daldatix.server.params.ParameterDefinition;

import java.util.List;
import java.util.Map;

public interface DeviceProfileWithSelection extends DeviceProfile {
    Map<ParameterDefinition, List<String>> getParameterDefinitionsWithPossibleValues();
}
