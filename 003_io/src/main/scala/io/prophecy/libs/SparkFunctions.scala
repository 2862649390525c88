package io.prophecy.libs

import java.util.regex.Pattern

import org.apache.spark.sql.Column
import org.apache.spark.sql.crosssupport.SparkFunctionsCrossSupport
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StructType

/** Column functions that the DataFrame extensions and generated pipelines call. */
trait SparkFunctions {

  /** True when the string is empty or only whitespace; null stays null. */
  def is_blank(column: Column): Column = column.rlike("^\\s*$")

  /** The integers from start to end; empty when end < start. */
  val generate_sequence: UserDefinedFunction = udf((start: Int, end: Int) => (start to end).toArray)

  /** Splits on the literal separator into at most count parts; the last part keeps the rest. */
  val splitIntoMultipleColumnsUdf: UserDefinedFunction =
    udf((row: String, separator: String, count: Int) => row.split(Pattern.quote(separator), count))

  /** True when each left column equals the right column at the same position (nulls equal). */
  def schemaRowCompareResult(left: StructType, right: StructType): Column =
    left.fields.zip(right.fields).map { case (l, r) => col(l.name) <=> col(r.name) }.foldLeft(lit(true))(_ && _)

  def zip_eventInfo_arrays(column1: Column, column2: Column): Column =
    SparkFunctionsCrossSupport.zip_eventInfo_arrays(column1, column2)

  def getFieldFromStructByPosition(column: Column, position: Int): Column =
    SparkFunctionsCrossSupport.getFieldFromStructByPosition(column, position)
}
