package com.daldatix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Helpers for rendering stack traces and for logging exceptions unless their cause chain holds a
 * type listed in UNINTERESTING_EXCEPTIONS.
 */
public class DebugUtils {
	/**
	 * Shared, thread-safe registry; any code may add a type at runtime to silence logError for it
	 * and its subclasses.
	 */
	public static final ConcurrentLinkedQueue<Class<? extends Exception>> UNINTERESTING_EXCEPTIONS = new ConcurrentLinkedQueue<>();
	
	/**
	 * Renders one "\tat frame" line per element, each ending in a newline; an empty array gives an
	 * empty string.
	 */
	public static String printStackTrace(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();

		for (StackTraceElement elem : stackTrace) {
			sb.append("\tat " + elem.toString() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Logs an exception as an error, but only if it is "interesting".
	 * @param logger      The logger to write to.
	 * @param text        The text to print before the "Caused by" block.
	 * @param throwable   The throwable which contains the exception stack.
	 */
	public static void logError(Logger logger, String text, Throwable throwable) {
		// A match anywhere in the cause chain suppresses the whole log entry, not only the
		// matching level.
		boolean foundUninterestingException = containsException(throwable, UNINTERESTING_EXCEPTIONS);
		
		if (!foundUninterestingException) {
			logger.error(text, throwable);
		}
	}
	
	/**
	 * Checks if a throwable is right or has a cause which is one of the given exception types.
	 * @param throwable                The top-level throwable.
	 * @param exceptionsToLookFor      Which exceptions to check for.
	 * @return                         True if the throwable or its cause is one of the given exceptions.
	 */
	public static boolean containsException(Throwable throwable, Iterable<Class<? extends Exception>> exceptionsToLookFor) {
		return null != getException(throwable, exceptionsToLookFor);
	}

	/**
	 * Finds the throwable itself or the first of its causes which is one of the given exception types.
	 * @param throwable                The top-level throwable.
	 * @param exceptionsToLookFor      Which exceptions to check for.
	 * @return                         The matching throwable, or null if none matches.
	 */
	public static Throwable getException(Throwable throwable, Iterable<Class<? extends Exception>> exceptionsToLookFor) {
		Throwable exceptionBeingChecked = throwable;
		
		while (exceptionBeingChecked != null) {
			for (Class<? extends Exception> exceptionType : exceptionsToLookFor) {
				// isAssignableFrom makes a listed type also match its subclasses, so listing
				// Exception would match almost everything.
				if (exceptionType.isAssignableFrom(exceptionBeingChecked.getClass())) {
					return exceptionBeingChecked;
				}
			}
			
			// Walks the cause chain until getCause returns null; the first match from the top
			// wins.
			exceptionBeingChecked = exceptionBeingChecked.getCause();
		}
		
		return null;
	}
	
	/**
	 * Returns the full printStackTrace output, causes included, as text in the platform default
	 * charset.
	 */
	public static String getEntireExceptionString(Throwable throwable) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			throwable.printStackTrace(new PrintStream(out));
			out.flush();
			out.close();
			return new String(out.toByteArray());
		}
		catch(IOException e) {
			// Should not happen.
			return "";
		}
	}
}
