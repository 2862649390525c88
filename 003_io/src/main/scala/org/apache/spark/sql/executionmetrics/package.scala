/*
 * Defines the column names, JSON formats, row case classes and camelCase response shapes used to
 * store pipeline and component run metrics in Spark tables and to serve them back.
 * ComponentRuns.createEntity builds one row per component from a PipelineRuns, and its second
 * overload folds merged interim counts onto rows whose out port matches. LoggingSparkSession
 * writes such rows, or any DataFrame, to Delta or Hive tables, dropping columns a Hive table
 * lacks. Rows read back are turned into the *ResponseCamelCase classes by their from methods.
 * ResponseWrapperAsList.wrap then pages a list, using ResponseCamelCase.ResponseOrder to pick the
 * cursor for the next page.
 */
package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs._
import io.prophecy.libs.core.interim.LInterimContent
import io.prophecy.libs.jsonrpc.{Entity, Filters, Redact}
import java.sql.Timestamp
import java.util.UUID
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.event.metadata.ComponentDetails
import org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.prophecy.SerializableException
import org.apache.spark.sql.prophecy.StoredSerializableException
import org.apache.spark.sql.prophecy.util.CommonUtils
import org.apache.spark.sql.prophecy.util.CommonUtils.now
import org.apache.spark.sql.types.StructType
import play.api.libs
import play.api.libs.functional.syntax._
import play.api.libs.json._
import scala.language.implicitConversions
import scala.util.Try

package object executionmetrics extends LazyLogging {
  /**
   * Column names of the run tables. Each value equals the snake_case field name of the case
   * classes below, so a DataFrame built with these names lines up with those classes.
   */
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

  /**
   * Further plain-string key names, kept apart from the run columns above.
   */
  val ExceptionType = "exception_type"
  val Msg           = "msg"
  val CauseMsg      = "cause_msg"
  val StackTrace    = "stack_trace"

  val Time    = "time"
  val Content = "content"

  /**
   * Wraps CommonUtils.now in a java.sql.Timestamp. wrap and RunDates.from use it as the fallback
   * when a row has no time of its own.
   */
  def currentTimestamp(): Timestamp = new Timestamp(CommonUtils.now)

  // Timestamps are (de)serialized as epoch milliseconds
  lazy implicit val timestampFormat: Format[Timestamp] = new Format[Timestamp] {
    // Accepts only JSON values that validate as a Long. For example, 1500 becomes a Timestamp 1.5
    // seconds after the epoch, while a string such as "2020-01-01" yields a JsError.
    def reads(json: JsValue): JsResult[Timestamp] = json.validate[Long].map(millis => new Timestamp(millis))
    // Writes the epoch milliseconds as a bare JSON number, so reads and writes round-trip exactly.
    def writes(timestamp: Timestamp): JsValue    = JsNumber(timestamp.getTime)
  }


  /**
   * Always throws. The result type Nothing lets it stand in any expression position, and an absent
   * cause becomes a null cause on the RuntimeException.
   */
  def error(msg: String, cause: Option[Throwable] = None): Nothing = throw new RuntimeException(msg, cause.orNull)

  // Passes through only rows that are not marked as expired
  def checkExpiredRowPf[T <: ExecutionMetricsEntity](uid: String): PartialFunction[T, T] = {
    // An entity whose expired is None or Some(false) is in the domain. Some(true) is outside it,
    // so collect drops such rows and a direct apply throws a MatchError.
    case entity if !entity.expired.contains(true) => entity
  }

  /**
   * Always throws through error with no cause, putting the uid in backticks in the message.
   */
  def onFail(uid: String): Nothing =
    error(s"Component run with uid `$uid` not found")


  /**
   * True when the key is set to any value at all. The value itself is never inspected.
   */
  def isDatabricksEnvironment(spark: SparkSession): Boolean = spark.conf.getOption("spark.databricks.cloudProvider").isDefined

  /**
   * Fields shared by PipelineRuns, ComponentRuns and the status variants. checkExpiredRowPf and
   * ExecutionMetricsDAO rely on them to work across every row type.
   */
  trait ExecutionMetricsEntity {
    def uid: String
    def fabric_uid: String
    def pipeline_uri: String
    def expired: Option[Boolean]
    def created_at: Option[Timestamp]
    def created_by: String
  }

  /**
   * The two keys wrap needs to page a list: a time to order by and a uid to break ties.
   */
  trait ResponseCamelCase {
    def submissionTime: Option[Timestamp]
    def getUID: String
  }
  object ResponseCamelCase {
    /** Oldest first; a response without submission time counts as newest. */
    val ResponseOrder: Ordering[ResponseCamelCase] =
      // Ties on time fall back to string order of the UID. For example, (t=5,"b"), (t=5,"a") and a
      // response with no time sort as (5,"a"), (5,"b"), then the untimed one, because None maps to
      // Long.MaxValue.
      Ordering.by(r => (r.submissionTime.fold(Long.MaxValue)(_.getTime), r.getUID))
  }

  /** Where the next page starts: the Filters' submissionTimeLTE and lastUID. */
  case class NextFilters(submissionTimeLTE: Timestamp, lastUID: String)
  object NextFilters {
    /**
     * Derived format; the JSON keys are submissionTimeLTE and lastUID, and the Timestamp uses the
     * epoch-millis format above.
     */
    implicit val format: OFormat[NextFilters] = Json.format[NextFilters]
  }

  /** One page of responses. */
  case class ResponsesAsList[T](response: List[T], size: Int, nextFilters: Option[NextFilters])
  object ResponsesAsList {
    /**
     * Built for any T that has a Format, so each response type gets its page format without a
     * dedicated instance.
     */
    implicit def format[T: Format]: OFormat[ResponsesAsList[T]] = Json.format[ResponsesAsList[T]]
  }

  /** A row of component runs joined with its interim, as getInterimsForPipelineRunId selects it. */
  case class InterimResponse(uid: String,
                             interim_component_name: String,
                             interim_out_port: String,
                             interim_process_id: String,
                             interim: String,
                             run_id: Option[String])

  /**
   * Adds missing schema columns so a DataFrame read from an older table can still be viewed as the
   * current case class.
   */
  implicit class SchemaEvolvingDataFrame(dataFrame: DataFrame) {
    /**
     * For each schema field the DataFrame lacks, adds a null column cast to that field's type,
     * then applies .as[U]. For example, with columns (uid, status) and a schema that also has
     * branch: StringType, branch is added as a null string. The name match is exact and
     * case-sensitive, and columns outside the schema are left in place.
     */
    def schemaSafeAs[U: Encoder](schema: StructType): Dataset[U] = schema.fields
      .foldLeft(dataFrame)((df, field) => {
        if (!df.columns.contains(field.name))
          df.withColumn(field.name, lit(null).cast(field.dataType))
        else df
      })
      .as[U]
  }

  /**
   * Adds logged write, query and refresh helpers to a SparkSession through an implicit conversion.
   */
  implicit class LoggingSparkSession(spark: SparkSession) extends LazyLogging {

    /**
     * A Row passes through unchanged. A Product, such as a case class or tuple, is flattened to
     * its top-level fields in declaration order; nested products stay as single values. Anything
     * else becomes a one-column row.
     */
    private def asRows[R](values: Seq[R]): Seq[Row] = values.map {
      case r: Row     => r
      case p: Product => Row(p.productIterator.toList: _*)
      case o          => Row(o) // For basic types
    }

    /**
     * Pairs row values with schema fields by position, not by name, so the field order of R must
     * match the schema order. The data is built into a LocalRelation on the driver, without an
     * Encoder.
     */
    def createDF[R](data: Seq[R], schema: StructType): DataFrame = {
      val attributes = schema.map(
        field => AttributeReference(field.name, field.dataType, field.nullable, field.metadata)()
      )

      // fromExternalRows converts each external Row to Spark's internal form using the attribute
      // types taken from the schema.
      Dataset.ofRows(spark, LocalRelation.fromExternalRows(attributes, asRows(data)))
    }

    /**
     * Builds the DataFrame positionally through createDF, then delegates to the DataFrame
     * overload.
     */
    def writeToDeltaWithLogging[R](tableName: String, data: Seq[R], schema: StructType, partitionColumns: Seq[String]): Unit =
      writeToDeltaWithLogging(tableName, createDF(data, schema), partitionColumns)
    /**
     * Appends to a Delta table. mergeSchema set to true lets columns the table lacks be added to
     * it. An empty partitionColumns writes unpartitioned, and every listed partition column must
     * exist in data.
     */
    def writeToDeltaWithLogging(tableName: String, data: DataFrame, partitionColumns: Seq[String]): Unit = {
      logger.info(s"Writing to delta table $tableName")
      data.write
        .partitionBy(partitionColumns: _*)
        .format("delta")
        .option("mergeSchema", "true")
        .mode(SaveMode.Append)
        .saveAsTable(tableName)
    }

    /**
     * Builds the DataFrame positionally through createDF, then delegates to the partitioned Hive
     * overload.
     */
    def writeToHiveWithLogging[R](tableName: String, data: Seq[R], schema: StructType, partitionColumns: Seq[String]): Unit =
      writeToHiveWithLogging(tableName, createDF(data, schema), partitionColumns)
    /**
     * Reads the table's columns from the catalog. It keeps the data columns the table has, in
     * data's order, and the requested partition columns the table marks as partitions. For
     * example, data (a,b,c), table (a,b,p) with p partitioned, and requested (p,c) give
     * select(a,b) and partitions (p). If any step throws, for instance because the table does not
     * exist, the inputs come back unchanged.
     */
    private def getFilteredDataAndPartitions(
        tableName: String,
        data: DataFrame,
        partitionColumns: Seq[String]
    ): (DataFrame, Seq[String]) = Try {
      val tableSchema       = spark.catalog.listColumns(tableName).collect().toList
      val matchingColumns   = data.columns.filter(tableSchema.map(_.name).contains)
      val filteredData      = data.select(matchingColumns.map(Column(_)): _*)
      val validPartitionColumns = partitionColumns
        .filter(tableSchema.filter(_.isPartition).map(_.name).contains)
      (filteredData, validPartitionColumns)
    }.getOrElse((data, partitionColumns))

    /**
     * Appends to a Hive table after dropping columns the table lacks. The logged time covers the
     * catalog lookup as well as the write.
     */
    def writeToHiveWithLogging(tableName: String, data: DataFrame, partitionColumns: Seq[String]): Unit = {
      logger.info(s"Start Writing to Hive table $tableName")
      val start = System.currentTimeMillis
      val (filteredData, validPartitionColumns) = getFilteredDataAndPartitions(tableName, data, partitionColumns)
      val writer = filteredData.write
        .format("hive")
        .mode(SaveMode.Append)
      // DataFrameWriter is a mutable builder whose partitionBy returns the same writer, so
      // discarding the result still applies the partitioning. With no valid columns, the call is
      // skipped.
      if (validPartitionColumns.nonEmpty) writer.partitionBy(validPartitionColumns: _*)
      writer.saveAsTable(tableName)
      logger.info(s"Done Writing to Hive table $tableName. Time taken: ${System.currentTimeMillis - start}ms")
    }

    /**
     * Unpartitioned overload. Passing Nil means only the column filtering of
     * getFilteredDataAndPartitions applies.
     */
    def writeToHiveWithLogging(tableName: String, data: DataFrame): Unit = {
      logger.info(s"Start Writing to Hive table $tableName")
      val start = System.currentTimeMillis
      val (filteredData, _) = getFilteredDataAndPartitions(tableName, data, Nil)
      logger.info(s"Writing to Hive table $tableName with filtered data")
      filteredData.write
        .format("hive")
        .mode(SaveMode.Append)
        .saveAsTable(tableName)
      logger.info(s"Done Writing to Hive table $tableName. Time taken: ${System.currentTimeMillis - start}ms")
    }
    /**
     * The logged time covers only what spark.sql does before returning. For a plain query that is
     * parsing and analysis; the actual execution happens later, in whatever action the caller
     * runs.
     */
    def sqlWithLogging(query: String): DataFrame = {
      logger.info(s"Running spark sql query $query")
      val start  = System.currentTimeMillis
      val result = spark.sql(query)
      logger.info(s"Spark sql query took ${System.currentTimeMillis - start}ms.")
      result
    }
    /**
     * The existence check keeps refreshTable from failing on a table that is not there; a missing
     * table is simply skipped.
     */
    def refreshTableIfExists(fqtn: String): Unit = {
      if (spark.catalog.tableExists(fqtn)) spark.catalog.refreshTable(fqtn)
    }
  }

  /**
   * Turns a list of responses into one ResponsesAsList page.
   */
  implicit class ResponseWrapperAsList[T <: ResponseCamelCase](response: List[T]) {

    /**
     * Sets a next-page cursor only when a limit is given and the list is at least that long. The
     * cursor is the oldest element by ResponseOrder, and a missing submission time becomes the
     * current time. For example, with limit 2 and [(t=10,"x"), (t=7,"y")], the cursor is
     * NextFilters(7,"y"). One item with limit 2, an empty list, or no limit all give None. size
     * counts the whole list.
     */
    def wrap(limit: Option[Long] = None): ResponsesAsList[T] = {
      val responseSize = response.size
      val nextFilters = if (response.nonEmpty) {
        limit match {
          case Some(value) if responseSize < value => None
          case Some(_) => {
            val element = response.min(ResponseCamelCase.ResponseOrder)
            Option(NextFilters(element.submissionTime.getOrElse(currentTimestamp), element.getUID))
          }
          case None => None
        }
      } else None
      ResponsesAsList(response, responseSize, nextFilters)
    }
  }

  /**
   * One row per pipeline run. expired defaults to Some(false), so a new run passes
   * checkExpiredRowPf.
   */
  case class PipelineRuns(
      uid: String,
      pipeline_uri: String,
      job_uri: Option[String] = None,
      job_run_uid: String,
      task_run_uid: String,
      status: String,
      fabric_uid: String,
      time_taken: Option[Long] = None,
      rows_read: Option[Long] = None,
      rows_written: Option[Long] = None,
      created_at: Option[Timestamp] = None,
      created_by: String,
      run_type: String,
      input_datasets: Option[Array[String]] = None,
      output_datasets: Option[Array[String]] = None,
      workflow_code: Option[Map[String, String]] = None,
      expired: Option[Boolean] = Some(false),
      branch: Option[String] = None,
      pipeline_config: Option[String] = None,
      user_config: Option[String] = None,
      expected_interims: Option[Int] = None,
      actual_interims: Option[Int] = None,
      logs: Option[String] = None
  ) extends ExecutionMetricsEntity {
    /**
     * Gives a log-friendly string. Each workflow_code value and the logs are cut to their first
     * 100 characters, while keys and every other field are printed whole.
     */
    def truncatedString: String = {
      val truncatedWorkflowCode: Option[Map[String, String]] = workflow_code.map { map =>
        map.map { case (key, value) =>
          val truncatedValue = value.take(100)
          key -> truncatedValue
        }
      }
      val truncatedLogs = logs.map(_.take(100))
      this.copy(workflow_code = truncatedWorkflowCode, logs = truncatedLogs).toString
    }
  }

  /**
   * A gem-to-gem edge as stored in a row. Every part is optional, so a partial edge can still be
   * stored.
   */
  case class StoredGemEdge(
      gem_name: Option[String],
      from_port: Option[String],
      to_port: Option[String],
      num_rows: Option[Long]
  )

  object StoredGemEdge {
    /**
     * Derived format used by the JSON round-trip of edge lists.
     */
    implicit val format: OFormat[StoredGemEdge] = Json.format[StoredGemEdge]
  }

  

  /**
   * One row per component of a pipeline run. It carries interim identity, interim counts and, when
   * gem progress exists, that gem's state, output and exception.
   */
  case class ComponentRuns(
    uid:                    String,
    component_uri:          String,
    pipeline_uri:           String,
    pipeline_run_uid:       String,
    fabric_uid:             String,
    component_name:         String,
    interim_component_name: String,
    component_type:         String,
    interim_subgraph_name:  String,
    interim_process_id:     String,
    interim_out_port:       String,
    created_at:             Option[Timestamp]               = None,
    created_by:             String,
    records:                Option[Long]                    = None,
    bytes:                  Option[Long]                    = None,
    partitions:             Option[Long]                    = None,
    expired:                Option[Boolean]                 = Some(false),
    run_type:               Option[String],
    job_uri:                Option[String],
    branch:                 Option[String]                  = None,
    gem_name:               Option[String],
    process_id:             Option[String],
    gem_type:               Option[String],
    input_gems:             Option[Seq[StoredGemEdge]],
    output_gems:            Option[Seq[StoredGemEdge]],
    in_ports:               Option[Seq[String]],
    out_ports:              Option[Seq[String]],
    num_rows_output:        Option[Long],
    stdout:                 Option[Seq[InMemoryStore.TimestampedOutput]],
    stderr:                 Option[Seq[InMemoryStore.TimestampedOutput]],
    start_time:             Option[Long],
    end_time:               Option[Long],
    state:                  Option[String],
    exception:              Option[StoredSerializableException]
  ) extends ExecutionMetricsEntity
  
  object ComponentRuns {
    /**
     * Returns one row per ComponentDetails, in the same order. Run identity (uid, uri, fabric, run
     * type, job, branch) is copied from pipelineRun. records, bytes and partitions stay None for
     * the interim overload below to fill.
     */
    def createEntity(
      allComponentDetails: List[ComponentDetails],
      pipelineRun:         PipelineRuns,
      createdBy:           String
    ): List[ComponentRuns] = {
      allComponentDetails.map { componentDetails =>
        // A fresh random UUID for each row, so calling this twice on the same input yields rows
        // with different uids.
        val uid                        = UUID.randomUUID.toString
        val componentUri               = componentDetails.componentURI
        val pipelineRunUid             = pipelineRun.uid
        val pipelineUri                = pipelineRun.pipeline_uri
        val fabricUid                  = pipelineRun.fabric_uid
        val componentName              = componentDetails.componentName
        val interimComponentName       = componentDetails.interimComponentName
        val componentType              = componentDetails.componentType
        val interimSubgraphName        = componentDetails.interimSubgraphName
        val interimProcessId           = componentDetails.interimProcessID
        val interimOutPortId           = componentDetails.interimOutPortID
        val createdByValue             = createdBy
        // Read per element, so rows of one call may carry slightly different creation times.
        val createdAt: Option[Timestamp] = Option(new Timestamp(System.currentTimeMillis()))

        // Option() turns a null run_type into None instead of Some(null).
        val runType:       Option[String] = Option(pipelineRun.run_type)
        val jobUri:        Option[String] = pipelineRun.job_uri
        val branch:        Option[String] = pipelineRun.branch
        // gemProgress is optional. When it is absent, every gem-derived field below is None.
        val gemName = componentDetails.gemProgress.map(_.gemName)
        val processId = componentDetails.gemProgress.map(_.processId)
        val gemType = componentDetails.gemProgress.map(_.gemType)
        val inputGems = componentDetails.gemProgress.map(_.inputGems.map(_.toStoredGemEdge))
        val outputGems = componentDetails.gemProgress.map(_.outputGems.map(_.toStoredGemEdge))
        val inPorts = componentDetails.gemProgress.map(_.inPorts)
        val outPorts = componentDetails.gemProgress.map(_.outPorts)
        // flatMap here because these gem-progress values are already Options, which avoids
        // Some(None).
        val numRowsOutput = componentDetails.gemProgress.flatMap(_.numRowsOutput)
        val stdout = componentDetails.gemProgress.flatMap(_.stdout)
        val stderr = componentDetails.gemProgress.flatMap(_.stderr)
        val startTime = componentDetails.gemProgress.flatMap(_.startTime)
        val endTime = componentDetails.gemProgress.flatMap(_.endTime)
        val state = componentDetails.gemProgress.flatMap(_.state)
        // Converts the gem's exception to its stored form for the row.
        val exception = componentDetails.gemProgress.flatMap(_.exception.map(_.toStoredSerializableException))

        ComponentRuns(
          uid = uid,
          component_uri = componentUri,
          pipeline_uri = pipelineUri,
          pipeline_run_uid = pipelineRunUid,
          fabric_uid = fabricUid,
          component_name = componentName,
          interim_component_name = interimComponentName,
          component_type = componentType,
          interim_subgraph_name = interimSubgraphName,
          interim_process_id = interimProcessId,
          interim_out_port = interimOutPortId,
          created_at = createdAt,
          created_by = createdByValue,
          run_type = runType,
          job_uri = jobUri,
          branch = branch,
          gem_name = gemName,
          process_id = processId,
          gem_type = gemType,
          input_gems = inputGems,
          output_gems = outputGems,
          in_ports = inPorts,
          out_ports = outPorts,
          num_rows_output = numRowsOutput,
          stdout = stdout,
          stderr = stderr,
          start_time = startTime,
          end_time = endTime,
          state = state,
          exception = exception
        )
      }
    }

    // Merges interims per port and copies their record, byte and partition counts
    // onto the runs whose interim output port matches.
    def createEntity(
      componentRuns: List[ComponentRuns],
      interims:      List[LInterimContent]
    ): List[ComponentRuns] = {
      // Groups runs by interim_out_port, because several runs may share a port and should all
      // receive that port's counts.
      val componentRunsMetadata = componentRuns.map(run => run.interim_out_port -> run).groupBy(_._1).mapValues(_.map(_._2))
      // Keyed by uid and seeded with every run, so runs with no matching interim come out
      // unchanged. If input uids repeat, the last run with that uid wins.
      val finalEntity = CommonUtils.emptyMMap[String, ComponentRuns]
      componentRuns.foreach { run =>
        finalEntity.put(run.uid, run)
      }
      // Merges all interims of one port with LInterimContent's + operator. Each group from groupBy
      // has at least one member, so reduce never sees an empty list.
      val finalInterims = interims.groupBy(_.port).map {
        case (_, interimsList) =>
          interimsList.reduce(_ + _)
      }
      // For example, runs r1 and r2 on port p and r3 on port q, with interims i1 and i2 on p, give
      // r1 and r2 the counts of i1 + i2 while r3 keeps its own. A None count in the merged interim
      // overwrites the run's value with None.
      finalInterims.foreach { interim =>
        val enhancedRuns = componentRunsMetadata
          .get(interim.port)
          .map(
            runs =>
              runs.map(
                run =>
                  run.copy(
                      records = interim.numRecords,
                      bytes = interim.bytesProcessed,
                      partitions = interim.numPartitions.map(_.toLong)
                  )
              )
          )
          .toList
          .flatten
        // Replaces the seeded copy of each matching run with its updated copy.
        enhancedRuns.foreach(run ⇒ finalEntity.put(run.uid, run))
      }
      // No sort is applied, so the result order comes from the map and callers should not rely on
      // the input order.
      finalEntity.values.toList
    }
  }

  /* Component run together with its status */
  case class ComponentRunsWithStatus(uid: String,
                                     component_uri: String,
                                     pipeline_run_uid: String,
                                     pipeline_uri: String,
                                     fabric_uid: String,
                                     component_name: String,
                                     interim_component_name: String,
                                     records: Option[Long] = None,
                                     bytes: Option[Long] = None,
                                     partitions: Option[Long] = None,
                                     created_at: Option[Timestamp] = None,
                                     created_by: String,
                                     component_type: String,
                                     interim_out_port: String,
                                     interim_subgraph_name: String,
                                     interim_process_id: String,
                                     expired: Option[Boolean] = Some(false),
                                     status: Option[String],
                                     job_uri: Option[String] = None,
                                     run_type: Option[String] = None,
                                     branch: Option[String] = None)
    extends ExecutionMetricsEntity

  object ComponentRunsWithStatus{
    /**
     * Derived format; the JSON keys stay snake_case, matching the field names.
     */
    implicit val componentRunsFormat: OFormat[ComponentRunsWithStatus] = Json.format[ComponentRunsWithStatus]
  }

  /* Component run with its status, Interim is a column here */
  case class ComponentRunsWithStatusAndInterims(uid: String,
                                                component_uri: String,
                                                pipeline_run_uid: String,
                                                pipeline_uri: String,
                                                fabric_uid: String,
                                                component_name: String,
                                                interim_component_name: String,
                                                records: Option[Long] = None,
                                                bytes: Option[Long] = None,
                                                partitions: Option[Long] = None,
                                                created_at: Option[Timestamp] = None,
                                                created_by: String,
                                                component_type: String,
                                                interim_out_port: String,
                                                interim_subgraph_name: String,
                                                interim_process_id: String,
                                                expired: Option[Boolean] = Some(false),
                                                status: Option[String],
                                                interim: Option[String]= None,
                                                job_uri: Option[String] = None,
                                                run_type: Option[String] = None)
    extends ExecutionMetricsEntity

  object ComponentRunsWithStatusAndInterims{

    /**
     * Derived format; the JSON keys stay snake_case, as in the status variant.
     */
    implicit val componentRunsFormat: OFormat[ComponentRunsWithStatusAndInterims] = Json.format[ComponentRunsWithStatusAndInterims]

    /**
     * Copies every field positionally and takes interim from the parameter. branch is dropped
     * because this class has none. Since the arguments are positional, reordering same-typed
     * String fields in either class would compile and silently swap values.
     */
    def from(run: ComponentRunsWithStatus, interims: Option[String] = None ): ComponentRunsWithStatusAndInterims = {

      ComponentRunsWithStatusAndInterims(
        run.uid,
        run.component_uri,
        run.pipeline_run_uid,
        run.pipeline_uri,
        run.fabric_uid,
        run.component_name,
        run.interim_component_name,
        run.records,
        run.bytes,
        run.partitions,
        run.created_at,
        run.created_by,
        run.component_type,
        run.interim_out_port,
        run.interim_subgraph_name,
        run.interim_process_id,
        run.expired,
        run.status,
        interims,
        run.job_uri,
        run.run_type
      )

    }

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
    /**
     * Returns uid as the tie-break key wrap uses for paging.
     */
    def getUID: String = uid
  }
  object InterimResponseCamelCase {
    implicit val interimResponse1Format: libs.json.OFormat[InterimResponseCamelCase] = Json.format[InterimResponseCamelCase]

    /**
     * submissionTime is left None, so in wrap these responses sort as newest and a cursor built
     * from one uses the current time. For example, with run_id Some("r1"), out port "o" and
     * runConfs Map("o" -> Map("r1" -> c)), runConfig is Some(c). With no run_id, runConfig is
     * None.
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
          // Missing at either level, out port or run id, gives None rather than failing.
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
    /**
     * Returns uid as the tie-break key wrap uses for paging.
     */
    def getUID: String = uid
  }
  object GemProgressResponseCamelCase {
    implicit val gemProgressResponseFormat: libs.json.OFormat[GemProgressResponseCamelCase] =
      Json.format[GemProgressResponseCamelCase]

    /**
     * session is always "historical" and submissionTime is left None. The stored exception is
     * turned back into its serializable form for the response.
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
     * The run id serves as the paging tie-break, so a cursor's lastUID is a pipeline run uid.
     */
    def getUID: String = pipelineRunId
  }
  object PipelineRunsResponseCamelCase {
    implicit val pipelineRunsResponseFormat: libs.json.OFormat[PipelineRunsResponseCamelCase] =
      Json.format[PipelineRunsResponseCamelCase]

    /**
     * Listing form: fabric is a Fabric holding only the uid, and code and pipelineConfig stay
     * None. The first three arguments are positional, matching pipelineRunId, pipelineUID and
     * jobUID.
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
     * Detail form, which adds the workflow code and pipeline config. fabricId comes from
     * fabric_uid.toLong, which throws NumberFormatException when the uid is not a decimal number.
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

  /**
   * A past run of a component: the component-run uid, its pipeline run id and when it ran.
   */
  case class RunDates(uid: String, runId: String, submissionTime: Timestamp)

  object RunDates {

    implicit val runDatesFormat: OFormat[RunDates] = Json.format[RunDates]

    /**
     * runId is taken from pipeline_run_uid, and a missing created_at becomes the current time.
     */
    def from(runs: ComponentRuns): RunDates =
      RunDates(runs.uid, runs.pipeline_run_uid, runs.created_at.getOrElse(currentTimestamp))
  }

  /**
   * name is optional; the from methods here fill only uid.
   */
  case class Fabric(uid: String, name: Option[String] = None)

  object Fabric {

    implicit val fabricFormat: OFormat[Fabric] = Json.format[Fabric]
  }

  /**
   * Wraps a single uid so it serializes as a nested object.
   */
  case class PipelineRun(uid: String)

  object PipelineRun {

    implicit val pipelineRunFormat: OFormat[PipelineRun] = Json.format[PipelineRun]
  }

  /**
   * Pairs a pipeline id with the run response that includes its code.
   */
  case class HistoricalViewCodeResponse(pipelineId: String,
                                        pipelineRun: PipelineRunsResponseCamelCase)

  object HistoricalViewCodeResponse {

    implicit val historicalViewCodeResponseFormat: OFormat[HistoricalViewCodeResponse] = Json.format[HistoricalViewCodeResponse]
  }

  

  /**
   * Dataset-centric view of a component run, with optional interims and run history.
   */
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

    /**
     * Returns uid as the tie-break key wrap uses for paging.
     */
    def getUID: String = uid

    // Interims are replaced by a redaction marker so their content never shows up in logs
    override def toString: String =
      // Fields are printed in a different order from the declaration, and datasetName,
      // pipelineName and jobName are left out.
      s"DatasetRunsResponseCamelCase($uid, $datasetUID, $pipelineUID, $pipelineRun, $fabric, $submissionTime, $componentName, $componentType, $recordsProcessed, $status, ${io.prophecy.libs.jsonrpc.redacted}, $runDates, $runType, $jobUID, $bytes, $partition, $branch)"
  }

  object DatasetRunsResponseCamelCase {
    /**
     * The derived JSON still writes interims in full; only toString hides them.
     */
    implicit val datasetRunsResponseFormat: OFormat[DatasetRunsResponseCamelCase] = Json.format[DatasetRunsResponseCamelCase]

    /**
     * From a status row: no interims or runDates. branch is carried over because the source has
     * one.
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
     * From a row with interims: carries the interim column and any runDates. branch is left None
     * because the source has none.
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

  

  /**
   * Per-entity access contract. A is bounded by ExecutionMetricsEntity, so implementations share
   * the uid and expired fields.
   */
  trait ExecutionMetricsDAO[A <: ExecutionMetricsEntity] {

    /**
     * Returns A itself rather than an Option. Expired rows are excluded unless withExpired is
     * true.
     */
    def getByID(
        id: String,
        filters: Filters,
        withExpired: Boolean = false
    ): A

    /**
     * Fetches several entities by id under the same filters.
     */
    def getByIDs(ids: List[String], filters: Filters): List[A]

    /**
     * Returns a DataFrame rather than an entity.
     */
    def expire(id: String, filters: Filters): DataFrame

    // Falls back to the current time when no timestamp is given
    protected def timestampFromLong(time: Option[Long]): Timestamp = {
      // For example, Some(0) gives the epoch and None gives the current time.
      new Timestamp(
        time.getOrElse(now)
      )
    }

  }

  /**
   * Both parts are optional, so either can be left out of a response.
   */
  case class ComponentRunsWithRunDates(
      componentRunsWithStatusAndInterims: Option[
        List[ComponentRunsWithStatusAndInterims]
      ] = None,
      runDates: Option[List[RunDates]] = None
  )

  /**
   * Keeps the original cause, so the underlying failure stays in the stack trace.
   */
  case class UnavailableWorkflowJsonException(msg: String, cause: Throwable)
      extends Exception(msg, cause)

  /**
   * A file path with its text, classified by the path's suffix.
   */
  case class FileContent(path: String, content: String) {
    private def isScala: Boolean = FileContent.isScalaFile(path)

    private def isPython: Boolean = FileContent.isPythonFile(path)

    private def isConfigJson: Boolean = FileContent.isConfigFile(path)

    private def isCodeFile: Boolean = isScala || isPython

    /**
     * True for .scala, .py or .json. endsWith is case-sensitive, so "A.SCALA" is not matched.
     */
    def isCodeOrConfig: Boolean = isCodeFile || isConfigJson
  }

  object FileContent {
    /**
     * Case-sensitive suffix check on the path alone; the content is never read.
     */
    def isScalaFile(path: String): Boolean = path.endsWith(".scala")

    def isPythonFile(path: String): Boolean = path.endsWith(".py")

    def isConfigFile(path: String): Boolean = path.endsWith(".json")

    private def isCodeFile(path: String): Boolean =
      isScalaFile(path) || isPythonFile(path)

    /**
     * Same rule as the instance method, usable on a bare path.
     */
    def isCodeOrConfig(path: String): Boolean =
      isCodeFile(path) || isConfigFile(path)

    /**
     * A substring match anywhere in the path, not a suffix check. For example,
     * "x/.prophecy/pipeline.json.bak" also matches.
     */
    def isWorkflowConfig(path: String): Boolean =
      path.contains(".prophecy/workflow.latest.json") || path.contains(
        ".prophecy/pipeline.json"
      )
  }

  /**
   * Subgraph, component and port that together name one interim.
   */
  case class InterimPath(subgraph: String, component: String, port: String)

  object InterimPath {
    /**
     * Derived format; the JSON keys are subgraph, component and port.
     */
    implicit val format = Json.format[InterimPath]
  }

  /**
   * The companion holds the format and parser used when reading pipeline_config strings.
   */
  object Config {
    implicit val format: OFormat[Config] = Json.format[Config]
    /**
     * Throws when the string is not valid JSON, and throws JsResultException when it does not read
     * as a Config.
     */
    def fromJs(js: String): Config = Json.parse(js).as[Config]
  }

  /**
   * Both fields are Options, so a key missing from the JSON is read as None rather than failing.
   */
  sealed case class Config(
      pipelineConfig: Option[String],
      runConfig: Option[String] = None
  )
}
