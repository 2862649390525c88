/*
 * Reads, expires and appends per-component run records in a Spark SQL metrics table whose name and
 * storage format come from the supplied StorageMetadata. Each lookup builds a SQL string with
 * values escaped by quoted, appends partition predicates from Filters, runs it through
 * LoggingSparkSession, and maps rows onto ComponentRuns through the companion schema so that older
 * table layouts still decode. Several reads also join the pipeline-runs or interims tables, using
 * the short table names as aliases. Writes go through addValues, which chooses a Delta or Hive
 * path and partition columns from the storage type.
 */
package org.apache.spark.sql.executionmetrics.componentruns

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.jsonrpc.Filters
import org.apache.spark.sql.event.metadata.DatasetType
import org.apache.spark.sql.executionmetrics.InMemoryStore.TimestampedOutput
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.componentruns.ComponentRunsDAO.schema
import org.apache.spark.sql.executionmetrics.evolutions.{
  DeltaStorageMetadata,
  HiveStorageMetadata,
  StorageMetadata
}
import org.apache.spark.sql.executionmetrics.interims.InterimsTable
import org.apache.spark.sql.prophecy.StoredSerializableException
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Encoder, Encoders, SparkSession}

import scala.collection.JavaConverters.asScalaIteratorConverter

/**
 * Holds no mutable state; every method issues its own query against the session, so calls may come
 * in any order, but a caller must invoke refresh to pick up table changes made elsewhere.
 */
class ComponentRunsDAO(
  val spark:            SparkSession,
  storageMetadata:      StorageMetadata,
  interimsTableOpt:     Option[InterimsTable] = None
) extends ExecutionMetricsDAO[ComponentRuns]
    with LazyLogging {

  /**
   * Fully qualified names go in FROM clauses, while the short names below serve as join aliases
   * that prefix column names.
   */
  val fullyQualifiedComponentRunsTableName: String = storageMetadata.metricsStorageDetails.componentMetricsTable.fullyQualifiedName
  val fullyQualifiedPipelineRunsTableName: String = storageMetadata.metricsStorageDetails.pipelineMetricsTable.fullyQualifiedName
  val fullyQualifiedInterimsTableName: String = storageMetadata.metricsStorageDetails.interimsTable.fullyQualifiedName

  val ComponentRunsTableName: String = storageMetadata.metricsStorageDetails.componentMetricsTable.name
  val PipelineRunsTableName: String = storageMetadata.metricsStorageDetails.pipelineMetricsTable.name
  /**
   * Used for partitioned Delta and Hive writes. The set and order must match the
   * table's existing partitioning.
   */
  private val partitionColumns: Seq[String] = Seq(FabricUID, ComponentUri, CreatedBy)
  /**
   * Implicit product encoders for ComponentRuns and the case classes nested inside it, kept in
   * scope for the typed Dataset conversions in this class.
   */
  implicit val timestampedOutputEncoder: Encoder[TimestampedOutput] =
    Encoders.product[TimestampedOutput]
  implicit val gemEdgeEncoder:            Encoder[StoredGemEdge] = Encoders.product[StoredGemEdge]
  implicit val exceptionEncoder:          Encoder[StoredSerializableException] =
    Encoders.product[StoredSerializableException]
  implicit val encoder: Encoder[ComponentRuns] =
    Encoders.product[ComponentRuns]

  /**
   * Doubles backslashes before escaping single quotes, so the backslash added for a quote is not
   * doubled again; for example O'Neil becomes 'O\'Neil'.
   */
  private def quoted(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  /**
   * Single-row lookup: the first decoded row passes through checkExpiredRowPf(uid) unless
   * expiredRuns is set, and an empty result is replaced by onFail(uid).
   */
  private def executeQuery(query: String, uid: String, expiredRuns: Boolean = false): ComponentRuns = {
    SchemaEvolvingDataFrame(LoggingSparkSession(spark).sqlWithLogging(query))
      .schemaSafeAs[ComponentRuns](schema)
      .collect()
      .headOption
      .map(run => if (expiredRuns) run else checkExpiredRowPf(uid)(run))
      .getOrElse(onFail(uid))
  }

  /**
   * Collects every decoded row, so the query itself must bound the result size.
   */
  private def executeQuery(query: String): List[ComponentRuns] = {
    SchemaEvolvingDataFrame(LoggingSparkSession(spark).sqlWithLogging(query))
      .schemaSafeAs[ComponentRuns](schema)
      .collect()
      .toList
  }

  /**
   * Streams partitions to the driver with toLocalIterator and stops after limit rows, avoiding a
   * full collect of a large result.
   */
  private def executeQuery(query: String, limit: Int): List[ComponentRuns] = {
    SchemaEvolvingDataFrame(LoggingSparkSession(spark).sqlWithLogging(query))
      .schemaSafeAs[ComponentRuns](schema)
      .toLocalIterator()
      .asScala
      .take(limit)
      .toList
  }

  /**
   * Returns Nil without querying when uids is empty, since an empty IN list is not valid SQL; rows
   * are matched regardless of their expired flag.
   */
  def getByIDs(uids: List[String], filters: Filters): List[ComponentRuns] = {
    if (uids.isEmpty) return Nil
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $UID IN (${uids
        .map(quoted)
        .mkString(",")}) ${Filters.partitionQueries(filters)}"""
    SchemaEvolvingDataFrame(LoggingSparkSession(spark).sqlWithLogging(query))
      .schemaSafeAs[ComponentRuns](schema)
      .collect()
      .toList
  }

  /**
   * Compares the expired column with the requested flag, so expired rows come back only when
   * getExpiredRuns is true, and then the expiry check in executeQuery is skipped.
   */
  def getByID(uid: String, filters: Filters, getExpiredRuns: Boolean = false): ComponentRuns = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $UID = ${quoted(uid)} and $Expired = '$getExpiredRuns' ${Filters.partitionQueries(filters)}"""
    executeQuery(query, uid, getExpiredRuns)
  }

  /**
   * Restricts matches to component types listed by DatasetType and to rows not marked expired.
   */
  def getDatasetRunByID(uid: String, filters: Filters): ComponentRuns = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $UID = ${quoted(uid)} and $ComponentType in (${DatasetType.toListAsString}) and $Expired = 'false' ${Filters
        .partitionQueries(filters)}"""
    executeQuery(query, uid)
  }

  def getDatasetRunsByDatasetID(datasetURI: String, limit: Int = 100, offsetUIDOptional: Option[Int] = None, filters: Filters): Seq[ComponentRuns] = {
    // Asks SQL for offset plus limit rows and then slices off the first offset rows; with limit
    // 100 and offset 20, the query uses limit 120 and rows 21 to 120 are returned, fewer if the
    // table holds less.
    val maxLimit = limit + offsetUIDOptional.getOrElse(0)
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $ComponentUri = ${quoted(datasetURI)} and $Expired = 'false' ${Filters
        .partitionQueries(filters)} order By $CreatedAt desc limit $maxLimit"""
    SchemaEvolvingDataFrame(LoggingSparkSession(spark).sqlWithLogging(query))
      .schemaSafeAs[ComponentRuns](schema)
      .toLocalIterator()
      .asScala
      .slice(offsetUIDOptional.getOrElse(0), maxLimit)
      .toList
  }

  /**
   * Same selection as above without an offset, newest first; the partition predicates are placed
   * before the expired clause here.
   */
  def getDatasetRunsByDatasetAndFabricID(
    datasetURI: String,
    limit:      Int,
    filters:    Filters
  ): Seq[ComponentRuns] = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $ComponentUri = ${quoted(datasetURI)} ${Filters
        .partitionQueries(filters)} and $Expired = 'false' order By $CreatedAt desc limit $limit"""
    executeQuery(query, limit)
  }

  /**
   * Returns the newest non-expired runs of any component type for the pipeline, up to limit.
   */
  def getByPipelineID(pipelineURI: String, limit: Int = 100, filters: Filters): Seq[ComponentRuns] = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $PipelineUri = ${quoted(pipelineURI)} and $Expired = 'false' ${Filters
        .partitionQueries(filters)} order by $CreatedAt desc limit $limit"""
    executeQuery(query, limit)
  }

  /**
   * Like getByPipelineID but keeps only dataset component types.
   */
  def getDatasetRunsByPipelineID(pipelineURI: String, limit: Int, filters: Filters): Seq[ComponentRuns] = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $PipelineUri = ${quoted(pipelineURI)} and $Expired = 'false' and $ComponentType IN (${DatasetType.toListAsString}) ${Filters
        .partitionQueries(filters)} order By $CreatedAt desc limit $limit"""
    executeQuery(query, limit)
  }

  /**
   * Returns all runs of one pipeline run whose expired flag equals getExpiredRuns, with no row
   * limit.
   */
  def getByPipelineRunID(pipelineRunID: String, getExpiredRuns: Boolean, filters: Filters): Seq[ComponentRuns] = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $PipelineRunUid = ${quoted(pipelineRunID)} and $Expired = '$getExpiredRuns' ${Filters
        .partitionQueries(filters)} """
    executeQuery(query)
  }

  /**
   * Selects only the uid column and decodes it as plain strings, bypassing the schema-evolving
   * decoder.
   */
  def getIDsByPipelineRunID(pipelineRunID: String, filters: Filters): Seq[String] = {
    val query =
      s"""SELECT $UID FROM $fullyQualifiedComponentRunsTableName where $PipelineRunUid = ${quoted(pipelineRunID)} and $Expired = 'false' ${Filters
        .partitionQueries(filters)}"""
    LoggingSparkSession(spark).sqlWithLogging(query).as[String](spark.implicits.newStringEncoder).collect().toList
  }

  /**
   * The limit is applied in SQL, so the collecting overload of executeQuery is enough.
   */
  def getDatasetRunsByPipelineRunID(pipelineRunID: String, limit: Int = 100, filters: Filters): Seq[ComponentRuns] = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName where $PipelineRunUid = ${quoted(pipelineRunID)} and $Expired = 'false' and $ComponentType IN (${DatasetType.toListAsString}) ${Filters
        .partitionQueries(filters)} order By $CreatedAt desc limit $limit"""
    executeQuery(query)
  }

  /**
   * Matches runs of one pipeline run that wrote to the given interim output port, ordered by the
   * creator column.
   */
  def getByPipelineRunIDAndInterimComponentPort(pipelineRunUID: String, port: String, filters: Filters):  List[ComponentRuns] = {
    val query =
      s""" SELECT * FROM $fullyQualifiedComponentRunsTableName where $PipelineRunUid = ${quoted(pipelineRunUID)} and $InterimOutPort = ${quoted(port)} ${Filters
        .partitionQueries(filters)} order by $CreatedBy"""
    executeQuery(query)
  }

  def getInterimsForPipelineRunId(
    pipelineRunId: String,
    updatedBy:     String,
    filters:       Filters
  ): List[InterimResponse] = {
    import spark.implicits._
    // When an interims table is given and its checkRecordStatus includes RunId, the real run_id
    // column is selected; otherwise a NULL run_id column keeps the result shape that
    // InterimResponse expects.
    val interimsTablesKey = {
      if (interimsTableOpt.exists(_.checkRecordStatus.contains(RunId))) {
        List(Interim, RunId).map(x => s"interims.$x")
      } else {
        List(s"interims.$Interim", "NULL AS run_id")
      }
    }
    // prefixing column name with table name to resolve any ambiguity with uid
    val listOfKeysToSelect = List
      .concat(
        List(UID, InterimComponentName, InterimOutPort, InterimProcessId)
          .map(x => s"$ComponentRunsTableName.$x"),
        interimsTablesKey
      )
      .mkString(",")
    // The join condition sits in WHERE, so rows without a matching interim are dropped; updatedBy
    // and filters are not used in this query.
    val query =
      s""" SELECT $listOfKeysToSelect FROM $fullyQualifiedComponentRunsTableName as $ComponentRunsTableName INNER JOIN $fullyQualifiedInterimsTableName as interims where $ComponentRunsTableName.uid = interims.uid and $ComponentRunsTableName.$PipelineRunUid = ${quoted(pipelineRunId)} order by $ComponentRunsTableName.$CreatedAt""".stripMargin
    val dataset = LoggingSparkSession(spark).sqlWithLogging(query)
    dataset.as[InterimResponse].collect().toList
  }

  // The run status should match that of the pipeline run status
  // and so pipeline runs table is expected to have the run status at the time of invocation of the endpoint
  def getDatasetRunWithRunStatus(datasetURI: String, limit: Int, filters: Filters): List[ComponentRunsWithStatus] = {
    import spark.implicits._
    // Joins each component run to its pipeline run to attach that run's status, takes at most 1000
    // newest non-expired rows, and pages through them in memory.
    val query =
      s""" SELECT $ComponentRunsTableName.*, $PipelineRunsTableName.$Status FROM $fullyQualifiedComponentRunsTableName as $ComponentRunsTableName Inner \n           join $fullyQualifiedPipelineRunsTableName as $PipelineRunsTableName where $ComponentRunsTableName.$PipelineRunUid = $PipelineRunsTableName.$UID and $ComponentRunsTableName.$ComponentUri = ${quoted(datasetURI)} ${Filters
        .partitionQueries(filters, Some(ComponentRunsTableName))} and $ComponentRunsTableName.$Expired = 'false' order by $ComponentRunsTableName.$CreatedAt desc limit 1000"""
    val dataset = LoggingSparkSession(spark).sqlWithLogging(query)
    val response = dataset.as[ComponentRunsWithStatus].toLocalIterator().asScala.toList
    if (filters.lastUID.isDefined) {
      // Skips rows up to and including the one whose uid equals filters.lastUID; if no row
      // matches, indexWhere gives -1, so nothing is dropped and paging restarts from the newest
      // row.
      response.drop(response.indexWhere(run => filters.lastUID.contains(run.uid)) + 1).slice(0, limit)
    } else response.slice(0, limit)
  }

  def getDetailedDatasetRuns(
    runId:     String,
    updatedBy: String,
    filters:   Filters
  ): ComponentRunsWithRunDates = {
    import spark.implicits._
    val query =
      s"""SELECT $ComponentRunsTableName.*, $PipelineRunsTableName.$Status FROM $fullyQualifiedComponentRunsTableName as $ComponentRunsTableName INNER JOIN $fullyQualifiedPipelineRunsTableName as $PipelineRunsTableName WHERE $ComponentRunsTableName.$PipelineRunUid = $PipelineRunsTableName.$UID and $ComponentRunsTableName.$UID = ${quoted(runId)} ${Filters
        .partitionQueries(filters, Some(ComponentRunsTableName))} ${Filters.partitionQueries(
        filters,
        Some(PipelineRunsTableName)
      )}"""
    val dataset = LoggingSparkSession(spark).sqlWithLogging(query)

    // Partition predicates are applied to both joined tables, and the result may hold several rows
    // for one uid.
    val runs = dataset.as[ComponentRunsWithStatus].collect().toList
    runs match {
      // An empty result yields a ComponentRunsWithRunDates built from its defaults, with no
      // further queries.
      case Nil => ComponentRunsWithRunDates()
      case head :: _ =>
        // Only the first row's creator and component URI drive the interims lookup and the
        // recent-runs query, and every returned row is paired with the same interims value.
        val (optionalInterims, runDates) =
          (findInterimsForRunId(runId, head.created_by, filters), lastNPipelineRunsForComponentUri(head.component_uri, filters))
        ComponentRunsWithRunDates(
          Option(runs.map { run =>
            ComponentRunsWithStatusAndInterims.from(run, optionalInterims)
          }),
          Option(runDates)
        )
    }
  }

  /**
   * Lists the 30 newest runs of a component by default, including expired ones, and reduces each
   * to its RunDates.
   */
  private def lastNPipelineRunsForComponentUri(
    componentUri: String,
    filters:      Filters,
    limit:        Int = 30
  ): List[RunDates] = {
    val query =
      s"""SELECT * FROM $fullyQualifiedComponentRunsTableName as $ComponentRunsTableName where $ComponentRunsTableName.$ComponentUri = ${quoted(componentUri)}  ${Filters
        .partitionQueries(
          filters,
          Some(ComponentRunsTableName)
        )} order by $ComponentRunsTableName.$CreatedAt desc limit $limit"""
    SchemaEvolvingDataFrame(LoggingSparkSession(spark).sqlWithLogging(query))
      .schemaSafeAs[ComponentRuns](schema)
      .collect()
      .toList
      .map(RunDates.from(_))
  }

  /**
   * Marks the run expired in place rather than deleting it, so reads that filter on the expired
   * flag stop seeing it; the returned DataFrame is whatever the UPDATE statement yields.
   */
  override def expire(uid: String, filters: Filters): DataFrame = {
    val query =
      s"""update $fullyQualifiedComponentRunsTableName set $Expired = 'true' where $UID = ${quoted(uid)} ${Filters.partitionQueries(filters)}""".stripMargin
    LoggingSparkSession(spark).sqlWithLogging(query)
  }

  /**
   * Builds a new InterimsTable from storage metadata derived from filters for each call, rather
   * than using interimsTableOpt.
   */
  private def findInterimsForRunId(
    runId:     String,
    updatedBy: String,
    filters:   Filters
  ): Option[String] = InterimsTable(spark, updatedBy, storageMetadata = filters.getStorageMetadata(spark, updatedBy, filters.metricsStore)).get(runId, filters)

  /**
   * Appends the given runs and returns the same list; an empty list only logs a warning and writes
   * nothing.
   */
  def addValues(componentRuns: List[ComponentRuns]): List[ComponentRuns] = componentRuns match {
    case Nil =>
      logger.warn("No component runs to add. Probably sampling is not enabled on the pipeline.")
      Nil
    case _ =>
      logger.info(s"Adding ${componentRuns.size} component runs")
      // Builds the DataFrame with the shared companion schema, so written columns and nullability
      // match what the readers decode.
      val dataToInsert = LoggingSparkSession(spark).createDF(componentRuns, schema).toDF()
      // Delta writes use the partition columns unless its storage details disable partitioning, in
      // which case an empty list is passed.
      storageMetadata match {
        case storage: DeltaStorageMetadata =>
          LoggingSparkSession(spark).writeToDeltaWithLogging(
            fullyQualifiedComponentRunsTableName,
            dataToInsert,
            if (storage.metricsStorageDetails.isPartitioningDisabled) Nil else partitionColumns
          )
        // Hive with partitioning enabled writes by FabricUID, ComponentUri and CreatedBy, in that
        // order.
        case storage: HiveStorageMetadata
            if !storage.isPartitioningDisabled =>
          logger.info("Writing to hive table with partitioning")
          LoggingSparkSession(spark).writeToHiveWithLogging(
            fullyQualifiedComponentRunsTableName,
            dataToInsert,
            partitionColumns
          )
        // Reached only when Hive partitioning is disabled, because the guarded case above takes
        // the other Hive case first.
        case _: HiveStorageMetadata =>
          logger.info("Writing to hive table without partitioning")
          LoggingSparkSession(spark).writeToHiveWithLogging(
            fullyQualifiedComponentRunsTableName,
            dataToInsert
          )
      }
      componentRuns
  }

  /**
   * Refreshes Spark's cached metadata for the component table only when the table exists, so the
   * call does not fail before the first write.
   */
  def refresh(): Unit = {
    LoggingSparkSession(spark).refreshTableIfExists(fullyQualifiedComponentRunsTableName)
  }

}
object ComponentRunsDAO {
  /**
   * Element type of the stdout and stderr arrays: a text fragment and its time as a long.
   */
  val OutputStreamType: StructType = StructType(
    Seq(
      StructField(Content, StringType),
      StructField(Time, LongType)
    )
  )

  /**
   * Element type of the input and output gem edge arrays, recording the gem, both ports and a row
   * count.
   */
  val GemEdgeType: StructType = StructType(
    Seq(
      StructField(GemName, StringType),
      StructField(FromPort, StringType),
      StructField(ToPort, StringType),
      StructField(NumRows, LongType)
    )
  )

  // Schema of [[StoredSerializableException]]
  val SerializeableExceptionType: StructType = StructType(
    Seq(
      StructField(ExceptionType, StringType, nullable = false),
      StructField(Msg, StringType, nullable        = false),
      StructField(CauseMsg, StringType, nullable   = false),
      StructField(StackTrace, StringType, nullable = false),
      StructField(Time, LongType, nullable         = false)
    )
  )

  /**
   * The single schema used both to decode query results and to build inserted DataFrames; the
   * first thirteen fields, plus the expired flag, are non-nullable, while metrics, gem details and
   * state may be null.
   */
  val schema: StructType = StructType(
    Seq(
      StructField(UID, StringType, nullable                    = false),
      StructField(ComponentUri, StringType, nullable           = false),
      StructField(PipelineUri, StringType, nullable            = false),
      StructField(PipelineRunUid, StringType, nullable         = false),
      StructField(FabricUID, StringType, nullable              = false),
      StructField(ComponentName, StringType, nullable          = false),
      StructField(InterimComponentName, StringType, nullable   = false),
      StructField(ComponentType, StringType, nullable          = false),
      StructField(InterimSubgraphName, StringType, nullable    = false),
      StructField(InterimProcessId, StringType, nullable       = false),
      StructField(InterimOutPort, StringType, nullable         = false),
      StructField(CreatedAt, TimestampType, nullable           = false),
      StructField(CreatedBy, StringType, nullable              = false),
      StructField(Records, LongType),
      StructField(Bytes, LongType),
      StructField(Partitions, LongType),
      StructField(Expired, BooleanType, nullable               = false),
      StructField(RunTypeColumn, StringType),
      StructField(JobUri, StringType),
      StructField(Branch, StringType),
      StructField(GemName, StringType),
      StructField(ProcessId, StringType),
      StructField(GemType, StringType),
      StructField(InputGems, ArrayType(GemEdgeType)),
      StructField(OutputGems, ArrayType(GemEdgeType)),
      StructField(InPorts, ArrayType(StringType)),
      StructField(OutPorts, ArrayType(StringType)),
      StructField(NumRowsOutput, LongType),
      StructField(StdOut, ArrayType(OutputStreamType)),
      StructField(StdErr, ArrayType(OutputStreamType)),
      StructField(StartTime, LongType),
      StructField(EndTime, LongType),
      // State
      StructField(State, StringType),
      StructField(Exception, SerializeableExceptionType)
    )
  )

}
