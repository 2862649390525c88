/*
 * Stores per-component interim strings in a Parquet Hive table. It partitions by creator and
 * fabric unless the storage metadata disables partitioning. initialize creates the table if
 * absent, and evolve applies the up-evolutions registered for InterimsSchema to it. addMulti turns
 * each entry into a row stamped with the caller's user, fabric and timestamp, then writes the
 * batch with or without partition columns. The schema compatibility map is computed once when the
 * instance is built.
 */
package org.apache.spark.sql.executionmetrics.interims

import io.prophecy.libs.core.interim.ComponentRunIdAndInterims
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.evolutions.{HiveStorageMetadata, InterimsSchema, performUpEvolutions}

import java.sql.Timestamp

class HiveParquetInterims(val spark: SparkSession, user: String, storageMetadata: HiveStorageMetadata)
  extends InterimsTable {
  val TableName: String = storageMetadata.metricsStorageDetails.interimsTable.fullyQualifiedName
  /**
   * Empty because the create statement has no LOCATION clause.
   */
  override protected val DefaultInterimsLocation: String = ""

  val CreateTableQuery: String =
    s"""CREATE TABLE IF NOT EXISTS ${TableName} (
    |    ${UID} STRING NOT NULL,
    |    ${Interim} STRING,
    |    ${RunId} STRING, 
    |    ${CreatedBy} STRING,
    |    ${CreatedAt} TIMESTAMP,
    |    ${FabricUID} STRING)  stored as parquet
    |    ${if (storageMetadata.isPartitioningDisabled) "" else s"PARTITIONED BY (${CreatedBy}, ${FabricUID})"}
    |    """.stripMargin

  override def initialize(): DataFrame = {
    LoggingSparkSession(spark).sqlWithLogging(CreateTableQuery)
  }

  override def evolve(): Unit = {
    performUpEvolutions[InterimsSchema](spark, TableName)
  }

  private val PartitionColumns: Seq[String] = Seq(CreatedBy, FabricUID)

  override def addMulti(listOfIdToInterims: List[ComponentRunIdAndInterims],
                        updatedBy: String,
                        fabricId: String,
                        createdAt: Timestamp): List[String] = {
    val dataToInsert: List[(String, String, Option[String], String, Timestamp, String)] = listOfIdToInterims.map {
      case ComponentRunIdAndInterims(uid, runIdOpt, interim) =>
        (uid, interim, runIdOpt, updatedBy, createdAt, fabricId)
    }
    // The write's partition columns follow the same flag as the table definition: CreatedBy and
    // FabricUID when partitioned, Nil when not.
    if (listOfIdToInterims.nonEmpty && !storageMetadata.isPartitioningDisabled) {
      LoggingSparkSession(spark).writeToHiveWithLogging(TableName, dataToInsert, InterimsTable.schema, PartitionColumns)
      listOfIdToInterims.map(_.interims)
    } else if (listOfIdToInterims.nonEmpty && storageMetadata.isPartitioningDisabled) {
      LoggingSparkSession(spark).writeToHiveWithLogging(TableName, dataToInsert, InterimsTable.schema, Nil)
      listOfIdToInterims.map(_.interims)
    } else {
      logger.warn("No interims found to insert for fabric `{}`", fabricId)
      Nil
    }
  }

  /**
   * Evaluated once at construction, and checkRecordStatus keeps returning this result.
   */
  val schemaToTableCompatibility: Map[String, Boolean] = checkTableWithSchemaCompatibility

  override def checkRecordStatus: Map[String, Boolean] = schemaToTableCompatibility
}
