package com.daldatix.work;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Each priority runs in a separate pool, so a full LOW pool does not block IMMEDIATE work.
 */
public interface WorkManager {
	
	/**
	 * <p> schedule and execute runnable work.
	 * </p>
	 * @param prio daldatix technology object holding work priority type
	 * @param work implementation of Work that is a runnable implementation
	 * @throws WorkException if failed to schedule work
	 */
	public abstract void scheduleWork(WorkPriority prio, Work work)
			throws WorkException;

	/**
	 * <p> shutdown all work
	 * </p>
	 * @throws WorkException if failed to shutdown work
	 */
	public abstract void shutdown() throws WorkException;

	/**
	 * <p> submit and execute callable work.
	 * </p>
	 * @param prio daldatix technology object holding work priority type
	 * @param callable the callable work to execute
	 * @throws WorkException if failed to submit work
	 */
	public abstract <T> Future<T> submitWork(WorkPriority prio, Callable<T> callable) 
			throws WorkException;
	
}
