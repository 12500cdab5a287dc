package com.daldatix.time;

/**
 * Implementations compute both values from the current clock at the time of the call.
 */
public interface Schedule {
    /**
     * @return the next occurrence of a schedule in UTC milliseconds after 1970.
     */
    public long getNextSchedule();

    /**
     * @return the previous occurrence of a schedule in UTC milliseconds after 1970.
     */
    public long getPrevSchedule();
}
