/*
 * Stores and reads pipeline-run records in a Delta table whose name comes from `prefix` via
 * `pipelineRunsTableWithSchema`. It builds Spark SQL as interpolated strings, wraps every literal
 * with `quote`, and runs each statement with `sqlWithLogging` inside a `Future` on the implicit
 * execution context. Reads decode rows into `PipelineRuns` through the `spark.implicits` encoders,
 * and `Filters.partitionQueries` appends extra predicates to the query. Writes are INSERTs with a
 * static partition on fabric, pipeline URI and creator. `expire` flags a row by setting `Expired`
 * to 'true', and `getByID` (by default) and `getByPipelineID` filter such rows out.
 */
package org.apache.spark.sql.executionmetrics.pipelineruns

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.core.RecursiveDirectoryContent
import io.prophecy.libs.jsonrpc.Filters
import org.apache.commons.lang.StringEscapeUtils
import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.event.{PipelineStatus, RunType}
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.evolutions.DeltaInitializer.pipelineRunsTableWithSchema

import java.util.UUID
import scala.collection.JavaConverters._
import scala.collection.immutable
import scala.concurrent.{ExecutionContext, Future}

class DeltaPipelineRuns(spark: SparkSession, prefix: String)(implicit
  ec: ExecutionContext
) extends PipelineRunsDAO
    with LazyLogging {

  import spark.implicits._

  override def getByIDs(uids: List[String], filters: Filters): Future[List[PipelineRuns]] = {
    // An empty list returns at once without querying, since `IN ()` with no values is not valid
    // SQL.
    if (uids.isEmpty) return Future.successful(Nil)
    val query =
      s"""SELECT * FROM ${pipelineRunsTableWithSchema(prefix)} where $UID IN (${uids
          .map(x => quote(x))
          .mkString(",")}) ${Filters.partitionQueries(filters)}"""
    Future {
      val dataset = spark.sqlWithLogging(query)
      dataset.as[PipelineRuns].collect().toList
    }
  }

  override def getByID(id: String, filters: Filters, expiredRuns: Boolean = false): Future[PipelineRuns] = {
    val query =
      // When `expiredRuns` is true the `Expired = 'false'` predicate is left out, so expired rows
      // can also match.
      s"""SELECT * FROM ${pipelineRunsTableWithSchema(prefix)} where $UID = ${quote(id)} ${if (expiredRuns) "" else s"and $Expired = 'false'"}  ${Filters
          .partitionQueries(filters)}limit 1"""
    executeQuery(query, id, expiredRuns)
  }

  /**
   * Takes the first row only. With `expiredRuns` false the row is passed through
   * `checkExpiredRowPf(uid)`, and when there is no row the result comes from `onFail(uid)`.
   */
  private def executeQuery(query: String, uid: String, expiredRuns: Boolean = false) =
    Future {
      val dataset = spark.sqlWithLogging(query)
      dataset
        .as[PipelineRuns]
        .collect()
        .toList
        .headOption
        .map(run => if (expiredRuns) run else checkExpiredRowPf(uid)(run))
        .getOrElse(onFail(uid))
    }

  override def getByPipelineID(pipelineURI: String,
                               limit:       Int = 100,
                               filters:     Filters
  ): Future[immutable.Seq[PipelineRuns]] = {
    // Fetches at most 1000 unexpired runs, newest first, with UID ascending as a tiebreak so the
    // order stays stable between page requests.
    val query = s"""SELECT * from ${pipelineRunsTableWithSchema(prefix)} WHERE ${PipelineUri} = ${quote(pipelineURI)} and ${Expired} = 'false' ${Filters
        .partitionQueries(filters)} order by ${CreatedAt} desc, ${UID} asc limit 1000 """.stripMargin

    val response = Future {
      val dataset = spark.sqlWithLogging(query)
      dataset.as[PipelineRuns].toLocalIterator().asScala.toList
    }

    // Paging: skip runs up to the last seen UID before applying the limit
    if (filters.lastUID.isDefined) {
      // Example: runs [a, b, c, d] with lastUID = b gives indexWhere 1, so the first 2 are dropped
      // and [c, d] is cut to `limit`. If lastUID is absent, indexWhere is -1 and nothing is
      // dropped.
      response.map(
        list => list.drop(list.indexWhere(run => filters.lastUID.contains(run.uid)) + 1)
          .slice(0, limit)
      )
    } else {
      response.map(_.slice(0, limit))
    }

  }

  override def getByJobId(jobUri:  String,
                          limit:   Int = 100,
                          filters: Filters
  ): Future[immutable.Seq[PipelineRuns]] = {
    val query =
      // Orders by creation time ascending and applies `limit` in SQL. No expiry filter or lastUID
      // paging is used here.
      s"SELECT * FROM ${pipelineRunsTableWithSchema(prefix)} WHERE ${JobUri} = ${quote(jobUri)} ${Filters.partitionQueries(filters)} order by ${CreatedAt} limit $limit"
    Future {
      val dataset = spark.sqlWithLogging(query)
      dataset.as[PipelineRuns].collect().toList
    }
  }

  private def getByTaskRunJobRunAndJobIdDf(taskRunUID: String,
                                           jobRunUID:  String,
                                           jobURI:     Option[String],
                                           filters:    Filters
  ): Dataset[PipelineRuns] = {
    val query =
      s"SELECT * FROM ${pipelineRunsTableWithSchema(prefix)} WHERE ${TaskRunUid} = ${quote(taskRunUID)} AND ${JobRunUid} = ${quote(jobRunUID)} ${Filters
          .partitionQueries(filters)}"
    // With `jobURI` set to None the query matches on task-run and job-run UIDs only.
    val filterQuery = jobURI.map(uri => s"$query AND ${JobUri} = ${quote(uri)}").getOrElse(query)
    val dataset = spark.sqlWithLogging(filterQuery)
    dataset.as[PipelineRuns]
  }

  override def getByTaskRunJobRunAndJobId(taskRunUID: String,
                                          jobRunUID:  String,
                                          jobURI:     Option[String],
                                          filters:    Filters
  ): Future[PipelineRuns] =
    Future {
      // If several rows match, the first collected row is returned. If none match, the result
      // comes from `error` with the three keys in the message.
      getByTaskRunJobRunAndJobIdDf(taskRunUID, jobRunUID, jobURI, filters)
        .collect()
        .headOption
        .getOrElse(
          error(s"Pipeline run with taskRunUID, jobRunUID and jobURI combination ($taskRunUID, $jobRunUID, $jobURI) not found")
        )
    }

  override def add(pipelineRuns: PipelineRuns): Future[PipelineRuns] = {
    val partitions =
      // The partition columns are given as a static PARTITION spec, so the VALUES list from
      // `toTableValues` supplies only the other columns.
      s"""PARTITION(${FabricUID} = ${quote(pipelineRuns.fabric_uid)}, ${PipelineUri} = ${quote(pipelineRuns.pipeline_uri)}, ${CreatedBy} = ${quote(pipelineRuns.created_by)})"""
    val query =
      s"INSERT INTO ${pipelineRunsTableWithSchema(prefix)}  $partitions Values(${pipelineRuns.toTableValues})"
    Future(spark.sqlWithLogging(query)).map(_ => pipelineRuns)
  }

  override def add(uid:            Option[String],
                   pipelineURI:    String,
                   jobURI:         Option[String],
                   jobRunUID:      String,
                   taskRunUID:     String,
                   status:         PipelineStatus,
                   submissionTime: Option[Long],
                   fabricUID:      String,
                   timeTaken:      Option[Long],
                   rowsRead:       Option[Long],
                   rowsWritten:    Option[Long],
                   runType:        RunType,
                   inputDatasets:  Option[List[String]],
                   outputDatasets: Option[List[String]],
                   pipelineCode:   RecursiveDirectoryContent,
                   createdBy:      String,
                   branch:         String
  ): Future[Unit] = {
    // When no uid is supplied, a random UUID becomes the run's identifier.
    val _uid            = uid.getOrElse(UUID.randomUUID().toString)
    val _submissionTime = timestampFromLong(submissionTime);
    // VALUES is positional with no column list, so the order of this list must match the order of
    // the table's non-partition columns. The `Some(false)` entry is written as the string 'false'.
    val listValues = List(Option(_uid),
                          jobURI,
                          Option(jobRunUID),
                          Option(taskRunUID),
                          Option(status.entryName),
                          timeTaken,
                          rowsRead,
                          rowsWritten,
                          Option(_submissionTime),
                          Option(runType.entryName),
                          inputDatasets,
                          outputDatasets,
                          Some(pipelineCode),
                          Some(false),
                          Option(branch)
    )
    // Example: `Some(List("x","y"))` renders as array('x','y'), `Some(42L)` renders as '42', and
    // `None` renders as NULL. Seq is tested before Map, and `pipelineCode` takes the Map branch.
    val values = listValues
      .map {
        case Some(x) =>
          x match {
            case x: Seq[String @unchecked]          => getSeqAsDeltaArray(x)
            case x: Map[String @unchecked, String @unchecked] => getMapAsDeltaMap(x)
            case x => quote(String.valueOf(x))
          }
        case None => "NULL"
      }
      .mkString(",")

    val partitions =
      s"""PARTITION(${FabricUID} = ${quote(fabricUID)}, ${PipelineUri} = ${quote(pipelineURI)}, ${CreatedBy} = ${quote(createdBy)})"""
    val query =
      s"INSERT INTO ${pipelineRunsTableWithSchema(prefix)}  $partitions Values($values)"
    Future(spark.sqlWithLogging(query)).map(_ => ())
  }
  /**
   * JavaScript-style escaping backslash-escapes quotes and backslashes, so it's becomes 'it\'s'
   * inside the single-quoted literal.
   */
  private def quote(value: String): String = s"'${StringEscapeUtils.escapeJavaScript(value)}'"

  private def getSeqAsDeltaArray(input: Seq[String]): String = s"array(${input
    .map(x => s"'${StringEscapeUtils.escapeJavaScript(x)}'")
    .mkString(",")})"

  /**
   * Flattens each pair into alternating key and value literals, so `Map("a" -> "1")` becomes
   * Map('a', '1').
   */
  private def getMapAsDeltaMap(input: RecursiveDirectoryContent): String = {
    val deltaMap = input
      .map {
        case (key, value) =>
          s"'${StringEscapeUtils.escapeJavaScript(key)}', '${StringEscapeUtils.escapeJavaScript(value)}'"
      }
      .mkString(",")
    s"Map($deltaMap)"
  }

  /**
   * The row is kept and only flagged. Later unexpired reads skip it, while `getByID` with
   * `expiredRuns` true can still return it.
   */
  override def expire(uid: String, filters: Filters): Future[Unit] = {
    val query =
      s"""update ${pipelineRunsTableWithSchema(prefix)} set $Expired = 'true' where $UID = ${quote(uid)} ${Filters.partitionQueries(
          filters
        )}""".stripMargin
    Future {spark.sqlWithLogging(query)}
  }

  /**
   * Only `runId` and `filters` are used; it delegates to `getByID` with its default `expiredRuns`
   * = false.
   */
  override def historicalView(pipelineUID: String, runId: String, updatedBy: String, filters: Filters): Future[PipelineRuns] = {
    getByID(runId, filters)
  }
}
