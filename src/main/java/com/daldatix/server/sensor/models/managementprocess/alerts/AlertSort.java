/*
 * Pairs an alert field with a sort direction. Two sorts are equal when both match, compared by
 * enum identity.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import java.util.Objects;

public class AlertSort {

    public enum SortOrder {
        ASCENDING, DESCENDING
    }

    private AlertField sortBy;
    private SortOrder sortOrder;

    public AlertSort(AlertField sortBy, SortOrder sortOrder) {
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
    }

    public AlertField getSortBy() {
        return sortBy;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Only ASCENDING returns true, so a null order reads as descending.
     */
    public boolean isAscending() {
        return this.sortOrder == SortOrder.ASCENDING;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertSort alertSort = (AlertSort) o;
        return sortBy == alertSort.sortBy &&
                sortOrder == alertSort.sortOrder;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal sorts hash alike.
        return Objects.hash(sortBy, sortOrder);
    }
}
