/*
 * Deprecated Long parameter; it adds no state and only tells the UI, through getUiType, to treat
 * the value as LONG.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * A Long local-configuration-parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
public class LongParameter extends ConfigurationParameter {
	
	/**
	 * Used by Jackson; the five JSON properties go to the superclass in the order they appear
	 * here.
	 */
	@JsonCreator
	public LongParameter(@JsonProperty("category") String categoryName, @JsonProperty("name") String parameterName, @JsonProperty("displayName") String parameterFriendlyName, @JsonProperty("description") String parameterDescription, @JsonProperty("value") Long defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}

	/**
	 * For code callers that have only a name and a Long default.
	 */
	public LongParameter(String parameterName, Long defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.LONG;
	}
	
}
