package com.daldatix.server.params;

import com.google.common.base.Objects;
import com.daldatix.server.sensor.models.automationpolicy.AutomationPolicyItemIgnoredItemsSetting;
import com.daldatix.time.TimeSpan;

/**
 * Representation of the parameter definition
 */
public final class ParameterDefinition {

    /**
     * Type of Users Interface elements to use.
     */
    public enum UIType {
        /**
         * Single line text input
         */
        TEXT,
        /**
         * Multi line text
         */
        MULTILINE_TEXT,
        /**
         * Password
         */
        PASSWORD,
        /**
         * Integer numeric input
         */
        INTEGER,
        /**
         * Double numeric input
         */
        DOUBLE,
        /**
         * Long numeric input
         */
        LONG,
        /**
         * Boolean
         */
        BOOLEAN,
        /**
         * Enum as a string name.
         */
        ENUM,
        /**
         * Enum as a java enum class.
         */
        ENUM_AS_CLASS,
        /**
         * Timespan (as long).
         */
        TIMESPAN,
        /**
         * Ignored items.
         */
        IGNORED_ITEMS;

        /**
         * Matches the exact class only, so subclasses and concrete enum types fall through to the
         * exception. Nothing maps to MULTILINE_TEXT, PASSWORD or ENUM_AS_CLASS.
         */
        public static UIType fromObjectClass(Class clazz) {
            if (clazz.equals(String.class)) {
                return TEXT;
            } else if (clazz.equals(Integer.class)) {
                return INTEGER;
            } else if (clazz.equals(Double.class)) {
                return DOUBLE;
            } else if (clazz.equals(Long.class)) {
                return LONG;
            } else if (clazz.equals(Boolean.class)) {
                return BOOLEAN;
            } else if (clazz.equals(Enum.class)) {
                return ENUM;
            } else if (clazz.equals(TimeSpan.class)) {
                return TIMESPAN;
            } else if (clazz.equals(AutomationPolicyItemIgnoredItemsSetting.class)) {
                return IGNORED_ITEMS;
            } else {
                throw new RuntimeException("Failed to identify UIType for " + clazz.getName());
            }
        }
    }

    /**
     * Unique parameter name
     */
    private final String name;
    /**
     * Parameter category
     */
    private final String category;
    /**
     * Friendly name of the parameter for the UI
     */
    private final String friendlyName;
    /**
     * Description of the parameter (tooltip)
     */
    private final String description;
    /**
     * How to represent at the UI. Could be different from the actual object value (for example string to secured string either could be string)
     */
    private final UIType type;
    /**
     * Default value.
     */
    private final ParameterValue defaultValue;

    /**
     * ParameterDefiniton Ctor
     *
     * @param name Unique Name of the parameter
     * @param category Category of the parameter (Displayed beside the parameter
     *                 name)
     * @param friendlyName Friendly name to show in the ui
     * @param description Description to show in the UI
     * @param type Type of input in the UI
     * @param defaultValue Default value
     */
    public ParameterDefinition(String name, String category, String friendlyName, String description, UIType type, ParameterValue defaultValue) {
        this.name = name;
        this.category = category;
        this.friendlyName = friendlyName;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Additional constructor taking a raw default value
     *
     * @param name Unique Name of the parameter
     * @param category Category of the parameter (Displayed beside the parameter
     *                 name)
     * @param friendlyName Friendly name to show in the ui
     * @param description Description to show in the UI
     * @param type Type of input in the UI
     * @param defaultValue Default value
     */
    public ParameterDefinition(String name, String category, String friendlyName, String description, UIType type, Object defaultValue) {
        // The raw value is converted right away, so an unsupported or null default fails here.
        this(name, category, friendlyName, description, type, new ParameterValue(defaultValue));
    }


    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDescription() {
        return description;
    }

    public ParameterValue getDefaultValue() {
        return defaultValue;
    }

    public UIType getUiType() {
        return type;
    }

    /**
     * Keeps every field except the default, which goes through the raw-value constructor and is
     * validated the same way.
     */
    public ParameterDefinition copy(Object newDefaultValue) {
        return new ParameterDefinition(name, category, friendlyName, description, type, newDefaultValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParameterDefinition that = (ParameterDefinition) o;

        // Unlike ConfigurationParameter, this comparison includes the default value.
        return Objects.equal(name, that.name) &&
                Objects.equal(category, that.category) &&
                Objects.equal(friendlyName, that.friendlyName) &&
                Objects.equal(description, that.description) &&
                type == that.type &&
                Objects.equal(defaultValue, that.defaultValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, category, friendlyName, description, type, defaultValue);
    }

    @Override
    public String toString() {
        return "ParameterDefinition{" +
                "name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", description='" + description + '\'' +
                ", type=" + type +
                ", defaultValue=" + defaultValue +
                '}';
    }
}
