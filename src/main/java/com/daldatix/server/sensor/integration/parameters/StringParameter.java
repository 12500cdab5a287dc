/*
 * Deprecated single-line String parameter that reports the TEXT UI type. Its JsonTypeInfo
 * annotation makes Jackson write the subtype name in a "type" property and read it back to choose
 * this class.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * A String local-configuration-parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type")
public class StringParameter extends ConfigurationParameter {
	
	/**
	 * JSON creator mapping category, name, displayName, description and value, in that order, to
	 * the superclass.
	 */
	@JsonCreator
	public StringParameter(@JsonProperty("category") String categoryName, @JsonProperty("name") String parameterName, @JsonProperty("displayName") String parameterFriendlyName, @JsonProperty("description") String parameterDescription, @JsonProperty("value") String defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}
	
	/**
	 * Code-side constructor taking only a name and a default.
	 */
	public StringParameter(String parameterName, String defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.TEXT;
	}

}
