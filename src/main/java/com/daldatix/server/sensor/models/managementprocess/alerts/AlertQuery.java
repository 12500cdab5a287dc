package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.google.common.collect.Lists;
import com.daldatix.dal.query.CombinedCondition;
import com.daldatix.dal.query.CompareCondition;
import com.daldatix.dal.query.Condition;
import com.daldatix.dal.query.DbFieldType;
import com.daldatix.dal.query.Field;
import com.daldatix.dal.query.FieldCondition;
import com.daldatix.dal.query.NotCondition;

import java.util.Collection;

/**
 * An alert search with its filter, paging and sort. Field types are resolved when the query is
 * built, so an unknown field name fails here rather than when the query runs.
 */
public class AlertQuery {
    private final Condition alertFilter;
    private final int limit;
    private final int offset;
    private final AlertSort sortBy;

    public AlertQuery(Condition alertFilter, int limit, int offset, AlertSort sortBy) {
        this.alertFilter = resolveUnknownTypes(alertFilter);
        this.limit = limit;
        this.offset = offset;
        this.sortBy = sortBy;
    }

    /**
     * Limit and offset of zero and no sort; how zero is read is up to the code that runs the
     * query.
     */
    public AlertQuery(Condition alertFilter) {
        this(alertFilter, 0, 0, null);
    }

    /**
     * Some of the fields on {@link Condition}-s are created as unknown, so we need to find out if a resolution
     * could be done based on how platform-db understands the fields. If such a resolution is impossible -
     * That means this {@link AlertQuery} can't be correctly executed.
     *
     * @param condition Initial {@link Condition} to try and resolve the field-types.
     * @return An identical {@link Condition}, but with resolved {@link Field} types.
     */
    private Condition resolveUnknownTypes(Condition condition) {
        // Rebuilds the tree with resolved fields and keeps each combined condition's operator.
        if (condition instanceof CombinedCondition) {
            Collection<Condition> newConditions = Lists.newArrayList();
            final Collection<Condition> conditions = ((CombinedCondition) condition).conditions();
            for (Condition c : conditions) {
                newConditions.add(resolveUnknownTypes(c));
            }

            return new CombinedCondition(((CombinedCondition) condition).operator(), newConditions);
        } else if (condition instanceof NotCondition) {
            return new NotCondition(resolveUnknownTypes(((NotCondition) condition).getCondition()));
        } else if (condition instanceof FieldCondition) {
            final Field<Boolean> field = ((FieldCondition) condition).getField();
            final Field<Boolean> resolved;
            // Fields whose type is already known keep their type even when the name matches no
            // alert column.
            if (field.getType().equals(DbFieldType.UNKNOWN)) {
                resolved = AlertField.resolve(field);
            } else {
                resolved = field;
            }

            return new FieldCondition(resolved);
        } else if (condition instanceof CompareCondition) {
            final Field field = ((CompareCondition) condition).getField();

            final Field resolved;
            if (field.getType().equals(DbFieldType.UNKNOWN)) {
                resolved = AlertField.resolve(field);
            } else {
                resolved = field;
            }

            return new CompareCondition(resolved, ((CompareCondition) condition).getValue(), ((CompareCondition) condition).getComparator(), ((CompareCondition) condition).getEscape());
        }

        // Any other condition type is returned as it is, without resolving.
        return condition;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public AlertSort getSortBy() {
        return sortBy;
    }

    public Condition getAlertFilter() {
        return alertFilter;
    }
}
