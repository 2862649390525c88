package io.prophecy.libs

import com.typesafe.scalalogging.Logger
import org.apache.spark.sql.streaming.StreamingQuery

/** What a pipeline component uses around its work: timing, and the query a streaming target runs. */
trait Component {

  type StreamingTarget = StreamingQuery

  /** Runs body and logs how long it took under label, also when it throws. */
  def measure[T](body: => T)(label: String): T = {
    val start = System.nanoTime()
    try body
    finally Logger(classOf[Component]).info(s"$label took ${(System.nanoTime() - start) / 1000000} ms")
  }
}
