/*
 * Spark helpers for checking column types, building string aggregates and turning internal rows
 * back into Rows.
 */
package io.prophecy.libs

import org.apache.spark.sql.{Column, Row}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.functions.{length, max_by, min_by}
import org.apache.spark.sql.types.{DataType, DayTimeIntervalType, StructType, TimestampNTZType, TimestampType, YearMonthIntervalType}
import org.apache.spark.util.SimpleDependencyUtils

package object sparkcrosssupport {

  val DependencyUtils = SimpleDependencyUtils
  def isTimestampType(colType: DataType) = {
    // This is true for timestamps both with and without a time zone.
    colType == TimestampType || colType == TimestampNTZType
  }
  def isIntervalType(colType: DataType) = {
    // The interval types are checked by class, so every start and end field variant matches.
    colType.isInstanceOf[DayTimeIntervalType] || colType.isInstanceOf[YearMonthIntervalType]
  }

  def aggregatesForStringType(sanitizedCol: Column) = {
    // These aggregates return the column's shortest and longest values, ranked by string length.
    Seq(
      min_by(sanitizedCol, length(sanitizedCol)).alias("shortest_value"),
      max_by(sanitizedCol, length(sanitizedCol)).alias("longest_value")
    )
  }

  class RowEncoderCrossSupport(val schema: StructType) extends Serializable {

    import org.apache.spark.sql.catalyst.encoders._

    /**
     * The encoder is resolved and bound once for each instance, and its deserializer is reused by
     * every deserialize call.
     */
    private val encoder              = ExpressionEncoder(schema).resolveAndBind()
    private val deserializer         = encoder.createDeserializer()
    def deserialize(row: InternalRow): Row = {
      deserializer(row)
    }
  }
}
