package com.daldatix.work;

/**
 * These callbacks pair up: every initial rejection is later followed by exactly one final accept
 * or final rejection.
 */
public interface BlockingAwareThreadPool  {

	/**
	 * called on the initial rejection of the work.
	 */
	void onInitialRejection(Runnable work);

	/**
	 * called when the work is finally accepted.
	 */
	void onFinalAccept(Runnable work);
	
	/**
	 * called when the work is finally rejected.
	 */
	void onFinalRejection(Runnable work);
}
