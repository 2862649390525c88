/*
 * Holds deferred Deequ constraints on a column combination; the constraint is added only once a
 * Check and the column names are passed in.
 */
package org.apache.spark.sql

import com.amazon.deequ.checks.Check

case class ColumnCombinationCheck(checkFunction: (Check, (Seq[String])) => Check)
object ColumnCombinationCheck {
  /**
   * The columns are judged jointly as one combined key, not one by one.
   */
  def haveUniqueValueRatio(v: CheckValue[Double]): ColumnCombinationCheck = ColumnCombinationCheck((c, cols) => c.hasUniqueness(cols,v.getFunction, Some(v.getDescription)))
  def haveDistinctValuesRatio(v: CheckValue[Double]): ColumnCombinationCheck = ColumnCombinationCheck((c, cols)=> c.hasDistinctness(cols, v.getFunction, Some(v.getDescription)))
}
