/*
 * Gathers the library's helper traits into one package object, so one wildcard import brings in
 * DataFrame implicit conversions and scoped Spark property helpers. Each helper sets a local
 * property on the SparkContext, runs a block and then puts the earlier value back, even if the
 * block throws.
 */
package io.prophecy

import io.prophecy.libs.utils.{ExceptionExtensions, StringExtensions}
import org.apache.spark.sql.{DataFrame, ProphecyDataFrame, ProphecySparkSession, SparkSession}

/**
 * Object that defines default import
 *
 * {{{
 *   import io.prophecy.libs._
 * }}}
 */
package object libs extends ProphecyDataFrame with UDFUtils with Component with DataHelpers with SparkFunctions with FixedFileFormatImplicits
    with ProphecySparkSession.Extension with ExceptionExtensions with StringExtensions {

  /**
   * These wrappers add no members of their own; they only let the base classes' methods be called
   * directly on a DataFrame or StreamingTarget.
   */
  implicit class FixedFileFormatDataFrameGlobal(dataFrame: DataFrame) extends FixedFileFormatDataFrame(dataFrame)
  implicit class ExtendedDataFrameGlobal(dataFrame: DataFrame) extends ExtendedDataFrame(dataFrame)
  implicit class ExtendedStreamingTargetGlobal(streamingTarget: StreamingTarget)
      extends ExtendedStreamingTarget(streamingTarget)

  def withSubgraphName[T](value: String, spark: SparkSession)(body: => T): T =
    withSparkProperty("prophecy.subgraph.name", value, spark)(body)

  def withTargetId[T](value: String, spark: SparkSession)(body: => T): T =
    withSparkProperty("prophecy.target.id", value, spark)(body)

  /** Sets a local Spark property while `body` runs, then restores the previous value. */
  def withSparkProperty[T](key: String, value: String, spark: SparkSession)(body: => T): T = {
    // Saved before overwriting, so nested calls with the same key restore the outer value when the
    // inner block ends.
    val oldValue = spark.sparkContext.getLocalProperty(key)
    spark.sparkContext.setLocalProperty(key, value)
    try {
      body
    } finally {
      // Runs in finally, so the property is restored even when body throws.
      spark.sparkContext.setLocalProperty(key, oldValue)
    }
  }
}
