package com.daldatix.collector.taskmanager

/**
 * Defines the result of a Job. If the job contains a single task then the task result should be relatively granular.
 * If the job contains multiple tasks, then consider the general outcome of the job as a whole.
 *
 * @param collectorId collector instance id
 * @param jobId Id of the job which is associated with this result
 * @param tasks Result(s) of the task(s)
 */
case class JobResult(collectorId: String, jobId: String, tasks: List[TaskResult])
