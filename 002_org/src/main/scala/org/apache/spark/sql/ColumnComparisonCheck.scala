/*
 * Builds deferred Deequ constraints that compare two columns: each factory captures a CheckValue
 * and returns a function that adds one constraint to a given Check. The first tuple element is
 * used as the left-hand column and the second as the right, so swapping them inverts the ordering
 * checks.
 */
package org.apache.spark.sql

import com.amazon.deequ.checks.Check

case class ColumnComparisonCheck(checkFunction: (Check, (String, String)) => Check)
object ColumnComparisonCheck {
  def hasFirstColumnLessThanSecondRatio(v: CheckValue[Double]): ColumnComparisonCheck = ColumnComparisonCheck((c, cols)=> c.isLessThan(cols._1, cols._2, v.getFunction, Some(v.getDescription)))
  def hasFirstColumnLessThanEqualToSecondRatio(v: CheckValue[Double]): ColumnComparisonCheck = ColumnComparisonCheck((c, cols) => c.isLessThanOrEqualTo(cols._1, cols._2, v.getFunction, Some(v.getDescription)))
  def hasFirstColumnGreaterThanSecondRatio(v: CheckValue[Double]): ColumnComparisonCheck = ColumnComparisonCheck((c, cols) => c.isGreaterThan(cols._1, cols._2, v.getFunction, Some(v.getDescription)))
  def hasFirstColumnGreaterThanEqualToSecondRatio(v: CheckValue[Double]): ColumnComparisonCheck = ColumnComparisonCheck((c, cols) =>c.isGreaterThanOrEqualTo(cols._1, cols._2, v.getFunction, Some(v.getDescription)))
  /**
   * Unlike the four ordering checks above, Pearson correlation is symmetric, so the column order
   * does not change the result.
   */
  def hasPearsonCorrelation(v: CheckValue[Double]): ColumnComparisonCheck = ColumnComparisonCheck((c, cols) => c.hasCorrelation(cols._1, cols._2, v.getFunction, Some(v.getDescription)))

}
