/*
 * Deprecated Double parameter: both constructors hand their values to ConfigurationParameter
 * unchanged, and getUiType marks it as DOUBLE for the UI.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * A parameter of type Double
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
public class DoubleParameter extends ConfigurationParameter {
	
	/**
	 * Takes only a name and a default, leaving every other field to the superclass's two-argument
	 * constructor.
	 */
	public DoubleParameter(String parameterName, Double defaultValue) {
		super(parameterName, defaultValue);
	}
	
	/**
	 * JSON creator; the "value" property must bind to a Double.
	 */
	@JsonCreator
	public DoubleParameter(@JsonProperty("category") String categoryName, @JsonProperty("name") String parameterName, @JsonProperty("displayName") String parameterFriendlyName, @JsonProperty("description") String parameterDescription, @JsonProperty("value") Double defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.DOUBLE;
	}
}
