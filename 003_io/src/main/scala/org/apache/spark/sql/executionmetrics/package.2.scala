// This file holds part of the package object for the execution metrics code.
// It covers the entity and response traits, the Spark and logging helpers, the paged response
// wrapper, and the PipelineRuns and StoredGemEdge records with their JSON format.
package org.apache.spark.sql

import com.typesafe.scalalogging.LazyLogging
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.StructType
import play.api.libs.functional.syntax._
import play.api.libs.json._

import java.sql.Timestamp
import scala.language.implicitConversions
import scala.util.Try

package object executionmetrics {

  trait ExecutionMetricsEntity {
    def uid: String
    def fabric_uid: String
    def pipeline_uri: String
    def expired: Option[Boolean]
    def created_at: Option[Timestamp]
    def created_by: String
  }

  trait ResponseCamelCase {
    def submissionTime: Option[Timestamp]
    def getUID: String
  }

  implicit class SchemaEvolvingDataFrame(dataFrame: DataFrame) {
    /**
     * Adds each schema field missing from the frame as a typed null column so that .as[U] can
     * resolve it. Existing columns, including extra ones, are left as they are.
     */
    def schemaSafeAs[U: Encoder](schema: StructType): Dataset[U] = schema.fields
      .foldLeft(dataFrame)((df, field) => {
        if (!df.columns.contains(field.name))
          df.withColumn(field.name, lit(null).cast(field.dataType))
        else df
      })
      .as[U]
  }

  implicit class LoggingSparkSession(spark: SparkSession) extends LazyLogging {

    /**
     * Case classes and tuples become one Row with their fields in declaration order, which must
     * match the schema order in createDF. Any other value becomes a single-column Row.
     */
    private def asRows[R](values: Seq[R]): Seq[Row] = values.map {
      case r: Row     => r
      case p: Product => Row(p.productIterator.toList: _*)
      case o          => Row(o) // For basic types
    }

    def createDF[R](data: Seq[R], schema: StructType): DataFrame = {
      val attributes = schema.map(
        field => AttributeReference(field.name, field.dataType, field.nullable, field.metadata)()
      )

      Dataset.ofRows(spark, LocalRelation.fromExternalRows(attributes, asRows(data)))
    }

    def writeToDeltaWithLogging[R](tableName: String, data: Seq[R], schema: StructType, partitionColumns: Seq[String]): Unit =
      writeToDeltaWithLogging(tableName, createDF(data, schema), partitionColumns)
    def writeToDeltaWithLogging(tableName: String, data: DataFrame, partitionColumns: Seq[String]): Unit = {
      logger.info(s"Writing to delta table $tableName")
      // Appends, with mergeSchema letting new columns extend the Delta table schema instead of
      // failing the write.
      data.write
        .partitionBy(partitionColumns: _*)
        .format("delta")
        .option("mergeSchema", "true")
        .mode(SaveMode.Append)
        .saveAsTable(tableName)
    }

    def writeToHiveWithLogging[R](tableName: String, data: Seq[R], schema: StructType, partitionColumns: Seq[String]): Unit =
      writeToHiveWithLogging(tableName, createDF(data, schema), partitionColumns)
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

    def writeToHiveWithLogging(tableName: String, data: DataFrame, partitionColumns: Seq[String]): Unit = {
      logger.info(s"Start Writing to Hive table $tableName")
      val start = System.currentTimeMillis
      val (filteredData, validPartitionColumns) = getFilteredDataAndPartitions(tableName, data, partitionColumns)
      val writer = filteredData.write
        .format("hive")
        .mode(SaveMode.Append)
      // DataFrameWriter.partitionBy updates the writer in place and returns it, so the ignored
      // result still takes effect; it is skipped when no partition column survives filtering.
      if (validPartitionColumns.nonEmpty) writer.partitionBy(validPartitionColumns: _*)
      writer.saveAsTable(tableName)
      logger.info(s"Done Writing to Hive table $tableName. Time taken: ${System.currentTimeMillis - start}ms")
    }

    def writeToHiveWithLogging(tableName: String, data: DataFrame): Unit = {
      logger.info(s"Start Writing to Hive table $tableName")
      val start = System.currentTimeMillis
      // Nil means no partition columns are passed to the writer.
      val (filteredData, _) = getFilteredDataAndPartitions(tableName, data, Nil)
      logger.info(s"Writing to Hive table $tableName with filtered data")
      filteredData.write
        .format("hive")
        .mode(SaveMode.Append)
        .saveAsTable(tableName)
      logger.info(s"Done Writing to Hive table $tableName. Time taken: ${System.currentTimeMillis - start}ms")
    }
    def sqlWithLogging(query: String): DataFrame = {
      logger.info(s"Running spark sql query $query")
      val start  = System.currentTimeMillis
      val result = spark.sql(query)
      logger.info(s"Spark sql query took ${System.currentTimeMillis - start}ms.")
      result
    }
    def refreshTableIfExists(fqtn: String): Unit = {
      // Refreshing is skipped for tables the catalog does not report.
      if (spark.catalog.tableExists(fqtn)) spark.catalog.refreshTable(fqtn)
    }
  }

  implicit class ResponseWrapperAsList[T <: ResponseCamelCase](response: List[T]) {

    def wrap(limit: Option[Long] = None): ResponsesAsList[T] = {
      val responseSize = response.size
      val nextFilters = if (response.nonEmpty) {
        limit match {
          // A page shorter than the limit is the last one, so no cursor is returned. A full page
          // yields a cursor from its minimum element under ResponseOrder, using currentTimestamp
          // when that element has no submissionTime.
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
      expected_interims: Option[Long] = None,
      actual_interims: Option[Long] = None,
      logs: Option[String] = None
  ) extends ExecutionMetricsEntity {
    /**
     * Caps every workflow_code value and the logs at 100 characters, so a 250-character log shows
     * only its first 100.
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

  case class StoredGemEdge(
      gem_name: Option[String],
      from_port: Option[String],
      to_port: Option[String],
      num_rows: Option[Long]
  )

  object StoredGemEdge {
    /**
     * Option fields are written only when defined and read as None when absent.
     */
    implicit val format: OFormat[StoredGemEdge] = Json.format[StoredGemEdge]
  }
}
