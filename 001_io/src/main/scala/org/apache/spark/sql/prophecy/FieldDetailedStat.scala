/*
 * Holds statistics for one named field: a distinct-value count plus optional quantiles and top
 * values.
 */
package org.apache.spark.sql.prophecy

import play.api.libs.json.{Json, OFormat}

case class FieldDetailedStat(field: String,
                             ndv: Long,
                             quantiles: Option[Seq[Quantile]] = None,
                             topN: Option[Seq[FieldValueAndCount]] = None)

object FieldDetailedStat {
  /**
   * Macro-derived Play JSON format; an Option field is read as None when its key is missing.
   */
  implicit val format: OFormat[FieldDetailedStat] = Json.format[FieldDetailedStat]
}
