package com.daldatix.text;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Checks a text against {@link Pattern}s and remembers which patterns matched and which did not, so that
 * repeated checks of the same pattern do not run the regex machinery again.
 *
 * @param <T> the type of text that is checked for {@link Pattern}s
 */
public class PatternMatchingCache <T extends CharSequence> {

    private final T text;
    private final Vector<Pattern> matchingPatterns;
    private final Vector<Pattern> unmatchingPatterns;

    /**
     * Creates an instance of of generic {@link PatternMatchingCache} that check {@link Pattern}s on a given text
     *
     * @param text that is going to be checked against {@link Pattern}s
     */
    public PatternMatchingCache(T text) {
        this.text = text;
        this.matchingPatterns = new Vector<>();
        this.unmatchingPatterns = new Vector<>();
    }

    /**
     * Checks the text against the given patterns, using and saving previous matching results.
     * The whole text must match a pattern (matcher.matches).
     *
     * @param patternsToMatch the array of {@link Pattern} to check on the text
     * @return if the text matches any pattern in the given array, or {@code true} if no pattern is given
     */
    public synchronized boolean matches(Pattern ... patternsToMatch) {

        // No patterns means the text counts as matching.
        if(patternsToMatch.length == 0) {
            return true;
        }

        for (Pattern patternToMatch : patternsToMatch) {
        	// Cached results are keyed by the pattern's source string and flags. Lookups are linear
        	// in the cache size.
        	if (isPatternInArray(matchingPatterns, patternToMatch)) {
        		return true;    // if a match is found
        	}
        	
        	if (isPatternInArray(unmatchingPatterns, patternToMatch)) {
        		continue;    // if a match not found
        	}
            // match not found in vectors. new pattern. check it
            boolean matches = patternToMatch.matcher(this.text).matches();

            if(matches) {
                this.matchingPatterns.add(patternToMatch);
                // Returns at the first match, so later patterns in the array are neither evaluated
                // nor cached.
                return true;
            }
            else  {
                this.unmatchingPatterns.add(patternToMatch);
            }
        }
        return false;
    }

    private static boolean isPatternInArray(Vector<Pattern> array, Pattern pattern) {
		for(Pattern p : array) {
			if (p.pattern().equals(pattern.pattern()) && p.flags() == pattern.flags()) {
				return true;
			}
		}
		return false;
	}
}
