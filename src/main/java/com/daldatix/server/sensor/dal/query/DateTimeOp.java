package com.daldatix.server.sensor.dal.query;

/**
 * Comparison operators for timestamp fields that hold an org.joda.time.DateTime.
 */
public enum DateTimeOp {
    /** the timestamp of the field identified is an {@code org.joda.time.DateTime} and it is either older then the value provided */
    OLDER_THEN,
    /* the timestamp of the field identified is an {@code org.joda.time.DateTime} and it is either newer then the value provided */
    NEWER_THEN
}
