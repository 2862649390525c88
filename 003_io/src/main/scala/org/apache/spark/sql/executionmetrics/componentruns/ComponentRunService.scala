/*
 * Gives callers access to stored component runs, and most methods just pass their arguments on to
 * a ComponentRunsDAO. The companion object builds the service with a DAO that either has no
 * interims table or has one tied to a user id. addRecursive is the one composite write: it inserts
 * component runs through the DAO, matches the given interims to the runs' uids by output port, and
 * writes them to an interims table built for the creator. It returns both results as a pair.
 */
package org.apache.spark.sql.executionmetrics.componentruns

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.core.interim.LInterimContent
import io.prophecy.libs.jsonrpc.Filters
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.evolutions.StorageMetadata
import org.apache.spark.sql.executionmetrics.interims.InterimsTable
import org.apache.spark.sql.SparkSession

object ComponentRunService {
  /**
   * The DAO gets None for its interims table here, so it has no user-bound interims.
   */
  def apply(sparkSession: SparkSession, storageMetadata: StorageMetadata) = {
    new ComponentRunService(new ComponentRunsDAO(sparkSession, storageMetadata, None), sparkSession, storageMetadata)
  }
  /**
   * The DAO gets an InterimsTable bound to userId.
   */
  def apply(sparkSession: SparkSession, storageMetadata: StorageMetadata, userId: String) = {
    new ComponentRunService(
      new ComponentRunsDAO(sparkSession, storageMetadata, Some(InterimsTable(sparkSession, userId, storageMetadata))),
      sparkSession,
      storageMetadata
    )
  }
}

class ComponentRunService(dao: ComponentRunsDAO, spark: SparkSession, storageMetadata: StorageMetadata)
    extends LazyLogging {

  def getByID(uid: String, filters: Filters, expiredRuns: Boolean = false): ComponentRuns =
    dao.getByID(uid, filters, expiredRuns)

  def getDatasetRunsByDatasetID(datasetURI: String,
                                limit: Int = 100,
                                offsetUIDOptional: Option[Int] = None,
                                filters: Filters
  ): Seq[ComponentRuns] =
    dao.getDatasetRunsByDatasetID(datasetURI, limit, offsetUIDOptional, filters)

  def getDatasetRunsByDatasetAndFabricID(datasetURI: String, limit: Int = 100, filters: Filters): Seq[ComponentRuns] =
    dao.getDatasetRunsByDatasetAndFabricID(datasetURI, limit, filters)

  def getByPipelineID(pipelineURI: String, limit: Int = 100, filters: Filters): Seq[ComponentRuns] =
    dao.getByPipelineID(pipelineURI, limit, filters)

  def getDatasetRunsByPipelineID(pipelineURI: String, limit: Int = 100, filters: Filters): Seq[ComponentRuns] =
    dao.getDatasetRunsByPipelineID(pipelineURI, limit, filters)

  def getByPipelineRunID(pipelineRunID: String, getExpiredRuns: Boolean = false, filters: Filters): Seq[ComponentRuns] =
    dao.getByPipelineRunID(pipelineRunID, getExpiredRuns, filters)

  def getIDsByPipelineRunID(pipelineRunID: String, filters: Filters): Seq[String] =
    dao.getIDsByPipelineRunID(pipelineRunID, filters)

  def getDatasetRunsByPipelineRunID(pipelineRunID: String, filters: Filters): Seq[ComponentRuns] = {
    dao.getDatasetRunsByPipelineRunID(pipelineRunID, filters = filters)

  }

  def addValues(componentRunsEntityList: List[ComponentRuns]): List[ComponentRuns] =
    dao.addValues(componentRunsEntityList)

  // Orders interims by record count; a missing count counts as zero.
  object LInterimContentOrdering extends Ordering[LInterimContent] {
    /**
     * For example, x with Some(5) and y with None compares 5 to 0 and gives a positive result, so
     * x sorts after y.
     */
    override def compare(x: LInterimContent, y: LInterimContent): Int = {
      val a = x.numRecords.getOrElse(0L)
      val b = y.numRecords.getOrElse(0L)
      a compareTo b
    }
  }

  def addRecursive(pipelineRun: PipelineRuns,
                   componentRunsEntities: List[ComponentRuns],
                   interims: List[LInterimContent],
                   createdBy: String
  ): (List[ComponentRuns], List[String]) = {
    // A new table is built on each call for createdBy, apart from any interims table the DAO
    // holds.
    val interimsTable = InterimsTable(spark, createdBy, storageMetadata)

    // Maps each output port to every run uid on that port, keeping input order. For example, runs
    // a and b both on port "out" give "out" -> List(a, b).
    val portToRunIDMultiMap = componentRunsEntities.map(run => (run.interim_out_port -> run.uid)).groupBy(_._1).mapValues(_.map(_._2))

    // The map above comes from the input entities, not from what addValues returns. Runs are
    // stored before their interims are written.
    val componentRuns = dao.addValues(componentRunsEntities)

    // If the pipeline run has no created_at, the current timestamp is used instead.
    val interimsData = interimsTable.addMulti(
      LInterimContent.componentIteratorsAndInterims(interims, portToRunIDMultiMap),
      createdBy,
      pipelineRun.fabric_uid,
      pipelineRun.created_at.getOrElse(currentTimestamp())
    )

    (componentRuns, interimsData)
  }

  def getInterimsForPipelineRunId(pipelineRunId: String, updatedBy: String, filters: Filters): List[InterimResponse] =
    dao.getInterimsForPipelineRunId(pipelineRunId, updatedBy, filters)

  def getDatasetRunsWithStatus(datasetURI: String,
                               limit: Int = 100,
                               filters: Filters
  ): List[ComponentRunsWithStatus] = dao.getDatasetRunWithRunStatus(datasetURI, limit, filters)

  def expire(uid: String, filters: Filters): DataFrame = dao.expire(uid, filters)

  def getDetailedDataset(datasetRunId: String, updatedBy: String, filters: Filters): ComponentRunsWithRunDates =
    dao.getDetailedDatasetRuns(datasetRunId, updatedBy, filters = filters)

  /**
   * Shares its name with the method above but returns detailed dataset runs. It passes an empty
   * string as updatedBy.
   */
  def getInterimsForPipelineRunId(runId: String, filters: Filters): ComponentRunsWithRunDates =
    dao.getDetailedDatasetRuns(runId, "", filters = filters)

  /**
   * Delegates to the DAO and does no work of its own.
   */
  def refresh(): Unit =
    dao.refresh()
}
