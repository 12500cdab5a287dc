/*
 * Holds the three fixed sizes of one pool, plus the name pieces that WorkPriority joins into keys
 * such as work-thread-pool.low.corePoolSize.
 */
package com.daldatix.work;

public class PoolSize {
	
	private final int corePoolSize;
	private final int maxPoolSize;
	private final int queueSize;
	
	public static final String WORK_THREAD_POOL = "work-thread-pool";
	public static final String LOW_STR = "low";
	public static final String MED_STR = "medium";
	public static final String IMM_STR = "immediate";
	public static final String CORE_SIZE = "corePoolSize";
	public static final String MAX_SIZE = "maxPoolSize";
	public static final String QUEUE_SIZE = "queueSize";
	
	/**
	 * No checks here; a queue below one or a maximum below core fails later in the pool
	 * constructor.
	 */
	public PoolSize(int corePoolSize, int maxPoolSize, int queueSize) {
		this.corePoolSize = corePoolSize;
		this.maxPoolSize = maxPoolSize;
		this.queueSize = queueSize;
	}

	public int getCoreSize() {
		return corePoolSize;
	}
	
	public int getMaxSize() {
		return maxPoolSize;
	}
	
	public int getQueueSize() {
		return queueSize;
	}

}
