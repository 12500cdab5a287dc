/*
 * Rule for ignoring alerts, held as a regular-expression string that item names are matched
 * against. A plain name is quoted into a literal pattern, while a given Pattern is kept as
 * written. Only the string is serialized and used for equality; the compiled Pattern is a
 * transient cache that is rebuilt on first use. Jackson writes the rule as that bare string and
 * reads it back through fromPersistableString.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.regex.Pattern;

public class IgnoredAlertItem implements Serializable {
    private static final long serialVersionUID = -4566534235745646L;
    private final String itemPattern;
    /**
     * Transient, so it is null after deserialization until getItemPattern compiles itemPattern
     * again.
     */
    private transient Pattern cachedPattern;

    public IgnoredAlertItem(String itemName) {
        this.itemPattern = nameToPattern(itemName);
    }

    public IgnoredAlertItem(Pattern itemNamePattern) {
        this.itemPattern = itemNamePattern.pattern();
        this.cachedPattern = itemNamePattern;
    }

    public Pattern getItemPattern() {
        if (null == this.cachedPattern) {
            this.cachedPattern = Pattern.compile(itemPattern);
        }

        return this.cachedPattern;
    }

    public String getItemPatternString() {
        return this.itemPattern;
    }

    /**
     * Wraps a plain name as \Q...\E, so "cpu" becomes "\Qcpu\E". A string that already starts with
     * \Q and ends with \E is returned unchanged. Otherwise Pattern.quote wraps it, which also
     * quotes a \E inside the name.
     */
    public static String nameToPattern(String itemName) {
        if (itemName.startsWith("\\Q") && itemName.endsWith("\\E")) {
            return itemName;
        } else {
            return Pattern.quote(itemName);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof IgnoredAlertItem)) return false;

        IgnoredAlertItem that = (IgnoredAlertItem) o;
        // Compares pattern text, so an item made from the name cpu, stored as \Qcpu\E, is not
        // equal to one made from Pattern.compile("cpu").
        return Objects.equal(this.itemPattern, that.itemPattern);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(itemPattern);
    }

    @Override
    public String toString() {
        return "IgnoredAlertItem(" + itemPattern + ")";
    }

    @JsonValue
    public String toPersistableString() {
        return itemPattern;
    }

    /**
     * Compiles the string as written, without quoting, so a persisted \Qcpu\E round-trips
     * unchanged. A string that is not a valid regex fails here.
     */
    @JsonCreator
    public static IgnoredAlertItem fromPersistableString(String string) {
        return new IgnoredAlertItem(Pattern.compile(string));
    }
}
