/*
 * Abstract base for a user-settable parameter exchanged as JSON through Jackson. The "type"
 * property picks the concrete subclass from the listed names on reading and is written on output,
 * while null fields are left out. Subclasses report their UI type, and the stored value, written
 * as "value", can be turned into a ParameterValue. Equality and hashing use only the category,
 * name, display name and description, never the value.
 */
package com.daldatix.server.params;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.daldatix.server.sensor.integration.parameters.BooleanParameter;
import com.daldatix.server.sensor.integration.parameters.DoubleParameter;
import com.daldatix.server.sensor.integration.parameters.EnumParameter;
import com.daldatix.server.sensor.integration.parameters.IgnoredItemsParameter;
import com.daldatix.server.sensor.integration.parameters.IntegerParameter;
import com.daldatix.server.sensor.integration.parameters.LongParameter;
import com.daldatix.server.sensor.integration.parameters.MultiLineStringParameter;
import com.daldatix.server.sensor.integration.parameters.StringParameter;
import com.daldatix.server.sensor.integration.parameters.TimespanParameter;

import java.io.Serializable;

/**
 * This class represents a generic configuration parameter that the user can establish using the UI.
 * 
 * 
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = StringParameter.class, name = "string"),
		@JsonSubTypes.Type(value = MultiLineStringParameter.class, name = "multiLineString"),
		@JsonSubTypes.Type(value = IntegerParameter.class, name = "integer"),
		@JsonSubTypes.Type(value = LongParameter.class, name = "long"),
		@JsonSubTypes.Type(value = DoubleParameter.class, name = "double"),
		@JsonSubTypes.Type(value = BooleanParameter.class, name = "boolean"),
		@JsonSubTypes.Type(value = TimespanParameter.class, name = "timespan"),
		@JsonSubTypes.Type(value = IgnoredItemsParameter.class, name = "ignoredItems"),
		@JsonSubTypes.Type(value = EnumParameter.class, name = "enum") })
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(value = "uiType", allowGetters = true) // written for the UI, follows from the type on reading
@Deprecated
public abstract class ConfigurationParameter {

	@JsonProperty("category")
	private String categoryName;

	@JsonProperty("name")
	private String parameterName;

	@JsonProperty("displayName")
	private String parameterFriendlyName;

	@JsonProperty("description")
	private String parameterDescription;

	// Protected so subclasses can read and replace it; it may be null, which isNull reports and
	// which leaves "value" out of the JSON.
	@JsonProperty("value")
	protected Object defaultValue;

	public ConfigurationParameter(String categoryName, String parameterName, String parameterFriendlyName,
			String parameterDescription, Object defaultValue) {
				
		this.categoryName = categoryName;
		this.parameterName = parameterName;
		this.parameterFriendlyName = parameterFriendlyName;
		this.parameterDescription = parameterDescription;
		this.defaultValue = defaultValue;
	}

	/**
	 * Convenience constructor that takes the parameter name and its default value. Parameter category, friendly name
	 * and description will be set to null.
	 */
	public ConfigurationParameter(String parameterName, Object defaultValue) {
		// The three null fields are omitted when this object is written as JSON.
		this(null, parameterName, null, null, defaultValue);
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getParameterFriendlyName() {
		return parameterFriendlyName;
	}

	public String getParameterDescription() {
		return parameterDescription;
	}

	// ParameterValue(Object) accepts only String, Integer, Double, Long, Boolean, TimeSpan and
	// Enum values, storing a TimeSpan as milliseconds and an Enum by name; a null value raises
	// NullPointerException and any other class IllegalArgumentException.
	public ParameterValue asParameterValue() {
		return new ParameterValue(defaultValue);
	}

	/**
	 * Return the UI type of the current parameter.
	 */
	public abstract ParameterDefinition.UIType getUiType();

	// Two parameters differing only in value are equal. parameterName is dereferenced without a
	// null check, so it must be non-null on both sides; the other three fields compare
	// null-safely.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConfigurationParameter that = (ConfigurationParameter) o;

		if (categoryName != null ? !categoryName.equals(that.categoryName) : that.categoryName != null) return false;
		if (parameterDescription != null ? !parameterDescription.equals(that.parameterDescription) : that.parameterDescription != null)
			return false;
		if (parameterFriendlyName != null ? !parameterFriendlyName.equals(that.parameterFriendlyName) : that.parameterFriendlyName != null)
			return false;
		if (!parameterName.equals(that.parameterName)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields as equals, so equal parameters hash alike; a null
		// parameterName throws here too.
		int result = categoryName != null ? categoryName.hashCode() : 0;
		result = 31 * result + parameterName.hashCode();
		result = 31 * result + (parameterFriendlyName != null ? parameterFriendlyName.hashCode() : 0);
		result = 31 * result + (parameterDescription != null ? parameterDescription.hashCode() : 0);
		return result;
	}

	// Without @JsonIgnore Jackson would treat this boolean getter as a property and write a "null"
	// field.
	@JsonIgnore
	public boolean isNull() {
		return defaultValue == null;
	}

	// Serializable wrapper for text spanning several lines; equality and hashing are null-safe,
	// and toString gives an empty string for a null text.
	public static class MultiLineString implements Serializable {
		private static final long serialVersionUID = 4190133852050478775L;

		String str;

		public MultiLineString(String str) {
			this.str = str;
		}

		@Override
		public int hashCode() {
			return str == null ? 0 : str.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			MultiLineString other = (MultiLineString) obj;
			if (str == null) {
				if (other.str != null) return false;
			} else if (!str.equals(other.str)) return false;
			return true;
		}

		@Override
		public String toString() {
			if (null == str) {
				return "";
			}
			return str;
		}

	}

	// Example: name "timeout" with value 30 prints "timeout -> 30".
	@Override
	public String toString() {
		return parameterName + " -> " + defaultValue;
	}

}
