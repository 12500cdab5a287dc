/*
 * A configuration value that holds a top-level string plus an array of nested configuration
 * values. The superclass gets the field name and the fixed flag true. Equality and hashing combine
 * superclass state with topValue and the array's elements.
 */
package com.daldatix.deviceintegration.dataobjects;

import java.util.Arrays;

/**
 * Used to describe that this value is a parent of the subValues.
 * I.e. the subvalues are hiearchially inside this value.
 */
public class DeviceConfigHierarchialValue extends DeviceConfigValue {
    final String topValue;
    final DeviceConfigValue[] subValues;

    public DeviceConfigHierarchialValue(String fieldName, String topValue, DeviceConfigValue[] subValues) {
        super(fieldName, true);
        this.topValue = topValue;
        // The array is stored without copying, so changes made through the caller's reference or
        // getSubValues() also change equals and hashCode results.
        this.subValues = subValues;
    }

    public String getTopValue() {
        return topValue;
    }

    public DeviceConfigValue[] getSubValues() {
        return subValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DeviceConfigHierarchialValue that = (DeviceConfigHierarchialValue) o;

        // Arrays.equals compares element by element using each element's equals, and two null
        // arrays count as equal.
        if (!Arrays.equals(subValues, that.subValues)) return false;
        if (topValue != null ? !topValue.equals(that.topValue) : that.topValue != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (topValue != null ? topValue.hashCode() : 0);
        result = 31 * result + (subValues != null ? Arrays.hashCode(subValues) : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only topValue is rendered, so two values with different subValues can print the same,
        // and a null topValue yields null.
        return topValue;
    }
}
