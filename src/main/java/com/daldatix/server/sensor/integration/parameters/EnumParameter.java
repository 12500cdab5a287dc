package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

/**
 * An enum-value parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type")
public class EnumParameter extends ConfigurationParameter {

	/**
	 * value is read by DaldatixEnumDeserializer, so it must be an object holding type and value
	 * fields.
	 */
	@JsonCreator
	public EnumParameter(@JsonProperty("category") String categoryName, @JsonProperty("name") String parameterName, @JsonProperty("displayName") String parameterFriendlyName, @JsonProperty("description") String parameterDescription,
			@JsonDeserialize(using=DaldatixEnumDeserializer.class) @JsonProperty("value") Object defaultValue) {
		super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
	}

	public EnumParameter(String parameterName, Object defaultValue) {
		super(parameterName, defaultValue);
	}

	@Override
	public ParameterDefinition.UIType getUiType() {
		return ParameterDefinition.UIType.ENUM;
	}
}
