package com.daldatix.work;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.daldatix.configuration.DaldatixConfig;
import com.codahale.metrics.Slf4jReporter;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Provides implementation of various metrics for a thread pool.
 * 
 * 
 */
public class ThreadPoolMetrics {

	public final Gauge<Integer> activeTasks; 		
	public final Counter totalBlocked; 		
	public final Counter currentBlocked; 	
	public final Gauge<Long> completedTasks; 		
	public final Gauge<Long> pendingTasks; 	
			
	/**
	 * Each pool has its own registry, so metric names must be unique only within one pool.
	 */
	private MetricRegistry   metricRegistry = new MetricRegistry();	
	private String poolName;
	/**
	 * Logs the metrics while log.enabled is set; null otherwise. Stopped by release.
	 */
	private Slf4jReporter reporter;
	
	public ThreadPoolMetrics(final ThreadPoolExecutor executor, String poolName) {
		// Register the metrics
		this.poolName = poolName;
		
		// Gauges are read lazily from the executor at report time.
		activeTasks = metricRegistry.register(MetricRegistry.name(poolName, "ActiveTasks"), new Gauge<Integer>() {
				@Override
				public Integer getValue() {
					return executor.getActiveCount();
				}						
			}); 
		
		// register throws if the name is already taken in this registry.
		totalBlocked = metricRegistry.register(MetricRegistry.name(poolName, "TotalBlockedTasks"), new Counter()); 		
		currentBlocked = metricRegistry.register(MetricRegistry.name(poolName, "CurrentlyBlockedTasks"), new Counter()); 	

		completedTasks = metricRegistry.register(MetricRegistry.name(poolName, "CompletedTasks"), new Gauge<Long>() {
				@Override
				public Long getValue() {
					return executor.getCompletedTaskCount();
				}						
			}); 
		
		pendingTasks = metricRegistry.register(MetricRegistry.name(poolName, "PendingTasks"), new Gauge<Long>() {
				@Override
				public Long getValue() {
					return executor.getTaskCount() - executor.getCompletedTaskCount();
				}						
			});

		// Start metrics logs publishing
        DaldatixConfig daldatixConfig = DaldatixConfig.getInstance();
        // Missing configuration keys behave as DaldatixConfig defines them; the interval is in
        // milliseconds.
        if(daldatixConfig.getBoolean(PoolSize.WORK_THREAD_POOL + ".log.enabled")) {
	        reporter = Slf4jReporter.forRegistry(metricRegistry)
	        	    .outputTo(LoggerFactory.getLogger("com.daldatix.metrics"))
	        	    .convertRatesTo(TimeUnit.SECONDS)
	        	    .convertDurationsTo(TimeUnit.MILLISECONDS)
	        	    .build();
	        	reporter.start(DaldatixConfig.getInstance().getLong(PoolSize.WORK_THREAD_POOL + ".log.interval"), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stops the metrics log and removes the metrics from the registry, but the public fields still
	 * refer to them.
	 */
	public void release() {
		if (reporter != null) {
			reporter.stop();
		}
		metricRegistry.remove(MetricRegistry.name(poolName, "ActiveTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "PendingTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "CompletedTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "TotalBlockedTasks"));
		metricRegistry.remove(MetricRegistry.name(poolName, "CurrentlyBlockedTasks"));
	}
}
