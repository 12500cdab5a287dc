/*
 * Deprecated parameter whose value is a TimeSpan; it passes everything to ConfigurationParameter
 * and reports the TIMESPAN UI type.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;
import com.daldatix.time.TimeSpan;

/**
 * A timespan local-configuration-parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
public class TimespanParameter extends ConfigurationParameter {

	/**
	 * This creator succeeds only if Jackson can build a TimeSpan from the "value" property; the
	 * other four properties are plain strings.
	 */
	@JsonCreator
	public TimespanParameter(@JsonProperty("category") String categoryName, @JsonProperty("name") String parameterName, @JsonProperty("displayName") String parameterFriendlyName, @JsonProperty("description") String parameterDescription, @JsonProperty("value") TimeSpan timespanValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, timespanValue);
	}

	/**
	 * Code-side form taking a name and a TimeSpan default.
	 */
	public TimespanParameter(String parameterName, TimeSpan defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.TIMESPAN;
	}
}
