/*
 * Names column preprocessing steps by string and turns a chosen step into a Spark Column
 * expression, returning the input column unchanged for none.
 */
package org.apache.spark.sql.prophecy.util.fuzzy.enums

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.regexp_replace

object Preprocess extends Enumeration {
  type Preprocess = Value
  val STRIP_PUNCTUATION: Preprocess.Value = Value("strip_punctuation")
  val NONE: Preprocess.Value              = Value("none")

  def fromString(value: String): Option[Preprocess] =
    values.find(_.toString == value)

  def toString(matchStyle: Preprocess): String =
    matchStyle.toString

  def run(preprocess: Preprocess, column: Column): Column =
    preprocess match {
      // Removes every ASCII punctuation character, so "O'Brien, J." becomes "OBrien J".
      case Preprocess.STRIP_PUNCTUATION => regexp_replace(column, "[\\p{Punct}]", "")
      case Preprocess.NONE              => column

      case _ => throw new Exception(s"Unknown preprocess $preprocess")
    }
}
