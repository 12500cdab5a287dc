/*
 * Static entry point for building queries. The field factories turn an AlertField into a
 * SimpleField carrying its database name and type, and the combinators wrap conditions into
 * combined, empty or field conditions. The typed factories differ only in the Java type argument,
 * and none checks that the AlertField's type fits it.
 */
package com.daldatix.dal.query;

import com.daldatix.server.sensor.models.managementprocess.alerts.AlertField;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.joda.time.DateTime;

public class QueryDSL
{
    public static Field< Object > field( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    public static Field< String > stringField( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    public static Field< Integer > intField( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    public static Field< Long > longField( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    public static Field< Boolean > booleanField( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    public static Field< UUID > uuidField( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    public static Field< DateTime > dateTimeField( AlertField alertField )
    {
        return new SimpleField<>(alertField.getDbName(), alertField.dbFieldType);
    }

    /**
     * Each call returns a new instance, but all instances are equal, so an empty condition can be
     * recognised with equals.
     */
    public static Condition empty()
    {
        return new EmptyCondition();
    }

    public static Condition and( Condition... conditions )
    {
        return condition( QueryOperator.AND, conditions );
    }

    public static Condition or( Condition... conditions )
    {
        return condition( QueryOperator.OR, conditions );
    }

    /**
     * Arrays.asList wraps rather than copies, so the list passed on is backed by the varargs
     * array.
     */
    public static Condition condition( QueryOperator operator, Condition... conditions )
    {
        return condition( operator, Arrays.asList( conditions ) );
    }

    /**
     * No flattening or emptiness check happens here: and(a, and(b, c)) nests combined conditions,
     * and zero conditions still yield one.
     */
    public static Condition condition( QueryOperator operator, Collection< ? extends Condition > conditions )
    {
        return new CombinedCondition( operator, conditions );
    }

	/**
	 * Used by the Field<Boolean> overloads of and/or in AbstractCondition.
	 */
	public static Condition condition(Field<Boolean> field)
	{
		return new FieldCondition(field);
	}
}
