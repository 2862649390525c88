/*
 * Enumerates offload choices and adds checks saying which kind of run data a choice permits
 * offloading, with All permitting every kind.
 */
package org.apache.spark.sql.executionmetrics

import enumeratum.{Enum, EnumEntry}

sealed trait OffloadFlag extends EnumEntry

object OffloadFlag extends Enum[OffloadFlag] {

  /**
   * findValues gathers the case objects declared below, in declaration order, for enumeratum
   * lookups.
   */
  val values: scala.collection.immutable.IndexedSeq[OffloadFlag] = findValues

  case object PipelineRuns extends OffloadFlag
  case object ComponentRuns extends OffloadFlag
  case object Interims extends OffloadFlag
  case object All extends OffloadFlag
}

object OffloadFlagSyntax {

  final implicit class OffloadFlagOps(val flag: OffloadFlag) extends AnyVal {

    def canOffloadPipelineRun: Boolean =
      // For example, Interims yields false here, while All yields true.
      flag == OffloadFlag.PipelineRuns || flag == OffloadFlag.All

    def canOffloadComponentRun: Boolean =
      flag == OffloadFlag.ComponentRuns || flag == OffloadFlag.All

    def canOffloadInterims: Boolean =
      flag == OffloadFlag.Interims || flag == OffloadFlag.All
  }

}
