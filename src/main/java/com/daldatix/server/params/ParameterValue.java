package com.daldatix.server.params;

import com.google.common.base.Objects;
import com.daldatix.time.TimeSpan;

import java.util.stream.Stream;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * Parameter value representing a configuration parameter.
 */
public class ParameterValue {
    /**
     * Raw value
     */
    private final String value;

    /**
     * Create ParameterValue from a string
     *
     * @param value Raw value to store
     * @throws NullPointerException In case of null
     */
    public ParameterValue(String value) throws NullPointerException {
        // A null value is rejected, so value is never null once an instance exists.
        if (value == null) {
            throw new NullPointerException("Parameter value cannot be null");
        }
        this.value = value;
    }

    /**
     * Create ParameterValue from common types value like String or Integer. Will make a best effort.
     *
     * @param value Value to create from
     * @throws IllegalArgumentException If the value class is unknown.
     */
    public ParameterValue(Object value) throws IllegalArgumentException {
        // The overload is picked at compile time. A String declared as Object still comes through
        // here, and toRaw keeps it unchanged.
        this.value = toRaw(value);
    }

    /**
     * Get value as string
     */
    public String asString() {
        return value;
    }

    /**
     * Get value as integer
     *
     * @throws NumberFormatException In case of failing to parse
     */
    public Integer asInteger() throws NumberFormatException {
        return Integer.valueOf(value);
    }

    /**
     * Get value as long
     *
     * @throws NumberFormatException In case of failing to parse
     */
    public Long asLong() throws NumberFormatException {
        return Long.valueOf(value);
    }

    /**
     * Get value as double
     *
     * @throws NumberFormatException In case of failing to parse
     */
    public Double asDouble() throws NumberFormatException {
        return Double.valueOf(value);
    }

    /**
     * Get value as timespan
     *
     * @throws NumberFormatException In case of failing to parse the long value
     */
    public TimeSpan asTimeSpan() throws NumberFormatException {
        // The stored text is read as milliseconds, matching how toRaw writes a TimeSpan.
        return TimeSpan.fromMilliseconds(asLong());
    }

    /**
     * Get value as boolean
     */
    public Boolean asBoolean() {
        // Anything other than "true", ignoring case, gives false. This never throws.
        return Boolean.valueOf(value);
    }

    /**
     * Get value as seq (each line on a seperate list)
     */
    public Seq<String> asSeq() {
        // Blank lines and surrounding whitespace are dropped. A value made only of whitespace
        // gives an empty Seq.
        final Stream<String> stringStream = Stream.of(value.split("\n")).map(String::trim).filter(s -> !s.isEmpty());
        return JavaConversions.asScalaIterator(stringStream.iterator()).toSeq();
    }

    /**
     * Get value as a 2DSeq (each line on a seperate list and each comma also)
     */
    public Seq<Seq<String>> as2DSeq() {
        final Stream<Seq<String>> seqStream = Stream.of(value.split("\n")).map(String::trim).filter(s -> !s.isEmpty()).map(ParameterValue::commaSeparatedLineToSeq);
        return JavaConversions.asScalaIterator(seqStream.iterator()).toSeq();
    }

    /**
     * Split a comma seperated line to a scala seq.
     */
    private static Seq<String> commaSeparatedLineToSeq(String line) {
        // Empty cells are kept, so "a,,b" gives three entries with the middle one empty.
        return JavaConversions.asScalaIterator(Stream.of(line.split(",")).map(String::trim).iterator()).toSeq();
    }

    /**
     * Get value as an enum constant
     *
     * @param clazz Enum class to parse the value string into
     * @throws IllegalArgumentException If no value matches to the string
     */
    public <E extends Enum<E>> E asEnumValue(Class<E> clazz) throws IllegalArgumentException {
        final E[] enumConstants = clazz.getEnumConstants();
        for (E enumConstant : enumConstants) {
            // Matching is exact and case-sensitive against name(), which is the same form toRaw
            // writes.
            if (enumConstant.name().equals(value)) {
                return enumConstant;
            }
        }

        throw new IllegalArgumentException("The value '" + value + "' doesn't match any value of the enum '" + clazz + "'");
    }

    @Override
    public String toString() {
        return "value='" + value + '\'';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof ParameterValue)) return false;

        ParameterValue that = (ParameterValue) o;
        // canEqual lets a subclass opt out of equality with the base class.
        return that.canEqual(this) && Objects.equal(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    protected boolean canEqual(Object other) {
        return other instanceof ParameterValue;
    }

    private String toRaw(Object typedValue) throws IllegalArgumentException {
        if (typedValue == null) {
            throw new NullPointerException("Parameter value cannot be null");
        }
        // These types are stored using their toString form. A Double, for example, keeps its
        // decimal text.
        if (typedValue instanceof String || typedValue instanceof Integer || typedValue instanceof Double || typedValue instanceof Long || typedValue instanceof Boolean) {
            return typedValue.toString();
        } else if (typedValue instanceof TimeSpan) {
            // A TimeSpan is stored as a count of milliseconds, which asTimeSpan reads back.
            return Long.valueOf(((TimeSpan) typedValue).toMilliseconds()).toString();
        } else if (typedValue instanceof Enum) {
            return ((Enum) typedValue).name();
        } else {
            throw new IllegalArgumentException("Unknown parameter value class: " + typedValue.getClass());
        }

    }
}
