/*
 * Describes numeric value checks (minimum, maximum, equality) as a check name plus threshold, and
 * turns them into predicates and messages. A local data-type enumeration converts implicitly to
 * Deequ's ConstrainableDataTypes.
 */
package org.apache.spark.sql

import com.amazon.deequ.constraints.ConstrainableDataTypes

object CheckValue {
  import scala.math.Ordering.Implicits._

  /**
   * The overloads fix T to Long or Double, so the matching Numeric instance is found implicitly.
   */
  def AtLeast(value: Long) = CheckValue[Long]("Min", value)
  def AtMost(value: Long) = CheckValue[Long]("Max", value)
  def Exactly(value: Long) = CheckValue[Long]("Equal", value)
  def AtLeast(value: Double) = CheckValue[Double]("Min", value)
  def AtMost(value: Double) = CheckValue[Double]("Max", value)
  def Exactly(value: Double) = CheckValue[Double]("Equal", value)

  object DataTypes extends Enumeration {
    val Null = Value(0)
    val Fractional = Value(1)
    val Integral = Value(2)
    val Boolean = Value(3)
    val String = Value(4)
    val Numeric = Value(5)
  }
  /**
   * Maps each local type onto the Deequ value of the same name.
   */
  implicit def toConstrainableDataType(
    v: CheckValue.DataTypes.Value
  ): ConstrainableDataTypes.Value = v match {
    case CheckValue.DataTypes.Null     => ConstrainableDataTypes.Null
    case CheckValue.DataTypes.Fractional     => ConstrainableDataTypes.Fractional
    case CheckValue.DataTypes.Integral     => ConstrainableDataTypes.Integral
    case CheckValue.DataTypes.Boolean     => ConstrainableDataTypes.Boolean
    case CheckValue.DataTypes.String     => ConstrainableDataTypes.String
    case CheckValue.DataTypes.Numeric     => ConstrainableDataTypes.Numeric
  }
}

case class CheckValue[T](check: String, value: T)(implicit x: Numeric[T]) {
  import x._
  /**
   * Comparisons use the ordering imported from x; for example, AtLeast(5L).getFunction gives true
   * for 7 and false for 3. An unknown check name is rejected only here and in getDescription, not
   * at construction.
   */
  def getFunction = check match {
    case "Min" =>
      (v: T) => v >= value
    case "Max" =>
      (v: T) => v <= value
    case "Equal" =>
      (v: T) => v == value
    case s =>
      throw new Exception("Unknown Check " + s)
  }

  /**
   * For example, AtMost(2.5) yields "Must be at most 2.5".
   */
  def getDescription = check match {
    case "Min" =>
      s"Must be at least $value"
    case "Max" =>
      s"Must be at most $value"
    case "Equal" =>
      s"Must be at exactly $value"
    case s =>
      throw new Exception("Unknown Check " + s)
  }

}
