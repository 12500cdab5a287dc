/*
 * Deprecated Boolean parameter that forwards its fields to ConfigurationParameter and reports the
 * BOOLEAN UI type.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * A Boolean local-configuration-parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
public class BooleanParameter extends ConfigurationParameter {

	/**
	 * Jackson builds instances through this constructor, mapping the JSON properties category,
	 * name, displayName, description and value onto the superclass arguments in that order.
	 */
	@JsonCreator
	public BooleanParameter(@JsonProperty("category") String categoryName, @JsonProperty("name") String parameterName, @JsonProperty("displayName") String parameterFriendlyName, @JsonProperty("description") String parameterDescription, @JsonProperty("value") Boolean defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}

	/**
	 * Short form for code that supplies only a name and a default value.
	 */
	public BooleanParameter(String parameterName, Boolean defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.BOOLEAN;
	}

}
