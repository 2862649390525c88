/*
 * A Spark listener event holding port, iteration and conf strings, with a Play JSON format.
 */
package io.prophecy.libs.core.interim

import org.apache.spark.scheduler.SparkListenerEvent
import play.api.libs.json.Json

case class ComponentIteratorConfigs(port: String, iteration: String, conf: String) extends SparkListenerEvent

object ComponentIteratorConfigs {
  /**
   * The macro-derived Format reads and writes each field under a JSON key of the same name.
   */
  implicit val format = Json.format[ComponentIteratorConfigs]
}
