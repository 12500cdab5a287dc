package daldatix.collector.api

/**
 * A request to the server was refused because the queue of requests waiting to be sent was full.
 */
class QueueOverflowException(message: String) extends RuntimeException(message)
