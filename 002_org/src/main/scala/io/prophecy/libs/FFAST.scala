/*
 * Positional base trait for nodes that convert to a Spark DataType.
 */
package io.prophecy.libs

import org.apache.spark.sql.types.DataType

import scala.util.parsing.input.Positional

trait FFAST extends Positional {
  def toSpark: DataType = ???
}
