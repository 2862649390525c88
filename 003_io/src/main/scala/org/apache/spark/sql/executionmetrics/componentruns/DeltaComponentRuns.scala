/*
 * Reads and writes component-run records in Delta tables through Spark SQL strings, with each
 * query run inside a Future on the implicit execution context. Every query names its table through
 * componentRunsTableWithSchema or pipelineRunsTableWithSchema with the constructor's suffix, and
 * most add the fragment from Filters.partitionQueries to the WHERE clause. Text values are passed
 * through escapeLiteral before they are spliced between single quotes. Reads decode rows into
 * ComponentRuns (or a joined variant) through one of three executeQuery overloads. Detailed reads
 * also join interim data, whose table is chosen by a run's created_by value.
 */
package org.apache.spark.sql.executionmetrics.componentruns

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.jsonrpc.Filters
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.event.metadata._
import org.apache.spark.sql.executionmetrics.evolutions.DeltaInitializer._
import org.apache.spark.sql.executionmetrics.interims.{DeltaInterims, InterimsTable}
import org.apache.spark.sql.executionmetrics._
import scala.collection.JavaConverters.asScalaIteratorConverter
import scala.collection.immutable.Seq
import scala.concurrent.{ExecutionContext, Future}

/**
 * The suffix selects which table set every query targets; the implicit ExecutionContext runs each
 * Future built here, including the chained map and flatMap steps.
 */
class DeltaComponentRuns(spark: SparkSession, suffix: String)(implicit ec: ExecutionContext)
  extends ComponentRunsDAO with LazyLogging {

  import spark.implicits._

  /**
   * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
   * doubled again: a'b becomes a\'b and a\b becomes a\\b. A null input yields null.
   */
  private def escapeLiteral(value: String): String =
    Option(value).map(_.replace("\\", "\\\\").replace("'", "\\'")).orNull

  /**
   * Only the first row is used: an expired lookup returns it as is, any other goes through
   * checkExpiredRowPf(uid), and an empty result yields onFail(uid).
   */
  private def executeQuery(query: String, uid: String, expiredRuns: Boolean = false): Future[ComponentRuns] = {
    Future(
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRuns]
        .collect()
        .headOption
        .map(run => if (expiredRuns) run else checkExpiredRowPf(uid)(run))
        .getOrElse(onFail(uid))
    )
  }

  /**
   * Collects every row to the driver, so any bound must come from a LIMIT in the query itself.
   */
  private def executeQuery(query: String): Future[List[ComponentRuns]] = {
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRuns]
        .collect()
        .toList
    }
  }

  /**
   * Rows are streamed with toLocalIterator and only the first limit are kept, so the driver does
   * not hold the whole result even when the SQL has no LIMIT.
   */
  private def executeQuery(query: String, limit: Int): Future[List[ComponentRuns]] = {
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRuns]
        .toLocalIterator()
        .asScala
        .take(limit)
        .toList
    }
  }

  override def getByIDs(uids: List[String], filters: Filters): Future[List[ComponentRuns]] = {
    // An empty id list returns at once rather than building an empty IN () clause.
    if (uids.isEmpty) return Future.successful(Nil)
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $UID IN (${uids.map(id => s"'${escapeLiteral(id)}'").mkString(",")}) ${Filters
        .partitionQueries(filters)}"
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRuns]
        .collect()
        .toList
    }
  }

  override def getByID(uid: String, filters: Filters, getExpiredRuns: Boolean = false): Future[ComponentRuns] = {
    val query =
      // The Boolean is interpolated as the text true or false to match the string-typed expired
      // column; passing true returns only expired rows.
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $UID = '${escapeLiteral(uid)}' and $Expired = '$getExpiredRuns' ${Filters
        .partitionQueries(filters)}"
    executeQuery(query, uid, getExpiredRuns)
  }

  override def getDatasetRunByID(uid: String, filters: Filters): Future[ComponentRuns] = {
    // Restricts the match to dataset component types and to rows not expired.
    val query = s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $UID = '${escapeLiteral(uid)}' and $ComponentType in (${DatasetType
      .toListAsString()}) and $Expired = 'false' ${Filters.partitionQueries(filters)}"
    executeQuery(query, uid)
  }

  override def getDatasetRunsByDatasetID(datasetURI: String,
                                         limit: Int = 100,
                                         offsetUIDOptional: Option[Int] = None,
                                         filters: Filters
                                        ): Future[Seq[ComponentRuns]] = {
    // the offset is a row count: fetch offset + limit rows and skip the first offset ones
    val maxLimit = limit + offsetUIDOptional.getOrElse(0)
    // With limit 10 and offset 20, the SQL fetches the 30 newest rows and slice(20, 30) keeps rows
    // 21 to 30; with no offset, slice(0, 10) keeps them all.
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $ComponentUri = '${escapeLiteral(datasetURI)}' and $Expired = 'false' ${Filters
        .partitionQueries(filters)} order By $CreatedAt desc limit $maxLimit"
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRuns]
        .toLocalIterator()
        .asScala
        .slice(offsetUIDOptional.getOrElse(0), maxLimit)
        .toList
    }
  }

  override def getDatasetRunsByDatasetAndFabricID(datasetURI: String,
                                                  limit: Int,
                                                  filters: Filters
                                                 ): Future[Seq[ComponentRuns]] = {
    // Here the partition filter fragment sits before the expired condition, so it is followed by
    // an AND rather than ending the clause.
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $ComponentUri = '${escapeLiteral(datasetURI)}' ${Filters
        .partitionQueries(filters)} and $Expired = 'false' order By $CreatedAt desc limit $limit"
    // The SQL LIMIT and the streaming overload both cap the result at limit rows.
    executeQuery(query, limit)
  }

  override def getByPipelineID(pipelineURI: String,
                               limit: Int = 100,
                               filters: Filters
                              ): Future[Seq[ComponentRuns]] = {
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $PipelineUri = '${escapeLiteral(pipelineURI)}' and $Expired = 'false' ${Filters
        .partitionQueries(filters)} order by $CreatedAt desc limit $limit"
    executeQuery(query, limit)
  }

  override def getDatasetRunsByPipelineID(pipelineURI: String,
                                          limit: Int,
                                          filters: Filters
                                         ): Future[Seq[ComponentRuns]] = {
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $PipelineUri = '${escapeLiteral(pipelineURI)}' and $Expired = 'false' and $ComponentType IN (${DatasetType
        .toListAsString()}) ${Filters.partitionQueries(filters)} order By $CreatedAt desc limit $limit"
    executeQuery(query, limit)
  }

  override def getByPipelineRunID(pipelineRunID: String,
                                  getExpiredRuns: Boolean,
                                  filters: Filters
                                 ): Future[Seq[ComponentRuns]] = {
    // The expired flag is chosen by the caller, and there is no ordering or limit, so every
    // matching row is collected.
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $PipelineRunUid = '${escapeLiteral(pipelineRunID)}' and $Expired = '$getExpiredRuns' ${Filters
        .partitionQueries(filters)} "
    executeQuery(query)
  }

  override def getIDsByPipelineRunID(pipelineRunID: String, filters: Filters): Future[Seq[String]] = {
    val query =
      // Only the uid column is selected, so rows decode straight into strings.
      s"SELECT $UID FROM ${componentRunsTableWithSchema(suffix)} where $PipelineRunUid = '${escapeLiteral(pipelineRunID)}' and $Expired = 'false' ${Filters
        .partitionQueries(filters)}"
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[String]
        .collect()
        .toList
    }
  }

  override def getDatasetRunsByPipelineRunID(pipelineRunID: String,
                                             limit: Int = 100,
                                             filters: Filters
                                            ): Future[Seq[ComponentRuns]] = {
    val query =
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $PipelineRunUid = '${escapeLiteral(pipelineRunID)}' and $Expired = 'false' and $ComponentType IN (${DatasetType
        .toListAsString()}) ${Filters.partitionQueries(filters)} order By $CreatedAt desc limit $limit"
    // Uses the unbounded overload; the SQL LIMIT alone caps the result.
    executeQuery(query)
  }
  /**
   * The list must be non-empty, since the partition values come from its first element and are
   * applied to every inserted row. Rows are keyed by uid, so for duplicate uids only the last
   * entry's values are inserted. The Future yields the input list once the insert has run, and
   * fails if the SQL fails.
   */
  override def addValues(componentRuns: List[ComponentRuns]): Future[List[ComponentRuns]] = {

    val partitions = s"PARTITION($FabricUID = '${escapeLiteral(componentRuns.head.fabric_uid)}', $CreatedBy = '${escapeLiteral(componentRuns.head.created_by)}')"
    val values     = componentRuns.map(entity => entity.uid -> entity.toTableValues).toMap
    logger.info(s"values to be inserted: {}", values)
    val query = s"INSERT INTO ${componentRunsTableWithSchema(suffix)} $partitions Values ${values.values.mkString(",")}"
    Future(LoggingSparkSession(spark).sqlWithLogging(query)).map(_ => componentRuns)
  }

  /**
   * Marks the row expired instead of deleting it, so reads that filter on expired = 'false' stop
   * returning it.
   */
  override def expire(uid: String, filters: Filters): Future[Unit] = {
    val query =
      s"""update ${componentRunsTableWithSchema(suffix)} set $Expired = 'true' where $UID = '${escapeLiteral(uid)}' ${Filters.partitionQueries(filters)}""".stripMargin
    Future {
      LoggingSparkSession(spark).sqlWithLogging(query)
    }
  }

  override def getByPipelineRunIDAndInterimComponentPort(pipelineRunUID: String, port: String, filters: Filters): Future[List[ComponentRuns]] = {
    // This lookup does not check the expired flag and orders by created_by rather than creation
    // time.
    val query = s" SELECT * FROM ${componentRunsTableWithSchema(suffix)} where $PipelineRunUid = '${escapeLiteral(pipelineRunUID)}' and $InterimOutPort = '${escapeLiteral(port)}' ${Filters.partitionQueries(filters)} order by $CreatedBy"
    executeQuery(query)
  }

  def getInterimsForPipelineRunId(pipelineRunId: String, updatedBy: String, filters: Filters): Future[List[InterimResponse]] = {
    // The created_by of the first row found for the run names the interims table for the join
    // below; with no row, or a null value, the result is Nil.
    val pipelineQuery = s""" SELECT $CreatedBy from ${componentRunsTableWithSchema(suffix)} where pipeline_run_uid = '${escapeLiteral(pipelineRunId)}' ${Filters.partitionQueries(filters)}"""
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(pipelineQuery)
        .as[String]
        .collect()
        .headOption
    }.map {
      case Some(createdBy) if createdBy != null =>
        // Selects uid, component name, out port and process id from the component-runs alias plus
        // the interim column from the interims alias.
        val listOfKeysToSelect = List.concat(List(UID, InterimComponentName, InterimOutPort, InterimProcessId)
          .map(x => s"$ComponentRunsTableName.$x"), List("interims." + Interim)).mkString(",")
        val query =
        // The join runs synchronously inside the map step, so it occupies an execution-context
        // thread until it finishes.
        s""" SELECT $listOfKeysToSelect FROM ${componentRunsTableWithSchema(suffix)} as $ComponentRunsTableName INNER JOIN ${DeltaInterims.tableName(createdBy, suffix)} as interims where $ComponentRunsTableName.uid = interims.uid and $ComponentRunsTableName.$PipelineRunUid = '${escapeLiteral(pipelineRunId)}' order by $ComponentRunsTableName.$CreatedAt""".stripMargin
        LoggingSparkSession(spark).sqlWithLogging(query).as[InterimResponse].collect().toList
      case _ => Nil
    }
  }

  def getDatasetRunWithRunStatus(datasetURI: String, limit: Int, filters: Filters): Future[List[ComponentRunsWithStatus]] = {

    val query =
      // Fetches at most the 1000 newest joined rows; paging by lastUID and limit then happens in
      // memory.
      s" SELECT $ComponentRunsTableName.*, $PipelineRunsTableName.$Status FROM ${componentRunsTableWithSchema(suffix)} as $ComponentRunsTableName Inner join ${pipelineRunsTableWithSchema(suffix)} as $PipelineRunsTableName where $ComponentRunsTableName.$PipelineRunUid = $PipelineRunsTableName.$UID and $ComponentRunsTableName.$ComponentUri = '${escapeLiteral(datasetURI)}' ${Filters.partitionQueries(filters, Some(ComponentRunsTableName))} and $ComponentRunsTableName.$Expired = 'false' order by $ComponentRunsTableName.$CreatedAt desc limit 1000"

    val response = Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRunsWithStatus]
        .toLocalIterator()
        .asScala
        .toList
    }
    if (filters.lastUID.isDefined)
      // With uids a, b, c, d, lastUID b and limit 2, indexWhere gives 1, drop(2) leaves c, d, and
      // the slice keeps both.
      response.map { list =>
        // Rows up to and including the one whose uid equals lastUID are dropped (none when it is not
        // listed), and then at most limit rows are kept.
        list.drop(list.indexWhere(run => filters.lastUID.contains(run.uid)) + 1).slice(0, limit)
      }
    else
      response.map(_.slice(0, limit))
  }

  def getDetailedDatasetRuns(runId: String, updatedBy: String, filters: Filters): Future[ComponentRunsWithRunDates] = {

    val query =
      // The partition filter fragment is applied once for each table alias.
      s" SELECT $ComponentRunsTableName.*, $PipelineRunsTableName.$Status FROM ${componentRunsTableWithSchema(suffix)} as $ComponentRunsTableName INNER JOIN ${pipelineRunsTableWithSchema(suffix)} as $PipelineRunsTableName WHERE $ComponentRunsTableName.$PipelineRunUid = $PipelineRunsTableName.$UID and $ComponentRunsTableName.$UID = '${escapeLiteral(runId)}' ${Filters.partitionQueries(filters, Some(ComponentRunsTableName))} ${Filters.partitionQueries(filters, Some(PipelineRunsTableName))}"

    Future(
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRunsWithStatus]
        .collect()
        .toList)
      .flatMap { list: List[ComponentRunsWithStatus] =>
        if (list.nonEmpty)
           // Both Futures are created before zip, so the interims lookup and the recent-runs query
           // run concurrently; the first row's created_by selects the interims table and its
           // component_uri selects the runs.
           findInterimsForRunId(runId, list.head.created_by, filters).zip(
             lastNPipelineRunsForComponentUri(list.head.component_uri, filters, 30)).map { case (optionalInterims, runDates) =>
            ComponentRunsWithRunDates(
              Option(list.map(run => ComponentRunsWithStatusAndInterims.from(run, optionalInterims))),
              Option(runDates)
            )
          }
        else
          // When no row matches the run id, the default ComponentRunsWithRunDates is returned.
          Future(ComponentRunsWithRunDates())
      }
  }

  private def lastNPipelineRunsForComponentUri(componentUri: String, filters: Filters, limit: Int): Future[List[RunDates]] = {
    val query =
      // Unlike the dataset listings, this does not exclude expired rows; it returns the newest
      // limit runs, and each run becomes one RunDates entry.
      s"SELECT * FROM ${componentRunsTableWithSchema(suffix)} as $ComponentRunsTableName where $ComponentRunsTableName.$ComponentUri = '${escapeLiteral(componentUri)}'  ${Filters.partitionQueries(filters, Some(ComponentRunsTableName))} order by $ComponentRunsTableName.$CreatedAt desc limit $limit"
    Future {
      LoggingSparkSession(spark)
        .sqlWithLogging(query)
        .as[ComponentRuns]
        .collect()
        .toList
        .map{runs => RunDates.from(runs)}
    }
  }

  private def findInterimsForRunId(runId: String, updatedBy: String, filters: Filters): Future[Option[String]] = {
    // The updatedBy value, which is the run's created_by when called from getDetailedDatasetRuns,
    // chooses which interims table InterimsTable reads.
    InterimsTable(spark, updatedBy, suffix).get(runId, filters)
  }

}
