/*
 * Pairs a filter condition with the alert field to group by. Unlike AlertQuery, it keeps field
 * types in the filter as given.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.daldatix.dal.query.Condition;

public class AggregateAlertQuery {
    private Condition alertFilter;
    private AlertField groupBy;

    public AggregateAlertQuery(Condition alertFilter, AlertField groupBy) {
        this.alertFilter = alertFilter;
        this.groupBy = groupBy;
    }

    public AlertField getGroupBy() {
        return groupBy;
    }

    public Condition getAlertFilter() {
        return alertFilter;
    }
}
