/*
 * Describes one device profile by name and display name, with a map from each configuration
 * parameter to its list of possible string values. The map is not written to JSON directly. Output
 * splits it into a parameter list and a values map keyed by parameter name, and the private
 * creator joins them back by name. setParameterList swaps in a map where every parameter has an
 * empty list. Equality looks only at the two names.
 */
package com.daldatix.server.sensor.models.deviceprofile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.daldatix.server.params.ConfigurationParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceProfileData {

    private final String deviceProfileName;
    private final String deviceProfileDisplayName;
    /**
     * Kept out of JSON directly; it is written as "parameterList" and "possibleValues" and read
     * back from both by the creator.
     */
    @JsonIgnore
    private Map<ConfigurationParameter, List<String>> parametersMap = new HashMap<>();

    /**
     * Starts with an empty, mutable HashMap of parameters. Both names should be non-null, since
     * equals and hashCode call methods on them.
     */
    public DeviceProfileData(
            @JsonProperty("deviceProfileName") String deviceProfileName,
            @JsonProperty("deviceProfileDisplayName") String deviceProfileDisplayName) {
        this.deviceProfileName = deviceProfileName;
        this.deviceProfileDisplayName = deviceProfileDisplayName;
    }

    /**
     * Jackson hands over the parameters and their possible values together, so their order in the
     * JSON does not matter.
     */
    @JsonCreator
    private DeviceProfileData(
            @JsonProperty("deviceProfileName") String deviceProfileName,
            @JsonProperty("deviceProfileDisplayName") String deviceProfileDisplayName,
            @JsonProperty("parameterList") @JsonSetter(nulls = Nulls.AS_EMPTY) List<ConfigurationParameter> params,
            @JsonProperty("possibleValues") @JsonSetter(nulls = Nulls.AS_EMPTY) Map<String, List<String>> possibleValues) {
        this(deviceProfileName, deviceProfileDisplayName);
        // Each parameter takes the values listed under its name, and one missing from
        // possibleValues gets an empty list. For example, parameterList [a, b] with possibleValues
        // {a: [x]} gives a→[x] and b→[]. Values keyed by a name that is not in the list are
        // dropped.
        for (ConfigurationParameter param : params) {
            parametersMap.put(param, possibleValues.getOrDefault(param.getParameterName(), Collections.<String>emptyList()));
        }
    }

    public void setParametersMap(Map<ConfigurationParameter, List<String>> parametersMap) {
        this.parametersMap = parametersMap;
    }

    public Map<ConfigurationParameter, List<String>> getParametersMap() {
        return parametersMap;
    }

    public String getDeviceProfileName() {
        return deviceProfileName;
    }

    public String getDeviceProfileDisplayName() {
        return deviceProfileDisplayName;
    }

    @JsonProperty("parameterList")
    public List<ConfigurationParameter> getParameterList() {
        // Returns a fresh list of the map's keys, in HashMap iteration order.
        return Lists.newArrayList(parametersMap.keySet());
    }

    @JsonProperty("possibleValues")
    public Map<String, List<String>> getPossibleValues() {
        final Map<String, List<String>> output = new HashMap<>();

        // Keys by parameter name, so if two parameters share a name only one of their entries
        // survives.
        for (Map.Entry<ConfigurationParameter, List<String>> entry : parametersMap.entrySet()) {
            output.put(entry.getKey().getParameterName(), entry.getValue());
        }
        return output;
    }

    @JsonProperty("parameterList")
    public void setParameterList(List<ConfigurationParameter> params) {
        // Building a set first collapses duplicate parameters. Each then maps to an empty list,
        // which drops any values held before.
        final HashSet<ConfigurationParameter> hashSet = Sets.newHashSet(params);
        Map<ConfigurationParameter,List<String>> parameterListMap = Maps.asMap(hashSet, new Function<ConfigurationParameter, List<String>>(){
            @Override
            public List<String> apply(ConfigurationParameter input) {
                return Collections.emptyList();
            }
        });
        this.setParametersMap(parameterListMap);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceProfileData that = (DeviceProfileData) o;

        // Parameters are ignored, so two profiles with the same names are equal even when their
        // values differ. This is what counts as a duplicate in DeviceProfileModel's set.
        if (!deviceProfileDisplayName.equals(that.deviceProfileDisplayName)) return false;
        if (!deviceProfileName.equals(that.deviceProfileName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = deviceProfileName.hashCode();
        result = 31 * result + deviceProfileDisplayName.hashCode();
        return result;
    }
}
