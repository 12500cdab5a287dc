/*
 * Holds a field name and a hierarchical flag as a value. Two instances are equal only when their
 * classes match exactly and both fields agree, and a null name equals only a null name.
 */
package com.daldatix.deviceintegration.dataobjects;

/**
 * One named value of a device configuration; hierarchical values hold sub-values.
 */
public class DeviceConfigValue {
    final String fieldName;
    final boolean hierarchical;

    public DeviceConfigValue(String fieldName, boolean hierarchical) {
        this.fieldName = fieldName;
        this.hierarchical = hierarchical;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isHierarchical() {
        return hierarchical;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceConfigValue that = (DeviceConfigValue) o;
        return hierarchical == that.hierarchical
                && (fieldName != null ? fieldName.equals(that.fieldName) : that.fieldName == null);
    }

    @Override
    public int hashCode() {
        int result = fieldName != null ? fieldName.hashCode() : 0;
        // A null name hashes as 0. For example, ("a", true) gives 31 * 97 + 1 = 3008.
        return 31 * result + (hierarchical ? 1 : 0);
    }
}
