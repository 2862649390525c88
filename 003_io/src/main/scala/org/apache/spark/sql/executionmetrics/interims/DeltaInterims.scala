/*
 * Stores per-component interim strings in a Delta table that is partitioned by creator and fabric
 * and placed under a per-user location. Building an instance computes the table's schema
 * compatibility map once. If that map does not mark the run id column present, construction also
 * tries an ALTER TABLE. initialize runs the create statement, and addMulti writes one row per
 * entry through the logging session.
 */
package org.apache.spark.sql.executionmetrics.interims

import io.prophecy.libs.core.interim.ComponentRunIdAndInterims
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.evolutions.DeltaStorageMetadata

import java.sql.Timestamp
import scala.util.{Failure, Success, Try}

class DeltaInterims(val spark: SparkSession, user: String, storageMetadata: DeltaStorageMetadata)
  extends InterimsTable {
  val TableName: String = storageMetadata.metricsStorageDetails.interimsTable.fullyQualifiedName
  /**
   * Example: base location "/m" and user "u" give "/m/interims/created_by=u".
   */
  val DefaultInterimsLocation: String = s"${storageMetadata.baseObjectLocation}/interims/created_by=${user}"
  val CreateTableQuery: String =
    s"""CREATE TABLE IF NOT EXISTS ${TableName} (
      |      ${UID} STRING NOT NULL,
      |      ${Interim} STRING NOT NULL,
      |      ${RunId} STRING, 
      |      ${CreatedBy} STRING NOT NULL,
      |      ${CreatedAt} TIMESTAMP,
      |      ${FabricUID} STRING) USING DELTA
      |      PARTITIONED BY (${CreatedBy}, ${FabricUID})
      |        LOCATION '${DefaultInterimsLocation}' """.stripMargin

  val schemaToTableCompatibility: Map[String, Boolean] = checkTableWithSchemaCompatibility

  /**
   * A missing run id key counts as absent, so it leads to the ALTER attempt.
   */
  val columnExists: Boolean = schemaToTableCompatibility.getOrElse(RunId, false)

  override def initialize(): DataFrame = {
    LoggingSparkSession(spark).sqlWithLogging(CreateTableQuery)
  }

  override def evolve(): Unit = {}

  // Adds the run id column when the existing table does not have it yet
  val isColumnAddedSuccessfully: Boolean =
    if (!columnExists) {
      val alterTableQuery = s"ALTER TABLE ${TableName} ADD COLUMNS (${RunId} STRING)"
      Try(LoggingSparkSession(spark).sqlWithLogging(alterTableQuery)) match {
        case Failure(ex) =>
          logger.error(s"Error on adding column $RunId to table ${TableName}", ex)
          false
        case Success(_) => true
      }
    } else false

  def checkRecordStatus: Map[String, Boolean] = {
    // Returns the map cached at construction and does not query the table again.
    schemaToTableCompatibility
  }

  override def addMulti(listOfIdToInterims: List[ComponentRunIdAndInterims],
                        updatedBy: String,
                        fabricId: String,
                        createdAt: Timestamp): List[String] = {
    // Tuple order is uid, interim, run id, creator, timestamp, fabric, which matches the column
    // order of CreateTableQuery.
    val dataToInsert: List[(String, String, Option[String], String, Timestamp, String)] = listOfIdToInterims.map {
      case ComponentRunIdAndInterims(uid, runIdOpt, interim) =>
        (uid, interim, runIdOpt, updatedBy, createdAt, fabricId)
    }
    if (listOfIdToInterims.nonEmpty) {
      // Partition columns are Nil here because the Delta table's partitioning comes from its
      // CREATE statement.
      LoggingSparkSession(spark).writeToDeltaWithLogging(TableName, dataToInsert, InterimsTable.schema, Nil)
      // Returns the interim strings in input order.
      listOfIdToInterims.map(_.interims)
    } else {
      logger.warn("No interims found to insert for fabric `{}`", fabricId)
      Nil
    }
  }

}
