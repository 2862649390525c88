/*
 * Pairs a field value, which may be absent, with a count, and derives its Play JSON format.
 */
package org.apache.spark.sql.prophecy

import play.api.libs.json.{Json, OFormat}

case class FieldValueAndCount(value: Option[String], count: Long)

object FieldValueAndCount {
  implicit val format: OFormat[FieldValueAndCount] = Json.format[FieldValueAndCount]
}
