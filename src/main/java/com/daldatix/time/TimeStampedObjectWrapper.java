package com.daldatix.time;

import com.daldatix.objects.ObjectWrapper;

import org.joda.time.DateTime;

/**
 * An object that wraps another object with a timestamp identifying the moment in which the object got a certain value.
 */
public class TimeStampedObjectWrapper<T> extends ObjectWrapper<T> {
    DateTime timestamp;

    public TimeStampedObjectWrapper() {
        // Even a null value is stamped with the current time.
        this(null);
    }

    public TimeStampedObjectWrapper(T initialValue) {
        this(initialValue, DateTime.now());
    }

    public TimeStampedObjectWrapper(T initialValue, DateTime timestamp) {
        super(initialValue);
        // The timestamp is stored as given, possibly null, and this class never updates it when
        // the value changes.
        this.timestamp = timestamp;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

}
