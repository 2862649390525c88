package org.apache.spark.sql

import io.prophecy.libs._
import org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput
import org.apache.spark.sql.prophecy.SerializableException
import play.api.libs
import play.api.libs.json.Json

import java.sql.Timestamp

package object executionmetrics {

  /**
   * Common view of the response types, so they can be handled by id and submission time without
   * knowing the concrete class.
   */
  trait ResponseCamelCase {
    def submissionTime: Option[Timestamp]
    def getUID: String
  }

  /* CamelCase response form of [[InterimResponse]]. */
  @Entity
  case class InterimResponseCamelCase(uid: String,
                                      interimComponentName: String,
                                      interimOutPort: String,
                                      interimProcessId: String,
                                      @Redact() interim: String,
                                      submissionTime: Option[Timestamp] = None,
                                      runId: Option[String] = None,
                                      @Redact() runConfig: Option[String] = None)
      extends ResponseCamelCase {
    def getUID: String = uid
  }
  object InterimResponseCamelCase {
    /**
     * The macro-derived format uses the case-class field names as JSON keys, so renaming a field
     * changes the wire format.
     */
    implicit val interimResponse1Format: libs.json.OFormat[InterimResponseCamelCase] = Json.format[InterimResponseCamelCase]

    /**
     * submissionTime and interimProcessId come straight from the stored run or are left at their
     * defaults. Only runConfig needs the extra lookup map.
     */
    def from(runs: InterimResponse, runConfs: Map[String, Map[String, String]]): InterimResponseCamelCase =
      InterimResponseCamelCase(
        runs.uid,
        runs.interim_component_name,
        runs.interim_out_port,
        runs.interim_process_id,
        runs.interim,
        runId = runs.run_id,
        // run configs are looked up by out port, then by run id
        runConfig = runs.run_id.flatMap { runId =>
          // A config is found only when the run has a run id and both keys exist (out port, then
          // run id). Otherwise runConfig stays None without failing.
          runConfs.get(runs.interim_out_port).flatMap(redactMap => redactMap.get(runId))
        }
      )

  }

  /* CamelCase response form of [[ComponentRuns]]. */
  @Entity
  case class GemProgressResponseCamelCase(uid: String,
                                          session: String,
                                          processId: Option[String],
                                          taskState: Option[String],
                                          startTime: Option[Long],
                                          endTime: Option[Long] = None,
                                          @Redact() stdout: Option[Seq[TimestampedOutput]] = None,
                                          @Redact() stderr: Option[Seq[TimestampedOutput]] = None,
                                          exception: Option[SerializableException] = None,
                                          submissionTime: Option[Timestamp] = None)
      extends ResponseCamelCase {
    def getUID: String = uid
  }
  object GemProgressResponseCamelCase {
    implicit val gemProgressResponseFormat: libs.json.OFormat[GemProgressResponseCamelCase] =
      Json.format[GemProgressResponseCamelCase]

    /**
     * Runs rebuilt from stored ComponentRuns all get session "historical" and no submissionTime.
     * This sets them apart from responses built elsewhere.
     */
    def fromComponentRun(run: ComponentRuns): GemProgressResponseCamelCase =
      GemProgressResponseCamelCase(
        uid = run.uid,
        session = "historical",
        processId = run.process_id,
        taskState = run.state,
        startTime = run.start_time,
        endTime = run.end_time,
        stdout = run.stdout,
        stderr = run.stderr,
        exception = run.exception.map(_.toSerializableException)
      )
  }

  /* CamelCase response form of [[PipelineRuns]]. */
  @Entity
  case class PipelineRunsResponseCamelCase(pipelineRunId: String,
                                           pipelineUID: String,
                                           jobUID: Option[String] = None,
                                           jobName: Option[String] = None,
                                           fabric: Option[Fabric] = None,
                                           fabricId: Option[Long] = None,
                                           submissionTime: Option[Timestamp],
                                           status: String,
                                           timeTaken: Option[Long] = None,
                                           rowsRead: Option[Long] = None,
                                           rowsWritten: Option[Long] = None,
                                           runType: String,
                                           @Redact() code: Option[Map[String, String]] = None,
                                           branch: Option[String] = None,
                                           @Redact() pipelineConfig: Option[String] = None,
                                           createdBy: Option[String] = None)
      extends ResponseCamelCase {
    /**
     * Pipeline runs have no uid field of their own, so the run id serves as the UID.
     */
    def getUID: String = pipelineRunId
  }
  object PipelineRunsResponseCamelCase {
    implicit val pipelineRunsResponseFormat: libs.json.OFormat[PipelineRunsResponseCamelCase] =
      Json.format[PipelineRunsResponseCamelCase]

    /**
     * Leaves code and pipelineConfig as None and fabricId unset, so redacted run code never leaves
     * through this path. createdBy is always Some here.
     */
    def from(runs: PipelineRuns): PipelineRunsResponseCamelCase =
      PipelineRunsResponseCamelCase(
        runs.uid,
        runs.pipeline_uri,
        runs.job_uri,
        fabric = Some(Fabric(runs.fabric_uid)),
        submissionTime = runs.created_at,
        status = runs.status,
        timeTaken = runs.time_taken,
        rowsRead = runs.rows_read,
        rowsWritten = runs.rows_written,
        runType = runs.run_type,
        branch = runs.branch,
        createdBy = Some(runs.created_by)
      )

    /**
     * Unlike from, this fills fabricId rather than fabric, and also fills code and pipelineConfig.
     * Callers pick one of the two to choose which fields appear in the response.
     */
    def fromWithCode(runs: PipelineRuns): PipelineRunsResponseCamelCase =
      PipelineRunsResponseCamelCase(
        runs.uid,
        runs.pipeline_uri,
        runs.job_uri,
        fabricId = Some(runs.fabric_uid.toLong),
        submissionTime = runs.created_at,
        status = runs.status,
        timeTaken = runs.time_taken,
        rowsRead = runs.rows_read,
        rowsWritten = runs.rows_written,
        runType = runs.run_type,
        code = runs.workflow_code,
        branch = runs.branch,
        pipelineConfig = runs.pipeline_config.flatMap(confs => Config.fromJs(confs).pipelineConfig),
        createdBy = Some(runs.created_by)
      )

  }
}
