/*
 * Holds a field and a comparator for a null test; SimpleField.isNull() creates it with
 * Comparator.IS_NULL. Unlike CompareCondition it carries no value and keeps identity equality.
 */
package com.daldatix.dal.query;

public class IsNullCondition extends AbstractCondition
{
    private Field< ? > field;
    private Comparator comparator;

    public IsNullCondition(Field< ? > field, Comparator comparator) {
        this.field = field;
        this.comparator = comparator;
    }

    public Field< ? > getField() {
        return field;
    }

    public Comparator getComparator() {
        return comparator;
    }
}
