package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.prophecy.util.CommonUtils
import play.api.libs.json.{Format, JsNumber, JsResult, JsValue}

import java.sql.Timestamp

package object executionmetrics extends LazyLogging {

  val UID               = "uid"
  val PipelineUri       = "pipeline_uri"
  val JobUri            = "job_uri"
  val JobRunUid         = "job_run_uid"
  val TaskRunUid        = "task_run_uid"
  val Status            = "status"
  val FabricUID         = "fabric_uid"
  val TimeTaken         = "time_taken"
  val RowsRead          = "rows_read"
  val RowsWritten       = "rows_written"
  val CreatedAt         = "created_at"
  val CreatedBy         = "created_by"
  val RunTypeColumn     = "run_type"
  val InputDatasets     = "input_datasets"
  val OutputDatasets    = "output_datasets"
  val WorkflowCode      = "workflow_code"
  val PipelineConfig    = "pipeline_config"
  val UserConfig        = "user_config"
  val ExpectedInterims  = "expected_interims"
  val ActualInterims    = "actual_interims"
  val Logs              = "logs"
  val ComponentUri      = "component_uri"
  val PipelineRunUid    = "pipeline_run_uid"
  val ComponentName     = "component_name"
  val InterimComponentName =
    "interim_component_name"
  val Records            = "records"
  val Bytes              = "bytes"
  val Partitions         = "partitions"
  val ComponentType      = "component_type"
  val InterimOutPort     = "interim_out_port"
  val InterimSubgraphName = "interim_subgraph_name"
  val InterimProcessId    = "interim_process_id"
  val Interim             = "interim"
  val RunId               = "run_id"
  val Expired             = "expired"
  val Branch              = "branch"
  val GemName             = "gem_name"
  val ProcessId           = "process_id"
  val GemType             = "gem_type"
  val InputGems           = "input_gems"
  val OutputGems          = "output_gems"
  val InPorts             = "in_ports"
  val OutPorts            = "out_ports"
  val NumRowsOutput       = "num_rows_output"
  val NumRows             = "num_rows"
  val StdOut              = "stdout"
  val StdErr              = "stderr"
  val StartTime           = "start_time"
  val EndTime             = "end_time"
  val State               = "state"
  val Exception           = "exception"
  val FromPort            = "from_port"
  val ToPort              = "to_port"

  val ExceptionType = "exception_type"
  val Msg           = "msg"
  val CauseMsg      = "cause_msg"
  val StackTrace    = "stack_trace"

  val Time    = "time"
  val Content = "content"

  def currentTimestamp: Timestamp = new Timestamp(CommonUtils.now)

  // Timestamps are (de)serialized as epoch milliseconds
  lazy implicit val timestampFormat: Format[Timestamp] = new Format[Timestamp] {
    // Any JSON value that isn't an integer, such as a string date, yields a JsError rather than a
    // Timestamp. For example, 1500 reads as one and a half seconds past the epoch.
    def reads(json: JsValue): JsResult[Timestamp] = json.validate[Long].map(millis => new Timestamp(millis))
    def writes(timestamp: Timestamp): JsValue    = JsNumber(timestamp.getTime)
  }

  implicit def ResponseWrapperAsList[T <: ResponseCamelCase](response: List[T]): ResponseWrapperAsList[T] =
    new ResponseWrapperAsList(response)

  /**
   * A None cause becomes a null cause. Because the result type is Nothing, a call fits anywhere a
   * value is expected.
   */
  def error(msg: String, cause: Option[Throwable] = None): Nothing = throw new RuntimeException(msg, cause.orNull)

  // Passes through only rows that are not marked as expired
  def checkExpiredRowPf[T <: ExecutionMetricsEntity](uid: String): PartialFunction[T, T] = {
    // Only a row with expired set to true fails the match, so a row where it is unset or false
    // passes. Callers such as collect drop the unmatched rows.
    case entity if !entity.expired.contains(true) => entity
  }

  /**
   * Returns Nothing, so it can serve as a fallback in getOrElse-style calls.
   */
  def onFail(uid: String): Nothing =
    error(s"Component run with uid `$uid` not found")

  /**
   * Declared in the package object, so these conversions apply everywhere in the executionmetrics
   * package.
   */
  implicit def LoggingSparkSession(spark: SparkSession): LoggingSparkSession = new LoggingSparkSession(spark)
  implicit def SchemaEvolvingDataFrame(dataFrame: DataFrame): SchemaEvolvingDataFrame =
    new SchemaEvolvingDataFrame(dataFrame)

  /**
   * Only the presence of the key matters; its value is never inspected.
   */
  def isDatabricksEnvironment(spark: SparkSession): Boolean = spark.conf.getOption("spark.databricks.cloudProvider").isDefined
}
