package com.daldatix.common.logging;

import org.slf4j.helpers.MessageFormatter;

/**
 * Formats messages the way the loggers do: each "{}" takes the next argument.
 */
public class LoggerMessageFormat {

    private LoggerMessageFormat() {
    }

    public static String format(String msg, Object... args) {
        return MessageFormatter.arrayFormat(msg, args).getMessage();
    }
}
