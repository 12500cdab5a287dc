package com.daldatix.collector

/**
 * The collector's hello to the server.
 *
 * @param id        the collector's id.
 * @param ip        the collector's primary IP address.
 * @param requestId the number of the hello, counting from the collector's start.
 */
case class CollectorInfo(id: String, ip: String, requestId: Int)
