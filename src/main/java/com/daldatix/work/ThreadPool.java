package com.daldatix.work;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool extends ThreadPoolExecutor implements BlockingAwareThreadPool {
	
	private ThreadPoolMetrics workMetrics;

	public ThreadPool(String threadPoolName, int corePoolSize, int maximumPoolSize, int queueSize) {
		// The queue is bounded by queueSize, and AbortPolicy throws RejectedExecutionException
		// once the queue and maximumPoolSize are both full. Idle threads end after 60 s.
		super(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(queueSize), 
					new NamedThreadFactory(threadPoolName, Executors.defaultThreadFactory()),
						new ThreadPoolExecutor.AbortPolicy() );
								
		// The metrics gauges read from this executor, so they are created only after super has
		// finished.
		workMetrics = new ThreadPoolMetrics(this, threadPoolName);
		// Core threads also time out, so an idle pool can shrink to zero threads.
		allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Gets the number of completed tasks.
	 */
	public long getCompletedTasks() {
		return getCompletedTaskCount();
	}

	/**
	 * Gets the number of pending tasks.
	 */
	public long getPendingTasks() {
		// Counts both queued tasks and running ones; the underlying counts are approximate.
		return getTaskCount() - getCompletedTaskCount();
	}
	
	/**
	 * Gets the total number of tasks which were blocked ever.
	 */
	public long getTotalBlockedTasks() {
		return workMetrics.totalBlocked.getCount();
	}	
	
	/**
	 * Gets the currently number of tasks which are blocked.
	 */
	public long getCurrentlyBlockedTasks() {
		return workMetrics.currentBlocked.getCount();
	}
	
	/**
	 * Synonym for core pool size.
	 */	
	public int getCoreThreads() {
		return getCorePoolSize();
	}
	
	/**
	 * Synonym for core pool size.
	 */	
	public void setCoreThreads(int number)  {
		setCorePoolSize(number);
	}
	
	/**
	 * Synonym for max pool size.
	 */	
	public int getMaximumThreads() {
		return getMaximumPoolSize();
	}
	
	/**
	 * Synonym for max pool size.
	 */	
	public void setMaximumThreads(int number)  {
		setMaximumPoolSize(number);
	}
	
	@Override
	public void onInitialRejection(Runnable work) {
		// The total only ever grows; the current count is decremented again by onFinalAccept or
		// onFinalRejection.
		workMetrics.totalBlocked.inc();
		workMetrics.currentBlocked.inc();
	}

	@Override
	public void onFinalAccept(Runnable work) {
		workMetrics.currentBlocked.dec();
	}

	@Override
	public void onFinalRejection(Runnable work) {
		workMetrics.currentBlocked.dec();
	}
	
	/**
	 * 
	 * @param work, a Runnable object. schedules asynchronous work for execution. 
	 * returns the Future of the submitted work without waiting for it.
	 * 
	 */
	public Future<?> scheduleWork(Work work) throws RejectedExecutionException {
		// Exceptions thrown by the work appear only through the returned Future.
		return submit(work);
	}
	
	public final ThreadPoolMetrics getWorkMetrics() {
		return workMetrics;
	}

	/**
	 * Once shut down and every task has ended, the pool's metrics log stops too.
	 */
	@Override
	protected void terminated() {
		workMetrics.release();
	}

	private static class NamedThreadFactory implements ThreadFactory {
		
		private final ThreadFactory threadFactory;
		private String namePrefix;
		
		private NamedThreadFactory(String name, ThreadFactory threadFactory) {
			this.threadFactory = threadFactory;
			this.namePrefix = name;
		}

		@Override
	    public Thread newThread(final Runnable r) {
	      final Thread thread = threadFactory.newThread(r);
	      final String name = thread.getName();
	      // Example: pool LOW with default name "pool-1-thread-2" gives "LOW-pool-1-thread-2".
	      thread.setName(namePrefix + "-" + name);
	      return thread;
	    }		
	}

}
