/*
 * Groups the workflow package's failure exceptions, implicit helpers that key workflow nodes by
 * id, and the batch/stream mode enum with JSON and string conversions.
 */
package io.prophecy.libs.core

import enumeratum.{ Enum, EnumEntry, PlayJsonEnum }

import scala.collection.immutable.IndexedSeq

package object workflow extends WorkflowGraphJson {
  case object WorkflowFileMissing                                     extends Exception
  final case class WorkflowFileNotParsable(cause: Throwable)        extends Exception(cause)
  final case class WorkflowExternalEntityMissing(message: String) extends Exception(message)

  implicit class NodeMap(original:               Map[String, WorkflowNode]) {
    /**
     * Keys the result by each transformed node's own id, so if f changes ids or gives two nodes
     * the same id, the later one replaces the earlier.
     */
    def transformNodes(f: WorkflowNode => WorkflowNode): Map[String, WorkflowNode] =
      original.values.map(f).asMap
  }
  implicit class NodeSeqToMap(original: TraversableOnce[WorkflowNode]) {
    // Keys each node by its id
    def asMap: Map[String, WorkflowNode] = original.map(x => x.id -> x).toMap
  }

  sealed abstract class WorkflowMode extends EnumEntry
  object WorkflowMode extends Enum[WorkflowMode] with PlayJsonEnum[WorkflowMode] {
    val default: WorkflowMode = batch
    case object batch  extends WorkflowMode
    case object stream extends WorkflowMode
    def values: IndexedSeq[WorkflowMode] = findValues
    implicit def workflowModeToString(workflowMode: WorkflowMode): String = workflowMode.toString
    /**
     * withName throws NoSuchElementException for names other than "batch" or "stream", so any
     * implicit String-to-mode conversion can fail at runtime.
     */
    implicit def stringToWorkflowMode(str: String): WorkflowMode = WorkflowMode.withName(str)
  }
}
