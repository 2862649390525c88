/*
 * Wraps a Check-to-Check function so constraints can be chained; each helper returns a one-element
 * list to match the list-based builders.
 */
package org.apache.spark.sql
case class DataCheck(checkFunction: com.amazon.deequ.checks.Check => com.amazon.deequ.checks.Check)

object DataCheck {
  def checkDataFrameSize(v: CheckValue[Long]): List[DataCheck] = {
    DataCheck(check => check.hasSize(v.getFunction)) :: Nil
  }

  def checkSqlWhereCondition(conditionName: String, condition: String): List[DataCheck] = {
     val f = (c: com.amazon.deequ.checks.Check) => {
      c.satisfies(condition, conditionName)
    };
    DataCheck(f) :: Nil
  }

}
