/*
 * Deprecated parameter holding an AutomationPolicyItemIgnoredItemsSetting. Both constructors pass
 * the setting to ConfigurationParameter and also keep it in a local field, which asParameterValue
 * turns into a persistable string. The class-level JsonTypeInfo makes Jackson write and expect a
 * "type" property naming the subtype.
 */
package com.daldatix.server.sensor.integration.parameters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.daldatix.server.params.ConfigurationParameter;
import com.daldatix.server.params.ParameterDefinition;
import com.daldatix.server.params.ParameterValue;
import com.daldatix.server.sensor.models.automationpolicy.AutomationPolicyItemIgnoredItemsSetting;

/**
 * An ignored-items parameter
 *
 * @deprecated please use the {@code ConfigurationParameter} class instead
 */
@Deprecated
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public class IgnoredItemsParameter extends ConfigurationParameter {

  /**
   * Marked JsonIgnore so this copy is not serialized as a separate property; only asParameterValue
   * reads it.
   */
  @JsonIgnore
  private final AutomationPolicyItemIgnoredItemsSetting ignoredItems;

  public IgnoredItemsParameter(
      @JsonProperty("category") String categoryName,
      @JsonProperty("name") String parameterName,
      @JsonProperty("displayName") String parameterFriendlyName,
      @JsonProperty("description") String parameterDescription,
      @JsonProperty("value") AutomationPolicyItemIgnoredItemsSetting defaultValue) {
    super(categoryName, parameterName, parameterFriendlyName, parameterDescription, defaultValue);
    this.ignoredItems = defaultValue;
  }

  public IgnoredItemsParameter(String parameterName, AutomationPolicyItemIgnoredItemsSetting defaultValue) {
    super(parameterName, defaultValue);
    this.ignoredItems = defaultValue;
  }

  @Override
  public ParameterDefinition.UIType getUiType() {
    return ParameterDefinition.UIType.IGNORED_ITEMS;
  }

  /**
   * Needs a non-null setting, since a null default makes the toPersistableString call throw
   * NullPointerException.
   */
  @Override
  public ParameterValue asParameterValue() {
    return new ParameterValue(ignoredItems.toPersistableString());
  }
}
