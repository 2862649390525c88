/*
 * Shared unit labels for metric formats and a nanosecond-to-millisecond divisor.
 */
package org.apache.spark.executor

package object metrics {
  val Tasks = "tasks"
  val Bytes = "bytes"
  val Records = "records"
  val Blocks = "blocks"
  val Milliseconds = "milliseconds"

  val NANO_TO_MILLI: Int = 1000000
}
