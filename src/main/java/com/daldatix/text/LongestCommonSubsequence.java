package com.daldatix.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Longest common subsequence of two sequences X and Y, by dynamic programming.
 * Subclasses give the sequences; elements are compared with equals.
 */
public abstract class LongestCommonSubsequence<T> {

    /**
     * table[i][j] is the LCS length of X from i and Y from j; built on first use.
     */
    private int[][] table;

    protected abstract int lengthOfX();

    protected abstract int lengthOfY();

    protected abstract T valueOfX(int i);

    protected abstract T valueOfY(int j);

    private int[][] getTable() {
        if (table == null) {
            int n = lengthOfX();
            int m = lengthOfY();
            table = new int[n + 1][m + 1];
            for (int i = n - 1; i >= 0; i--) {
                for (int j = m - 1; j >= 0; j--) {
                    table[i][j] = valueOfX(i).equals(valueOfY(j)) ? table[i + 1][j + 1] + 1
                            : Math.max(table[i + 1][j], table[i][j + 1]);
                }
            }
        }
        return table;
    }

    public int getLcsLength() {
        return getTable()[0][0];
    }

    /**
     * The common elements in order.
     */
    public List<T> getLcs() {
        int[][] t = getTable();
        List<T> result = new ArrayList<T>();
        int i = 0;
        int j = 0;
        while (i < lengthOfX() && j < lengthOfY()) {
            if (valueOfX(i).equals(valueOfY(j))) {
                result.add(valueOfX(i));
                i++;
                j++;
            } else if (t[i + 1][j] >= t[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }
}
