/*
 * Defines three run kinds, readable and writable as Play JSON through enumeratum, with a name
 * lookup that ignores case.
 */
package org.apache.spark.sql.event

import enumeratum._
import org.apache.spark.sql.prophecy.util.CommonUtils
import play.api.libs.json.{Json, OFormat}

sealed trait RunType extends EnumEntry {}

object RunType extends Enum[RunType] with PlayJsonEnum[RunType] {
  override def values: scala.collection.immutable.IndexedSeq[RunType] = findValues

  case object Interactive extends RunType
  case object Scheduled extends RunType
  case object Adhoc extends RunType

  def withNameWithDefault(name: String): RunType =
    // Compares lowercased names, so "SCHEDULED" gives Scheduled; any name that matches none gives
    // Interactive instead of failing.
    values.find(_.toString.toLowerCase() == name.toLowerCase()).getOrElse(Interactive)
}

