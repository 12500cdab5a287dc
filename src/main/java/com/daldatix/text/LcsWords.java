/*
 * Splits two strings into word arrays and supplies their lengths and indexed words to the
 * LongestCommonSubsequence base class.
 */
package com.daldatix.text;

/**
 * Longest common subsequence for words.
 */
public class LcsWords extends LongestCommonSubsequence<String> {

    private String[] x;
    private String[] y;

    public LcsWords(String from, String to) {
        // split(" ") drops trailing empty words, turns runs of spaces into empty words and turns
        // "" into one empty word.
        this.x = from.split(" ");
        this.y = to.split(" ");
    }

    @Override
    protected int lengthOfY() {
        return y.length;
    }

    @Override
    protected int lengthOfX() {
        return x.length;
    }

    @Override
    protected String valueOfX(int i) {
        return x[i];
    }

    @Override
    protected String valueOfY(int j) {
        return y[j];
    }

    public int firstWordsCount() {
        return x.length;
    }

    public int secondWordsCount() {
        return y.length;
    }
}
