/*
 * Creates and removes a metrics schema whose name comes from a suffix. The schema holds two
 * partitioned Delta tables, pipeline runs and component runs, stored under a base path taken from
 * Spark config. The companion object derives the schema, table and location names. The class
 * builds the CREATE statements from column-name constants imported from the executionmetrics
 * package. initialize runs createDb when the schema is missing or lacks a non-temporary
 * component_runs table, and cleanup drops the schema along with its tables.
 */
package org.apache.spark.sql.executionmetrics.evolutions

import org.apache.spark.sql.MetricsCollector
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.analysis.NoSuchDatabaseException

import scala.util.{Failure, Success, Try}
import org.apache.spark.sql.executionmetrics._

object DeltaInitializer {
  val PipelineRunsTableName = "pipeline_runs"
  val ComponentRunsTableName = "component_runs"

  /**
   * For example, suffix "dev" gives the schema "prophecy_dev".
   */
  def schemaName(suffix: String) = s"prophecy_$suffix"
  def pipelineRunsTableWithSchema(suffix: String) =
    s"${schemaName(suffix)}.$PipelineRunsTableName"
  def componentRunsTableWithSchema(suffix: String) =
    s"${schemaName(suffix)}.$ComponentRunsTableName"

  /**
   * The suffix is appended with no separator. With no configured prefix and suffix "dev", the
   * result is "/prophecy/metadata/executionmetricsdev".
   */
  def baseLocation(spark: SparkSession, suffix: String) = {
    spark.conf
      .getOption(MetricsCollector.DeltaPathPrefix)
      .getOrElse("/prophecy/metadata/executionmetrics")
      .concat(suffix)
  }
}

class DeltaInitializer(spark: SparkSession, suffix: String)
    extends Initializer {

  import DeltaInitializer._
  import spark.implicits._

  val CreateDbQuery =
    s"""
       | CREATE DATABASE IF NOT EXISTS ${schemaName(
        suffix
      )} COMMENT 'prophecy metadata' LOCATION '${baseLocation(
        spark,
        suffix
      )}'
       |""".stripMargin

  /**
   * Each table lives in its own folder beneath the schema's base location.
   */
  val PipelineRunsCreateTableQuery =
    s"""
  CREATE TABLE IF NOT EXISTS ${pipelineRunsTableWithSchema(suffix: String)} (
    $UID STRING NOT NULL,
    $PipelineUri STRING NOT NULL,
    $JobUri STRING,
    $JobRunUid STRING NOT NULL,
    $TaskRunUid STRING NOT NULL,
    $Status STRING,
    $FabricUID STRING NOT NULL,
    $TimeTaken LONG,
    $RowsRead LONG,
    $RowsWritten LONG,
    $CreatedAt TIMESTAMP,
    $CreatedBy STRING NOT NULL,
    $RunTypeColumn STRING,
    $InputDatasets ARRAY<STRING>,
    $OutputDatasets ARRAY<STRING>,
    $WorkflowCode MAP<STRING, STRING>,
    $Expired Boolean,
    $Branch STRING)
  USING DELTA
  PARTITIONED BY ($FabricUID, $PipelineUri, $CreatedBy)
  LOCATION '${baseLocation(spark, suffix)}/$PipelineRunsTableName' """

  val ComponentRunsTableQuery =
    s""" Create TABLE IF NOT EXISTS ${componentRunsTableWithSchema(suffix)} (
  $UID STRING NOT NULL,
  $ComponentUri STRING NOT NULL,
  $PipelineUri STRING NOT NULL,
  $PipelineRunUid String NOT NULL,
  $FabricUID String NOT NULL,
  $ComponentName STRING NOT NULL,
  $InterimComponentName STRING NOT NULL,
  $ComponentType STRING NOT NULL,
  $InterimSubgraphName STRING NOT NULL,
  $InterimProcessId STRING NOT NULL,
  $InterimOutPort STRING NOT NULL,
  $CreatedAt TIMESTAMP NOT NULL,
  $CreatedBy STRING NOT NULL,
  $Records LONG,
  $Bytes LONG,
  $Partitions LONG,
  $Expired BOOLEAN NOT NULL,
  $RunTypeColumn STRING,
  $JobUri STRING,
  $Branch STRING)
  USING DELTA
    PARTITIONED BY ($FabricUID, $ComponentUri, $CreatedBy)
    LOCATION '${baseLocation(spark, suffix)}/$ComponentRunsTableName' """

  /**
    *  Initializing Delta turns on Multi Cluster writes mode
    *  - Checks if a certain table exists in prophecy db
    *  - if not creates all the required tables.
    */
  override def initialize(): Unit = {
    // This is set on the session conf before any table is queried or created.
    spark.conf.set("spark.databricks.delta.multiClusterWrites.enabled", "true")

    val showTablesQuery = s"show tables in ${schemaName(suffix)}"

    Try {
      // The three columns of SHOW TABLES are read as database, table name and the temporary flag.
      spark.sql(showTablesQuery).as[(String, String, Boolean)].collect().toList
    } match {
      case Failure(e: NoSuchDatabaseException) =>
        createDb()
      // Only component_runs is checked. Because every CREATE uses IF NOT EXISTS, an existing
      // pipeline_runs table is left untouched.
      case f @ Success(value)
          if !value.exists(
            (sub) =>
              sub._1.equals(schemaName(suffix)) && sub._2.equals(
                ComponentRunsTableName
              ) && !sub._3
          ) =>
        createDb()
      // Any other failure, or finding the table already present, is only logged.
      case f => logger.error(s"Not much for initializing..... $f")
    }
  }

  /**
   * The database must be created first, since both tables are qualified by its name.
   */
  private def createDb() = {
    spark.sqlWithLogging(CreateDbQuery)
    spark.sqlWithLogging("SHOW DATABASES").show()
    spark.sqlWithLogging(PipelineRunsCreateTableQuery)
    spark.sqlWithLogging(ComponentRunsTableQuery)
  }

  override def cleanup(): Unit = {
    logger.info(s"------- DROPPING DB -------------")
    // CASCADE drops the tables too. Without IF EXISTS, a missing schema makes the query throw.
    val query = s"DROP DATABASE ${schemaName(suffix)} CASCADE"
    spark.sql(query)
  }
}
