/*
 * Defines the JSON events that report pipeline execution: a run start, the final pipeline metrics
 * and per-component interim content. Each case class extends the sealed trait and has its own Play
 * JSON format. The trait's companion derives one polymorphic format that adds a "type" field
 * naming the concrete class, so a consumer can read any event back as the trait.
 */
package org.apache.spark.sql.event

import julienrf.json.derived
import org.apache.spark.sql.prophecy.util.CommonUtils
import play.api.libs.json.{Format, Json, OFormat, __}

/**
 * Sealed, so every event subtype must be declared in this file, which lets the derived format
 * enumerate them.
 */
sealed trait ExecutionMetricsEvent

object ExecutionMetricsEvent {
  /**
   * Flat derivation writes the subtype's fields at the top level next to "type", and reading
   * dispatches on that field, so renaming a case class changes its wire value.
   */
  implicit val eventValueFormatJson: Format[ExecutionMetricsEvent] = derived.flat.oformat((__ \ "type").format[String])
}

case class PipelineRunStartedEvent(
                                    jobId: String,
                                    timestamp: Long,
                                    fabricId: String,
                                    status: PipelineStatus = PipelineStatus.STARTED,
                                    jobRunId: String,
                                    taskRunId: String,
                                    pipelineUid: String,
                                    runType: RunType,
                                    userId: String
                                  ) extends ExecutionMetricsEvent

object PipelineRunStartedEvent {
  implicit val format: OFormat[PipelineRunStartedEvent] = Json.format[PipelineRunStartedEvent]
}

/**
 * rowsRead and rowsWritten are optional; the macro format leaves absent counts out of the written
 * JSON and accepts them missing on read.
 */
case class PipelineMetrics(
                            jobId: String,
                            timestamp: Long,
                            timeTaken: Long,
                            rowsRead: Option[Long],
                            rowsWritten: Option[Long],
                            fabricId: String,
                            status: PipelineStatus,
                            jobRunId: String,
                            taskRunId: String,
                            pipelineUid: String,
                            runType: RunType,
                            userId: String
                          ) extends ExecutionMetricsEvent

object PipelineMetrics {
  implicit val format: OFormat[PipelineMetrics] = Json.format[PipelineMetrics]
}

case class ComponentMetrics(jobId: String,
                            fabricId: String,
                            jobRunId: String,
                            taskRunId: String,
                            pipelineUid: String,
                            runType: RunType,
                            userId: String,
                            interim: String)
    extends ExecutionMetricsEvent {
  /**
   * Shows only the run identifiers and the interim content shortened by CommonUtils.truncate,
   * leaving out jobId, fabricId, runType and userId.
   */
  override def toString: String =
    s"""----Interim Content----
        jobRunId: $jobRunId,
        taskRunId: $taskRunId,
        pipelineUid: $pipelineUid,
        Content: ${CommonUtils.truncate(interim, addNewLine = true)}
        -----------------------""".stripMargin
}

object ComponentMetrics {
  implicit val format: OFormat[ComponentMetrics] = Json.format[ComponentMetrics]

}
