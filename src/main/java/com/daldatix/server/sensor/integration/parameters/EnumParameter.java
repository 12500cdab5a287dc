package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableMap;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;

import java.util.Map;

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

	/**
	 * Writes value as the {type, value} object that DaldatixEnumDeserializer reads back.
	 */
	@JsonProperty("value")
	private Map<String, String> getEnumValue() {
		return isNull() ? null : ImmutableMap.of("type", ((Enum<?>) defaultValue).getDeclaringClass().getSimpleName(), "value", ((Enum<?>) defaultValue).name());
	}
}
