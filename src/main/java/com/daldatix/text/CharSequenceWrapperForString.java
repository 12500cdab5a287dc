package com.daldatix.text;

/**
 * Wraps a String so it can be handed to regular expression matching as a plain CharSequence.
 */
public class CharSequenceWrapperForString implements CharSequence {

    final String nus;

    public CharSequenceWrapperForString(String nus) {
        this.nus = nus;
    }

    @Override
    public int length() {
        return nus.length();
    }

    @Override
    public char charAt(int index) {
        return nus.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Slicing returns another wrapper rather than a plain String, so the matcher only ever
        // sees this type. String's index rules apply to start and end.
        return new CharSequenceWrapperForString(nus.substring(start, end));
    }

    @Override
    public String toString() {
        return nus;
    }
}
