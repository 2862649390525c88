/*
 * Reads, appends, expires and refreshes pipeline run records in a metrics table whose name comes
 * from the storage metadata given to the DAO. Each read builds a SQL string with escaped values,
 * appends the predicate from Filters.partitionQueries, runs it through sqlWithLogging and maps
 * rows onto PipelineRuns via SchemaEvolvingDataFrame against the companion's schema. Writes build
 * a one-row DataFrame with that same schema and pick a Delta or Hive writer, with or without
 * partition columns, from the metadata's concrete type.
 */
package org.apache.spark.sql.executionmetrics.pipelineruns

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.jsonrpc.Filters
import org.apache.spark.sql.{DataFrame, Dataset, Encoder, Encoders, SparkSession}
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.evolutions.{DeltaStorageMetadata, HiveStorageMetadata, StorageMetadata}
import org.apache.spark.sql.types.{ArrayType, BooleanType, IntegerType, LongType, MapType, StringType, StructField, StructType, TimestampType}

import scala.collection.JavaConverters._

object PipelineRunsDAO {

  /**
   * Single column layout shared by every read (schemaSafeAs) and by add, so a column added here
   * reaches both paths.
   */
  val schema: StructType = StructType(
    StructField(UID, StringType, nullable = false) ::
      StructField(PipelineUri, StringType, nullable = false) ::
      StructField(JobUri, StringType, nullable = true) ::
      StructField(JobRunUid, StringType, nullable = false) ::
      StructField(TaskRunUid, StringType, nullable = false) ::
      StructField(Status, StringType, nullable = true) ::
      StructField(FabricUID, StringType, nullable = false) ::
      StructField(TimeTaken, LongType, nullable = true) ::
      StructField(RowsRead, LongType, nullable = true) ::
      StructField(RowsWritten, LongType, nullable = true) ::
      StructField(CreatedAt, TimestampType, nullable = true) ::
      StructField(CreatedBy, StringType, nullable = false) ::
      StructField(RunTypeColumn, StringType, nullable = true) ::
      StructField(InputDatasets, ArrayType(StringType), nullable = true) ::
      StructField(OutputDatasets, ArrayType(StringType), nullable = true) ::
      StructField(WorkflowCode, MapType(StringType, StringType), nullable = true) ::
      StructField(Expired, BooleanType, nullable = true) ::
      StructField(Branch, StringType, nullable = true) ::
      StructField(PipelineConfig, StringType, nullable = true) ::
      StructField(UserConfig, StringType, nullable = true) ::
      StructField(ExpectedInterims, IntegerType, nullable = true) ::
      StructField(ActualInterims, IntegerType, nullable = true) ::
      StructField(Logs, StringType, nullable = true) ::
      Nil
  )
}

class PipelineRunsDAO(val spark: SparkSession, storageMetadata: StorageMetadata) extends ExecutionMetricsDAO[PipelineRuns] with LazyLogging {

  private val fullyQualifiedTableName =
    storageMetadata.metricsStorageDetails.pipelineMetricsTable.fullyQualifiedName

  implicit val encoder: Encoder[PipelineRuns] = Encoders.product[PipelineRuns]

  /**
   * Partition order is fabric, pipeline URI, creator; used by Delta writes unless partitioning is
   * disabled and by partitioned Hive writes.
   */
  private val partitionColumns: Seq[String] = List(FabricUID, PipelineUri, CreatedBy)

  // Escapes a value for use inside a single-quoted SQL string literal
  private def escapeSql(value: String): String =
    // Backslashes are doubled before quotes are escaped, so the backslash inserted before a quote
    // is not doubled again: a'b becomes a\'b. A null input is returned as null.
    if (value == null) value else value.replace("\\", "\\\\").replace("'", "\\'")

  /**
   * Takes only the first row. Unless expiredRuns is set, that row goes through
   * checkExpiredRowPf(uid). With no row, the result comes from onFail(uid).
   */
  private def executeQuery(query: String, uid: String, expiredRuns: Boolean = false): PipelineRuns =
    SchemaEvolvingDataFrame(spark.sqlWithLogging(query))
      .schemaSafeAs[PipelineRuns](PipelineRunsDAO.schema)
      .collect()
      .toList
      .headOption
      .map(run => if (expiredRuns) run else checkExpiredRowPf(uid)(run))
      .getOrElse(onFail(uid))

  override def getByIDs(uids: List[String], filters: Filters): List[PipelineRuns] = {
    // Returns early so no query is issued with an empty IN list.
    if (uids.isEmpty) return Nil
    val query =
      // For uids List("a","b") this yields an IN ('a','b') clause on the UID column, followed by
      // the partition predicates.
      s"SELECT * FROM $fullyQualifiedTableName where $UID IN (" + uids
        .map(uid => s"'${escapeSql(uid)}'")
        .mkString(",") + s") ${Filters.partitionQueries(filters)}"

    SchemaEvolvingDataFrame(spark.sqlWithLogging(query))
      .schemaSafeAs[PipelineRuns](PipelineRunsDAO.schema)
      .collect()
      .toList
  }

  override def getByID(id: String, filters: Filters, expiredRuns: Boolean = false): PipelineRuns = {
    val query =
      // Expired is compared as the string 'false'. Passing expiredRuns = true drops that
      // condition.
      s"SELECT * FROM $fullyQualifiedTableName where $UID = '${escapeSql(id)}' " +
        (if (expiredRuns) "" else s"and $Expired = 'false' ") +
        s" ${Filters.partitionQueries(filters)}" +
        s"limit 1"
    executeQuery(query, id, expiredRuns)
  }

  /**
   * Fetches at most 1000 non-expired runs, newest first. The UID sort breaks ties between runs
   * with equal creation times, which keeps page boundaries stable. Paging is then done in memory.
   */
  def getByPipelineID(pipelineURI: String, limit: Int = 100, filters: Filters): Seq[PipelineRuns] = {
    val query =
      (s"""SELECT * from $fullyQualifiedTableName WHERE $PipelineUri = '${escapeSql(pipelineURI)}' and $Expired = 'false' """ +
        Filters.partitionQueries(filters) +
        s""" order by $CreatedAt desc, $UID asc limit 1000 """).stripMargin

    val response = SchemaEvolvingDataFrame(spark.sqlWithLogging(query))
      .schemaSafeAs[PipelineRuns](PipelineRunsDAO.schema)
      .toLocalIterator()
      .asScala
      .toList

    // Skips through the run named by lastUID, then takes limit rows. For runs [r1,r2,r3,r4],
    // lastUID r2 and limit 1, the result is [r3]. An unknown lastUID gives indexWhere -1, so
    // nothing is dropped and paging restarts at r1.
    if (filters.lastUID.isDefined)
      response
        .drop(response.indexWhere(run => filters.lastUID.contains(run.uid)) + 1)
        .slice(0, limit)
    else response.slice(0, limit)
  }

  /**
   * Unlike getByPipelineID, this does not exclude expired runs. It sorts oldest first and applies
   * limit in SQL.
   */
  def getByJobId(jobUri: String, limit: Int = 100, filters: Filters): Seq[PipelineRuns] = {
    val query =
      s"SELECT * FROM $fullyQualifiedTableName WHERE $JobUri = '${escapeSql(jobUri)}' ${Filters.partitionQueries(filters)}" +
        s" order by $CreatedAt limit $limit"
    SchemaEvolvingDataFrame(spark.sqlWithLogging(query))
      .schemaSafeAs[PipelineRuns](PipelineRunsDAO.schema)
      .collect()
      .toList
  }

  /**
   * Returns the Dataset without collecting it. A jobURI condition is appended after the partition
   * predicates.
   */
  def getByTaskRunJobRunAndJobIdDf(
    taskRunUID:   String,
    jobRunUID:    String,
    jobURI:       Option[String],
    filters:      Filters
  ): Dataset[PipelineRuns] = {
    val query =
      s"SELECT * FROM $fullyQualifiedTableName WHERE $TaskRunUid = '${escapeSql(taskRunUID)}' AND $JobRunUid = '${escapeSql(jobRunUID)}' " +
        s"${Filters.partitionQueries(filters)}"

    val filterQuery =
      jobURI.map(uri => s"$query AND $JobUri = '${escapeSql(uri)}'").getOrElse(query)

    SchemaEvolvingDataFrame(spark.sqlWithLogging(filterQuery))
      .schemaSafeAs[PipelineRuns](PipelineRunsDAO.schema)
  }

  def getByTaskRunJobRunAndJobId(
    taskRunUID: String,
    jobRunUID:  String,
    jobURI:     Option[String],
    filters:    Filters
  ): PipelineRuns =
    // Collects the matching rows and keeps the first. If there are none, it calls error with all
    // three keys in the message.
    getByTaskRunJobRunAndJobIdDf(taskRunUID, jobRunUID, jobURI, filters)
      .collect()
      .headOption
      .getOrElse(error(s"Pipeline run with taskRunUID, jobRunUID and jobURI combination ($taskRunUID, $jobRunUID, $jobURI) not found"))

  /**
   * Marks the run by writing the string 'true' into Expired. The returned DataFrame is whatever
   * the UPDATE statement yields.
   */
  override def expire(uid: String, filters: Filters): DataFrame = {
    val query =
      s"""update $fullyQualifiedTableName set $Expired = 'true' where $UID = '${escapeSql(uid)}' """ +
        s"${Filters.partitionQueries(filters)}"

    spark.sqlWithLogging(query.stripMargin)
  }

  /**
   * pipelineUID and str are not used. This delegates to getByID with expiredRuns false.
   */
  def historicalView(pipelineUID: String, runId: String, str: String, filters: Filters): PipelineRuns =
    getByID(runId, filters)

  def add(pipelineRuns: PipelineRuns): PipelineRuns = {

    // Builds a single-row DataFrame with the companion schema so the written columns line up with
    // the reads.
    val dataToInsert = spark.createDF(List(pipelineRuns), PipelineRunsDAO.schema).toDF()

    storageMetadata match {
      // For Delta, the partitioning flag is read from metricsStorageDetails.
      case s: DeltaStorageMetadata =>
        logger.info(s"Writing pipeline run ${pipelineRuns.truncatedString} to $fullyQualifiedTableName")
        spark.writeToDeltaWithLogging(
          fullyQualifiedTableName,
          dataToInsert,
          if (s.metricsStorageDetails.isPartitioningDisabled) Nil else partitionColumns
        )
      // For Hive, the flag is read from the metadata itself. Partitioned writes reuse
      // partitionColumns.
      case s: HiveStorageMetadata if !s.isPartitioningDisabled =>
        logger.info(
          s"Writing to Hive runs ${pipelineRuns.truncatedString} with partitioning to $fullyQualifiedTableName"
        )
        spark.writeToHiveWithLogging(
          fullyQualifiedTableName,
          dataToInsert,
          partitionColumns
        )
      // Catches Hive metadata with partitioning disabled. A StorageMetadata that is neither Delta
      // nor Hive matches no case and raises MatchError.
      case _: HiveStorageMetadata =>
        logger.info(
          s"Writing to Hive runs ${pipelineRuns.truncatedString} without partitioning to $fullyQualifiedTableName"
        )
        spark.writeToHiveWithLogging(
          fullyQualifiedTableName,
          dataToInsert
        )
    }

    logger.info(s"Successfully Added Pipeline Run ${pipelineRuns.uid} for pipeline ${pipelineRuns.pipeline_uri}")
    pipelineRuns
  }

  def refresh(): Unit = spark.refreshTableIfExists(fullyQualifiedTableName)

  def getRunConfigs(runId: String, updatedBy: String, filters: Filters): Option[String] = {
    // Selects only the pipeline config column, which getString(0) reads below.
    val filterQuery = s"SELECT $PipelineConfig FROM $fullyQualifiedTableName WHERE $UID = '${escapeSql(runId)}' ${Filters.partitionQueries(filters)} limit 1"
    spark
      .sqlWithLogging(filterQuery)
      .collect()
      .headOption
      .flatMap(t => Option(t.getString(0)))
      .flatMap(Config.fromJs(_).runConfig)
  }
}
