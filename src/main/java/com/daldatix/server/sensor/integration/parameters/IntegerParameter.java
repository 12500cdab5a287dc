/*
 * Deprecated Integer parameter whose constructors delegate straight to ConfigurationParameter and
 * whose UI type is INTEGER.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * A parameter of type Int
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
public class IntegerParameter extends ConfigurationParameter {
	/**
	 * Deserialization entry point: Jackson passes the JSON fields category, name, displayName,
	 * description and value, with value bound as an Integer.
	 */
	@JsonCreator
	public IntegerParameter(@JsonProperty("category")String categoryName, @JsonProperty("name")String parameterName, @JsonProperty("displayName")String parameterFriendlyName, @JsonProperty("description")String parameterDescription, @JsonProperty("value")Integer defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}

	/**
	 * Programmatic form taking just a name and an Integer default.
	 */
	public IntegerParameter(String parameterName, Integer defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.INTEGER;
	}
}
