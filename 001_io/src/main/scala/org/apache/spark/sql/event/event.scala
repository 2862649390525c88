package org.apache.spark.sql

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import io.prophecy.libs.core.RecursiveDirectoryContent
import play.api.libs.json.{Json, OFormat}

import scala.collection.immutable

package object event {

  trait JobGroupMatcher {
    def matches(jobGroupId: String): Boolean
  }

  case class LivyJobGroupMatcher(statementId: Int) extends JobGroupMatcher {
    /**
     * Exact string equality, so statementId 7 matches "7" but not "07" or "17".
     */
    override def matches(jobGroupId: String): Boolean = jobGroupId.equals(statementId.toString)
  }

  // Matches on substring rather than equality, so a command id that is a substring of another one matches both
  case class DatabricksJobGroupMatcher(commandId: String) extends JobGroupMatcher {
    override def matches(jobGroupId: String): Boolean = jobGroupId.contains(commandId)
  }

  case class WorkflowProcessNodeInfo(subgraph: String, component: String)

  case object WorkflowProcessNodeInfo {
    implicit val processWorkflowNodeInfo: OFormat[WorkflowProcessNodeInfo] =
      Json.format[WorkflowProcessNodeInfo]
  }

  case class WorkflowProcessesDetail(session: String, processes: Map[String, WorkflowProcessNodeInfo])

  case class WorkflowNode(subgraph: String, component: String, processId: Option[String] = None, sessionId: String)

  case object WorkflowNode {
    implicit val format: OFormat[WorkflowNode] = Json.format[WorkflowNode]
  }

  sealed trait PipelineStatus extends EnumEntry

  object PipelineStatus extends Enum[PipelineStatus] with PlayJsonEnum[PipelineStatus] {

    // The pipeline has started but not yet running
    case object STARTED extends PipelineStatus

    // The pipeline is completed successfully
    case object SUCCEEDED extends PipelineStatus

    // The pipeline is running
    case object RUNNING extends PipelineStatus

    // The pipeline has failed
    case object FAILED extends PipelineStatus

    // The run for the pipeline has been cancelled
    case object CANCELLED extends PipelineStatus

    // The pipeline has been killed
    case object KILLED extends PipelineStatus

    /**
     * findValues collects the case objects in declaration order, and PlayJsonEnum reads and writes
     * each by its name, for example "SUCCEEDED".
     */
    override def values: immutable.IndexedSeq[PipelineStatus] =
      findValues

    val negativeStatus = List(CANCELLED, KILLED, FAILED)

    /**
     * True for CANCELLED and KILLED as well as FAILED, which is what lets SUCCEEDED be replaced by
     * any of the three.
     */
    def isFailedStatus(status: PipelineStatus): Boolean = {
      negativeStatus.contains(status)
    }

    /**
     * newStatus is never inspected while the old status is STARTED or RUNNING, so even RUNNING to
     * STARTED counts as higher.
     */
    def isStatusHigherThanPreviousStatus(status: PipelineStatus, newStatus: PipelineStatus): Boolean = {

      /**
        * Started and Running can be replaced by any status,
        * Succeeded only by a failed status, everything else by none.
        */
      status match {
        case PipelineStatus.STARTED | PipelineStatus.RUNNING => true
        case PipelineStatus.SUCCEEDED                        => isFailedStatus(newStatus)
        case _                                               => false
      }
    }

  }

  case class PipelineRunContent(
    pipelineRunId:  String,
    pipelineUID:    String,
    jobId:          Option[String],
    jobName:        Option[String],
    fabricId:       Long,
    submissionTime: Long,
    status:         PipelineStatus,
    timeTaken:      Option[Long],
    rowsRead:       Option[Long],
    rowsWritten:    Option[Long],
    runType:        RunType,
    code:           RecursiveDirectoryContent,
    pipelineConfig: Option[String]
  )

  case object PipelineRunContent {

    /**
     * The macro needs an implicit Format in scope for every field type, including RunType and
     * RecursiveDirectoryContent, or it fails to compile.
     */
    implicit val format: OFormat[PipelineRunContent] = Json.format[PipelineRunContent]
  }

}
