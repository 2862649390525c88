/*
 * Spark listener event that carries the detailed statistics of several fields, tagged with an
 * InterimKey and a job id.
 */
package org.apache.spark.sql.prophecy

import org.apache.spark.scheduler.SparkListenerEvent
import play.api.libs.json.{Json, OFormat}

case class ProphecyDetailedStatEvent(key: InterimKey,
                                     jobId: String,
                                     detailedStats: Seq[FieldDetailedStat]) extends SparkListenerEvent

object ProphecyDetailedStatEvent {
  /**
   * The macro depends on implicit formats for InterimKey and FieldDetailedStat.
   */
  implicit val format: OFormat[ProphecyDetailedStatEvent] = Json.format[ProphecyDetailedStatEvent]
}
