/*
 * Sends work to one ThreadPool per WorkPriority, all built up front in the constructor, so pool
 * sizes are read from configuration once. Runnable and Callable submissions both log a pool's
 * RejectedExecutionException and rethrow it as WorkException, and shutdown stops every pool
 * without waiting for running tasks.
 */
package com.daldatix.work;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkManagerImpl implements WorkManager {
	
	private static final Logger logger = LoggerFactory.getLogger(WorkManagerImpl.class);
	private ConcurrentMap<WorkPriority, ThreadPool> executionPools = null;
	
	public WorkManagerImpl() {
		executionPools = new ConcurrentHashMap<WorkPriority, ThreadPool>();
		// Pool names are the enum constant names, so thread names start with LOW-, MEDIUM- or
		// IMMEDIATE-.
		for (WorkPriority wt: WorkPriority.values()) {
			executionPools.put(wt, 
					new ThreadPool(wt.name(),  wt.getSize().getCoreSize(), 
						wt.getSize().getMaxSize(), wt.getSize().getQueueSize()));
		}
		logger.info("work manager setup is complete");
	}
	
	@Override
	public void scheduleWork(WorkPriority prio, Work work) throws WorkException {
		if (executionPools == null) {
			throw new WorkException("schedule Work while objects are not initialized\n");			
		}
		
		try {
			// Under AbortPolicy, rejection happens once the pool is shut down, or when its bounded
			// queue is full and all its maximum threads are busy.
			executionPools.get(prio).scheduleWork(work);
		} catch(RejectedExecutionException ex) {
			logger.error("failed to schedule work " + work.toString());
			throw new WorkException("schedule Work rejected for " + work.getClass() + "\n" + ex.getMessage());
		}
	}

	@Override
	public void shutdown() throws WorkException {
		if (executionPools == null) {
			throw new WorkException("shutdown Work while objects are not initialized\n");			
		}
		
		// Each pool's terminated hook later releases its metrics, once its queued and running
		// tasks end.
		for (WorkPriority prio: executionPools.keySet()) {
			executionPools.get(prio).shutdown();
		}
		
	}
	
	@Override
	public <T> Future<T> submitWork(WorkPriority prio, Callable<T> callable) throws WorkException {
		if (executionPools == null) {
			throw new WorkException("schedule Work while objects are not initialized\n");			
		}
		
		try {
			return executionPools.get(prio).submit(callable);
		} catch(RejectedExecutionException ex) {
			logger.error("failed to submit work " + callable.toString());
			throw new WorkException("submit Work rejected for " + callable.getClass() + "\n" + ex.getMessage());
		}
	}
	
}
