package org.apache.spark.sql

import play.api.libs.functional.syntax._
import play.api.libs.json._

import java.sql.Timestamp

package object executionmetrics {

  case class RunDates(uid: String, runId: String, submissionTime: Timestamp)

  object RunDates {

    implicit val runDatesFormat: OFormat[RunDates] = Json.format[RunDates]

    def from(runs: ComponentRuns): RunDates =
      // A missing created_at falls back to currentTimestamp, so a RunDates always carries a
      // submissionTime even though the run record may not.
      RunDates(runs.uid, runs.pipeline_run_uid, runs.created_at.getOrElse(currentTimestamp))
  }

  case class Fabric(uid: String, name: Option[String] = None)

  object Fabric {

    implicit val fabricFormat: OFormat[Fabric] = Json.format[Fabric]
  }

  case class PipelineRun(uid: String)

  object PipelineRun {

    implicit val pipelineRunFormat: OFormat[PipelineRun] = Json.format[PipelineRun]
  }

  case class HistoricalViewCodeResponse(pipelineId: String,
                                        pipelineRun: PipelineRunsResponseCamelCase)

  object HistoricalViewCodeResponse {

    implicit val historicalViewCodeResponseFormat: OFormat[HistoricalViewCodeResponse] = Json.format[HistoricalViewCodeResponse]
  }

  trait ResponseCamelCase {
    def submissionTime: Option[Timestamp]

    def getUID: String
  }

  case class DatasetRunsResponseCamelCase(uid: String,
                                          datasetUID: String,
                                          datasetName: Option[String] = None,
                                          pipelineUID: String,
                                          pipelineName: Option[String] = None,
                                          fabric: Option[Fabric],
                                          submissionTime: Option[Timestamp] = None,
                                          pipelineRun: PipelineRun,
                                          componentName: String,
                                          componentType: String,
                                          recordsProcessed: Option[Long] = None,
                                          status: Option[String] = None,
                                          interims: Option[String] = None,
                                          runDates: Option[Seq[RunDates]] = None,
                                          runType: Option[String] = None,
                                          jobUID: Option[String] = None,
                                          jobName: Option[String] = None,
                                          bytes: Option[Long],
                                          partition: Option[Long],
                                          branch: Option[String] = None)
    extends ResponseCamelCase {

    def getUID: String = uid

    // Interims are replaced by a redaction marker so their content never shows up in logs
    override def toString: String =
      // datasetName, pipelineName and jobName are left out of this string, and any new field must
      // be added here by hand.
      s"DatasetRunsResponseCamelCase($uid, $datasetUID, $pipelineUID, $pipelineRun, $fabric, $submissionTime, $componentName, $componentType, $recordsProcessed, $status, ${io.prophecy.libs.jsonrpc.redacted}, $runDates, $runType, $jobUID, $bytes, $partition, $branch)"
  }

  object DatasetRunsResponseCamelCase {
    /**
     * The macro uses the field names as JSON keys, so renaming a field changes the wire format.
     * Option fields decode to None when the key is absent or null.
     */
    implicit val datasetRunsResponseFormat: OFormat[DatasetRunsResponseCamelCase] = Json.format[DatasetRunsResponseCamelCase]

    /**
     * interims and runDates stay None here, and datasetName, pipelineName and jobName are never
     * filled by either overload.
     */
    def from(runs: ComponentRunsWithStatus): DatasetRunsResponseCamelCase =
      DatasetRunsResponseCamelCase(
        uid = runs.uid,
        datasetUID = runs.component_uri,
        pipelineUID = runs.pipeline_uri,
        fabric = Some(Fabric(runs.fabric_uid)),
        submissionTime = runs.created_at,
        pipelineRun = PipelineRun(runs.pipeline_run_uid),
        componentName = runs.component_name,
        componentType = runs.component_type,
        recordsProcessed = runs.records,
        status = runs.status,
        runType = runs.run_type,
        jobUID = runs.job_uri,
        bytes = runs.bytes,
        partition = runs.partitions,
        branch = runs.branch
      )

    /**
     * Unlike the other overload this sets interims and runDates but never branch, so branch stays
     * None here.
     */
    def from(runs: ComponentRunsWithStatusAndInterims, runDates: Option[List[RunDates]] = None): DatasetRunsResponseCamelCase =
      DatasetRunsResponseCamelCase(
        uid = runs.uid,
        datasetUID = runs.component_uri,
        pipelineUID = runs.pipeline_uri,
        fabric = Some(Fabric(runs.fabric_uid)),
        submissionTime = runs.created_at,
        pipelineRun = PipelineRun(runs.pipeline_run_uid),
        componentName = runs.component_name,
        componentType = runs.component_type,
        recordsProcessed = runs.records,
        status = runs.status,
        interims = runs.interim,
        runDates = runDates,
        runType = runs.run_type,
        jobUID = runs.job_uri,
        bytes = runs.bytes,
        partition = runs.partitions
      )
  }

}
