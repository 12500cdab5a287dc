/*
 * Checks the query DSL and `AlertQuery`. The DSL must build the condition tree it reads as, and
 * `AlertQuery` must keep that tree, including NOT. Fields declared as UNKNOWN get their alert
 * column types, and an unknown column is rejected when the query is built. The `match` blocks have
 * a single case, so any other tree shape fails the test with a MatchError.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.dal.query._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class AlertQueryTest {
  /**
   * Builds a field with an UNKNOWN type, which `AlertQuery` must replace with the column's real
   * type.
   */
  private def unknown[T](name: String) = new SimpleField[T](name, DbFieldType.UNKNOWN)

  /** the DSL builds the tree it describes, and AlertQuery keeps it (NOT included) with field types resolved */
  @Test def buildAndResolve(): Unit = {
    val severity = QueryDSL.intField(AlertField.Severity)
    // `and` nests on the left, giving AND(AND(severity ≥ 2, acked), NOT(headline IN a, b)). The
    // boolean field stands as a condition on its own.
    val filter = severity.ge(2).and(QueryDSL.booleanField(AlertField.IsAcked)).andNot(unknown[String]("headline").in("a", "b"))
    filter match {
      case c: CombinedCondition =>
        assertEquals(QueryOperator.AND, c.operator())
        val Seq(left: CombinedCondition, not: NotCondition) = c.conditions().asScala.toSeq
        val Seq(ge: Condition, acked: FieldCondition) = left.conditions().asScala.toSeq
        assertEquals(new CompareCondition(severity, 2, Comparator.GREATER_OR_EQUAL), ge)
        assertEquals("acked", acked.getField.getName)
        assertEquals(Comparator.IN, not.getCondition.asInstanceOf[CompareCondition[_]].getComparator)
    }

    // Resolution keeps the tree's shape, so the NOT is still the last child of the outer AND.
    val resolved = new AlertQuery(filter, 10, 0, null).getAlertFilter.asInstanceOf[CombinedCondition]
    val inner = resolved.conditions().asScala.last.asInstanceOf[NotCondition].getCondition.asInstanceOf[CompareCondition[_]]
    assertEquals(DbFieldType.TEXT, inner.getField.getType)
    // The IN values are held as one list.
    assertEquals(java.util.Arrays.asList("a", "b"), inner.getValue)
  }

  /** NOT, OR, IS NULL and NOT IN; an unknown column fails when the query is built */
  @Test def negationAndUnknownColumns(): Unit = {
    val f = QueryDSL.stringField(AlertField.DomainName)
    // `not()` wraps the whole OR, so the top node is a NotCondition.
    val q = new AlertQuery(QueryDSL.or(f.isNull, f.notIn("x")).not())
    q.getAlertFilter match {
      case n: NotCondition => assertEquals(QueryOperator.OR, n.getCondition.asInstanceOf[CombinedCondition].operator())
    }
    // "no_such" is not an alert column, so the constructor throws even when the condition sits
    // under NOT.
    assertThrows(classOf[IllegalArgumentException], () => new AlertQuery(unknown[Integer]("no_such").eq(1).not()))
    assertEquals(AlertField.Type, new AggregateAlertQuery(QueryDSL.empty(), AlertField.Type).getGroupBy)
  }

  @Test def keepsEscapeCharacter(): Unit = {
    // '!' is the escape character for a literal %, and it must survive resolution.
    val like = new CompareCondition(unknown[String]("headline"), "50!%", Comparator.EQUALS, '!')
    assertEquals(Character.valueOf('!'), new AlertQuery(like).getAlertFilter.asInstanceOf[CompareCondition[_]].getEscape)
  }
}
