/*
 * Holds one LogContext per thread in a static ThreadLocal. A thread that never called
 * setLogContext gets null back.
 */
package com.daldatix.log;

public class LogContextHolder {
	
	private static ThreadLocal<LogContext> logContext = new ThreadLocal<LogContext>();
	
	public static void setLogContext(LogContext context) {
		logContext.set(context);
	}
	
	public static LogContext getLogContext() {
		return logContext.get();
	}

}
