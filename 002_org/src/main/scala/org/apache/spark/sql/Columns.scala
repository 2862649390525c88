/*
 * Turns a set of column names into DataCheck values, each wrapping a function that adds
 * constraints to a deequ Check, applied per column, to all columns together, or to exactly two
 * columns.
 */
package org.apache.spark.sql

case class Columns(names: List[String]){
  /**
   * Yields one DataCheck per check and column, grouped by check first: two checks on three columns
   * give six.
   */
  def individuallySatisfy(simpleCheck: ColumnCheck*): List[DataCheck] = {
    simpleCheck.toList
      .flatMap(check => {
        names.map(name => {
          val f = (c: com.amazon.deequ.checks.Check) => {
            check.checkFunction(c, name)
          }
          f
        })
      })
      .map(f => DataCheck.apply(f))
  }

  def inCombinationSatisfy(combinationCheck: ColumnCombinationCheck*): List[DataCheck] =
    combinationCheck.toList
    .map(check => {
      val f = (c: com.amazon.deequ.checks.Check) => {
        check.checkFunction(c, names)
      }
      f
    }).map(f => DataCheck.apply(f))

  def asPairSatisfy(comparisonCheck: ColumnComparisonCheck*): List[DataCheck] = {
    // Throws AssertionError unless exactly two names are present; the pair is passed in list order
    // as (first, second).
    assert(names.length == 2, "Pair DQ functions require exactly two columns")

    comparisonCheck.toList
      .map(check => {
        val f = (c: com.amazon.deequ.checks.Check) => {
          check.checkFunction(c, (names.head,names.tail.head))
        }
        f
      }).map(f => DataCheck.apply(f))
  }
}

object Columns {
  def apply(cols: String*): Columns = {
    Columns(cols.toList)
  }
}
