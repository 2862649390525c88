/*
 * Declares an initialize/cleanup contract, plus an entry point that builds a DeltaInitializer from
 * a session and prefix and initializes it.
 */
package org.apache.spark.sql.executionmetrics.evolutions

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.SparkSession

trait Initializer extends LazyLogging {
  def initialize(): Unit
  def cleanup(): Unit
}

object Initializer {
  /**
   * Only initialize runs here; cleanup is not called.
   */
  def apply(spark: SparkSession, prefix: String): Unit = {
    new DeltaInitializer(spark, prefix).initialize()
  }
}
