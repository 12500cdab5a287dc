package com.daldatix.work;

/**
 * generic interface that extends Runnable. adds the release
 * method to work interface. all work is runnable-oriented i.e. 
 * is scheduled by the worker and once is executed a link to the work
 * in the worker map must be removed.
 */
public interface Work extends Runnable {
    /**
     * once the work execution is over this method must be invoked.
	 */
	public void release();
}
