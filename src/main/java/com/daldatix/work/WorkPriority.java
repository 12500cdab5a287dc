package com.daldatix.work;

import com.daldatix.configuration.DaldatixConfig;

/**
 * enum that represents server workPriority type.
 * <p>Each priority has its own pool sizes, read from the configuration.</p>
 */
public enum WorkPriority {

	/**
	 * for work that are either non blocking due to user action, or as a result of server side action
	 */
	LOW(DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.LOW_STR, PoolSize.CORE_SIZE)), 
			DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.LOW_STR, PoolSize.MAX_SIZE)), 
			DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.LOW_STR, PoolSize.QUEUE_SIZE))),
    /**
     * for work that user is waiting to finish but can wait a little longer for it
     */
	MEDIUM(DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.MED_STR, PoolSize.CORE_SIZE)), 
			DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.MED_STR, PoolSize.MAX_SIZE)), 
			DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.MED_STR, PoolSize.QUEUE_SIZE))),
	/** 
	 * newly started and initial work. 
	 */
	IMMEDIATE(DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.IMM_STR, PoolSize.CORE_SIZE)), 
			DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.IMM_STR, PoolSize.MAX_SIZE)), 
			DaldatixConfig.getInstance().getInt(WorkPriority.createPropertyString(PoolSize.IMM_STR, PoolSize.QUEUE_SIZE)));

	/**
	 * Sizes are read from configuration once, when the enum class loads.
	 */
	private PoolSize poolSize;
	
	/**
	 * Example: ("low", "corePoolSize") gives "work-thread-pool.low.corePoolSize".
	 */
	private static String createPropertyString(String prio, String sizeParameter) {
		return PoolSize.WORK_THREAD_POOL + "." + prio + "." + sizeParameter;
	}
	
	/**
	 * Values are not checked here; invalid sizes fail later in the ThreadPoolExecutor constructor.
	 */
	private WorkPriority(int corePoolSize, int maxPoolSize, int queueSize) {
		poolSize = new PoolSize(corePoolSize, maxPoolSize, queueSize);
	}
	
	public PoolSize getSize() {
		return poolSize;
	}
}
