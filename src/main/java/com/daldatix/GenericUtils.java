package com.daldatix;

import com.daldatix.time.TimeSpan;

import org.slf4j.Logger;

/***
 * Utility class that encapsulates common actions from the application for all to access.
 */
public abstract class GenericUtils {
    /***
     * A null-safe implementation of {@link Object#equals(Object)}.
     * @param objA One of the objects to test.
     * @param objB The other object to test.
     * @return True/false depending on whether the two objects are equal.
     */
    public static <T, U extends T> boolean equals(T objA, U objB) {
        // Two nulls count as equal; a single null never equals a non-null value, so equals is only
        // called on a non-null receiver.
        if (null == objA && null != objB) {
            return false;
        } else if (null != objA && null == objB) {
            return false;
        } else if (null == objA && null == objB) {
            return true;
        } else {
            return objA.equals(objB);
        }
    }

    /***
     * Executes the given task capturing the time when it starts and ends.
     * If the time is higher than the one allocated, a WARN message will be issued with the provided message.
     * @param runnable The actual task to perform.
     * @param timeToLimitTo The limit above which a message should be issued to the logs.
     * @param taskDescription The description of the task to output in case it took too long.
     */
    public static void timedExecution(Runnable runnable, TimeSpan timeToLimitTo, Logger logger, String taskDescription) {
        long startTime = System.currentTimeMillis();
        // An exception from the task skips the timing check, so nothing is logged for a failed
        // run.
        runnable.run();
        long executionTime = System.currentTimeMillis() - startTime;
        // The warning fires only when the time strictly exceeds the limit; running exactly at the
        // limit stays silent.
        if (executionTime > timeToLimitTo.toMilliseconds()) {
            logger.warn(taskDescription + " took " + executionTime + "ms");
        }
    }
}
