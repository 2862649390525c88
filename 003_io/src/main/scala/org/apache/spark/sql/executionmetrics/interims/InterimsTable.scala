/*
 * Stores and reads interim values keyed by UID in a metrics table. The companion's apply picks a
 * Delta or Hive/Parquet implementation from the storage metadata type. It then initializes the
 * table or evolves it, depending on the createTable flag, and returns the instance ready to use.
 * Implementations handle creation, evolution and writes. The trait shares lookups that build SQL
 * with escaped ids and a partition clause from Filters, plus a column-presence check against the
 * shared schema.
 */
package org.apache.spark.sql.executionmetrics.interims

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.libs.core.interim.ComponentRunIdAndInterims
import io.prophecy.libs.jsonrpc.Filters
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.executionmetrics._
import org.apache.spark.sql.executionmetrics.evolutions.{DeltaStorageMetadata, HiveStorageMetadata, StorageMetadata}
import org.apache.spark.sql.types._

import java.sql.Timestamp
import scala.util.{Failure, Success, Try}

object InterimsTable extends LazyLogging {
  def apply(sparkSession: SparkSession, user: String, storageMetadata: StorageMetadata): InterimsTable = {
    storageMetadata match {
      case m: DeltaStorageMetadata => new DeltaInterims(sparkSession, user, m)
      case m: HiveStorageMetadata  => new HiveParquetInterims(sparkSession, user, m)
    }
  } match {
    // Runs setup once on the built instance: with createTable set, initialize is called and its
    // DataFrame is discarded; otherwise evolve adapts an existing table.
    case x =>
      if (storageMetadata.metricsStorageDetails.interimsTable.createTable)
        x.initialize()
      else
        x.evolve()
      x
  }

  val schema = StructType(
    List(
      StructField(UID, StringType, nullable = false),
      StructField(Interim, StringType, nullable = false),
      StructField(RunId, StringType),
      StructField(CreatedBy, StringType, nullable = false),
      StructField(CreatedAt, TimestampType, nullable = false),
      StructField(FabricUID, StringType, nullable = false)
    )
  )
}

trait InterimsTable extends LazyLogging {
  protected def spark: SparkSession

  private val sparkSession: SparkSession = spark

  protected val TableName: String
  protected val DefaultInterimsLocation: String

  /**
   * Maps each schema column name to whether the table has it; if listing columns fails, it assumes
   * the non-nullable columns exist, so only RunId maps to false.
   */
  protected def checkTableWithSchemaCompatibility: Map[String, Boolean] =
    {
      Try {
        val tableSchema = spark.catalog.listColumns(TableName).collect().toList
        InterimsTable.schema
          .map(field => field.name -> tableSchema.exists(x => x.name == field.name))
          .toMap
      } match {
        case Failure(_) =>
          logger.warn(s"Failed to describe table $TableName")
          InterimsTable.schema
            .map(field => field.name -> !field.nullable)
            .toMap

        case Success(value) => value
      }
    }

  def initialize(): DataFrame

  def evolve(): Unit

  def checkRecordStatus: Map[String, Boolean]

  def addMulti(
    listOfIdToInterims: List[ComponentRunIdAndInterims],
    updatedBy:          String,
    fabricId:           String,
    createdAt:          Timestamp
  ): List[String]

  def get(uid: String, filters: Filters): Option[String] = {
    import sparkSession.implicits._
    // escape the id so it cannot leave the SQL string literal
    val safeUid = uid.replace("\\", "\\\\").replace("'", "\\'")
    val query = s"SELECT $Interim FROM $TableName where $UID = '$safeUid' ${Filters.partitionQueries(filters)}"

    // Yields None when no row matches and the first interim when several do.
    spark.sqlWithLogging(query).as[String].collect().headOption
  }

  def getByIDs(uids: List[String], filters: Filters): List[String] = {
    // Returns early so an empty list never produces an invalid IN () clause.
    if (uids.isEmpty) return Nil
    import sparkSession.implicits._
    // Quotes and escapes each id as get does, so ids a'b and c become 'a\'b','c'.
    val ids = uids.map { uid => s"'${uid.replace("\\", "\\\\").replace("'", "\\'")}'" }.mkString(",")
    val query = s"SELECT $Interim FROM $TableName where $UID IN ($ids) ${Filters.partitionQueries(filters)}"

    spark.sqlWithLogging(query).as[String].collect().toList

  }

  def refresh(): Unit = {
    spark.refreshTableIfExists(TableName)
  }
}
