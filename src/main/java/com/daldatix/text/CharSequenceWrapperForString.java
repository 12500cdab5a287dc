package com.daldatix.text;

/**
 * Wraps a String so it can be handed to regular expression matching as a plain CharSequence.
 */
public class CharSequenceWrapperForString implements CharSequence {

    final String string;

    public CharSequenceWrapperForString(String string) {
        this.string = string;
    }

    @Override
    public int length() {
        return string.length();
    }

    @Override
    public char charAt(int index) {
        return string.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Slicing returns another wrapper rather than a plain String, so the matcher only ever
        // sees this type. String's index rules apply to start and end.
        return new CharSequenceWrapperForString(string.substring(start, end));
    }

    @Override
    public String toString() {
        return string;
    }
}
