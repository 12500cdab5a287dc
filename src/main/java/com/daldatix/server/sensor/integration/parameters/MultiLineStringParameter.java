/*
 * Deprecated String parameter that differs from the plain text one only in reporting the
 * MULTILINE_TEXT UI type and in having no JsonTypeInfo annotation.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * A multi-line String local-configuration-parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
public class MultiLineStringParameter extends ConfigurationParameter {
	
	/**
	 * Its arguments carry JsonProperty names, but unlike the other parameter classes this
	 * constructor has no JsonCreator annotation.
	 */
	public MultiLineStringParameter(@JsonProperty("category")String categoryName, @JsonProperty("name")String parameterName, @JsonProperty("displayName")String parameterFriendlyName, @JsonProperty("description")String parameterDescription, @JsonProperty("value")String defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}
	
	/**
	 * Two-argument form for code: a name plus the default text.
	 */
	public MultiLineStringParameter(String parameterName, String defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.MULTILINE_TEXT;
	}

}
