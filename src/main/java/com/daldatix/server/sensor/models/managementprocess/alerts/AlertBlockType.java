/*
 * Kinds of alert block; AlertModelWrapper gathers items only from ITEMS blocks.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

public enum AlertBlockType {
    TEXT, ITEMS, LIST, GRAPH
}
