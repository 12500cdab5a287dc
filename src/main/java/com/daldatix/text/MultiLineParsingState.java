/*
 * Holds a stack of open quote delimiter bytes and a text buffer built from pieces joined by a
 * fixed separator. The newest delimiter sits at the head of the list, so push, peek and pop act
 * last in, first out, and reset clears both the stack and the buffer.
 */
package com.daldatix.text;

import java.util.LinkedList;

public class MultiLineParsingState {

    private LinkedList<Byte> quoteDelimiters = new LinkedList<>();
    private String tempBuffer = "";
    private final String MULTI_LINE_SEPERATOR;

    public MultiLineParsingState(String multiLineSeperator) {
        this.MULTI_LINE_SEPERATOR = multiLineSeperator;
    }

    public void pushDelimiter(byte delimiter) {
        this.quoteDelimiters.addFirst(delimiter);
    }

    public Byte getLatestDelimiter() {
        // LinkedList.getFirst and removeFirst throw NoSuchElementException on an empty stack, so
        // check isEmpty first.
        return this.quoteDelimiters.getFirst();
    }

    public Byte popLatestDelimiter() {
        return this.quoteDelimiters.removeFirst();
    }

    public boolean isEmpty() {
        return this.quoteDelimiters.isEmpty();
    }

    /**
     * With separator "\n", appending "a" and then "b" gives "a\nb". An empty first piece leaves
     * the buffer empty, so the next piece gets no separator before it.
     */
    public void appendBuffer(String tempBuffer) {
        if (this.tempBuffer.length() == 0) {
            this.tempBuffer = tempBuffer;
        } else {
            this.tempBuffer = this.tempBuffer + MULTI_LINE_SEPERATOR + tempBuffer;
        }
    }

    public String getBuffer() {
        // A non-empty buffer comes back with a trailing separator, so "a\nb" is returned as
        // "a\nb\n".
        return ((tempBuffer.length() == 0) ? tempBuffer : tempBuffer + MULTI_LINE_SEPERATOR);
    }

    public final String getMultiLineSeperator() {
        return MULTI_LINE_SEPERATOR;
    }

    public void reset() {
        quoteDelimiters = new LinkedList<Byte>();
        tempBuffer = "";
    }

    /**
     * A delimiter matches when it equals the open one, or when it is '>' and the open one is '<'.
     * With nothing open, no delimiter matches.
     */
    public Boolean matchesDelimiter(byte delimiter) {
        if (quoteDelimiters.isEmpty()) {
            return false;
        }

        Byte quoteDelimiter = quoteDelimiters.getFirst();
        if (quoteDelimiter.byteValue() == delimiter || (quoteDelimiter.byteValue() == '<' && delimiter == '>')) {
            return true;
        }

        return false;
    }
}
