/*
 * Runs a java.util.regex Matcher over the text wrapped in CharSequenceWrapperForString, while
 * group(int) and replaceAll cut their results from the stored String by match offsets. The find,
 * group and matches calls all share that one Matcher, so a group reads the state left by the last
 * successful find or matches call.
 */
package com.daldatix.text;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Matches a pattern against a String wrapped in a {@link CharSequenceWrapperForString}, returning groups and
 * replacements taken from the original String.
 */
public class DaldatixMatcher {

    final Pattern pattern;
    final String text;
    final Matcher matcher;

    public DaldatixMatcher(Pattern pattern, String text) {
        this.pattern = pattern;
        this.text = text;
        this.matcher = pattern.matcher(new CharSequenceWrapperForString(text));
    }

    public boolean find() {
        return matcher.find();
    }

    public boolean find(int i) {
        return matcher.find(i);
    }

    public String group() {
        return matcher.group();
    }

    public String group(int id) {
        // Matcher.start returns -1 for a group that took no part in the match, so such a group
        // gives null.
        if (-1 == matcher.start(id)) {
            return null;
        }
        return text.substring(matcher.start(id), matcher.end(id));
    }

    public boolean matches() {
        return matcher.matches();
    }

    public int groupCount() {
        return matcher.groupCount();
    }

    /**
     * Inserts the replacement literally, with no group references, and resets first so earlier
     * find calls do not shift the scan. Example: pattern "b", text "abcb", replacement "X"
     * collects "a", "X", "c", "X" and returns "aXcX". With no match the text itself is returned.
     */
    public String replaceAll(String replacement) {
        int iStartPos = 0;
        this.matcher.reset();
        boolean result = this.find();
        if (result) {
            ArrayList<String> sections = new ArrayList<String>();
            do {
                // A match at position 0 has no text before it, so no leading section is added.
                if (this.matcher.start(0) > 0) {
                    sections.add(text.substring(iStartPos, this.matcher.start(0)));
                }
                sections.add(replacement);
                iStartPos = this.matcher.end(0);
                result = this.find();
            } while (result);
            // After the last match the rest of the text is appended, unless the match ended
            // exactly at the end.
            if (iStartPos < text.length()) {
                sections.add(text.substring(iStartPos));
            }
            return StringUtils.join(sections.toArray(new String[sections.size()]));
        }
        return text;
    }
}
