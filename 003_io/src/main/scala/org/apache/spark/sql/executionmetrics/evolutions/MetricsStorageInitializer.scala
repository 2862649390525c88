/*
 * Works out where execution metrics are stored and prepares that storage. createStorageMetadata
 * turns optional supplied table names into TableMetadata, falling back to tables in a
 * prophecy_-prefixed schema named by the suffix and marking those for creation. It bundles them
 * into MetricsStorageDetails, and initialize picks a Delta or Hive initializer by MetricsStore.
 * The shared TablesStorageInitializer creates the database and tables unless read-only, evolves
 * the component runs schema, and returns backend-specific StorageMetadata. cleanup drops the whole
 * suffix schema.
 */
package org.apache.spark.sql.executionmetrics.evolutions

import com.typesafe.scalalogging.LazyLogging
import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import org.apache.spark.sql.ProphecySparkSession.Extension.createSparkSessionExtension
import io.prophecy.libs.jsonrpc.{CreateDbSuffixFromUrl, MetricsTableNames}
import org.apache.spark.sql.{ProphecySparkSession, SparkSession}
import play.api.libs.json.{Json, OFormat}

import scala.util.matching.Regex

/**
 * name is the last backticked segment, fullyQualifiedName all segments joined by dots,
 * fullyQualifiedDBName all but the last; createTable is true only for names built from defaults.
 */
case class TableMetadata(name: String,
                         fullyQualifiedName: String,
                         fullyQualifiedDBName: String,
                         createTable: Boolean = false)

object TableMetadata {
  implicit val format: OFormat[TableMetadata] = Json.format[TableMetadata]
}

/**
 * createDB is set when any of the three tables was defaulted; dbSuffix names the prophecy_ schema
 * and is reused by cleanup and the Delta location.
 */
case class MetricsStorageDetails(pipelineMetricsTable: TableMetadata,
                                 componentMetricsTable: TableMetadata,
                                 interimsTable: TableMetadata,
                                 createDB: Boolean = false,
                                 dbSuffix: String,
                                 isPartitioningDisabled: Boolean = false)

object MetricsStorageDetails {
  implicit val format: OFormat[MetricsStorageDetails] = Json.format[MetricsStorageDetails]
}

case class DeltaStorageMetadata(baseObjectLocation: String = "",
                                catalogName: Option[String] = None,
                                metricsStorageDetails: MetricsStorageDetails) extends StorageMetadata

case class HiveStorageMetadata(catalogName: Option[String] = None,
                               metricsStorageDetails: MetricsStorageDetails,
                               isPartitioningDisabled: Boolean = false) extends StorageMetadata

sealed trait MetricsStore extends EnumEntry

object MetricsStore extends Enum[MetricsStore] with PlayJsonEnum[MetricsStore] {

  val values: scala.collection.immutable.IndexedSeq[MetricsStore] = findValues

  case object DeltaStore extends MetricsStore

  case object Hive extends MetricsStore

  /**
   * Yields None for an unknown name; enumeratum's withNameOption matches case-sensitively.
   */
  def apply(store: String): Option[MetricsStore] = withNameOption(store)

  /**
   * Databricks sessions keep metrics in Delta, all others in Hive.
   */
  def apply(spark: SparkSession): MetricsStore = {
    if (spark.isDatabricks) {
      DeltaStore
    } else {
      Hive
    }
  }
}

object MetricsStorageInitializer {

  private val DefaultPipelineRunsTableName  = "pipeline_runs"
  private val DefaultComponentRunsTableName = "component_runs"
  private val DefaultInterimTableName       = "interims"

  /**
   * Scala regex patterns must match the whole string, so SimpleName accepts only identifiers
   * starting with a letter and EscapedName only a fully backtick-quoted name.
   */
  private val SimpleName: Regex         = """([a-zA-Z][a-zA-Z_0-9]*)""".r
  private val EscapedName: Regex        = """`(.*?)`""".r
  /**
   * Used with findAllIn to split a dotted name, keeping a backticked segment whole even if it
   * holds dots: "cat.`my.db`.t" yields "cat", "`my.db`", "t".
   */
  private val DatabaseEntityName: Regex = "`([^`]+)`|([^\\.]+)".r

  /**
   * Suffix "abc" gives "`prophecy_abc`".
   */
  def schemaName(suffix: String): String = s"`prophecy_$suffix`"

  private val DefaultCatalog  = "spark_catalog"
  private val DefaultDatabase = "default"

  private def pipelineRunsTableWithSchema(suffix: String): String =
    schemaName(suffix) + "." + DefaultPipelineRunsTableName

  private def componentRunsTableWithSchema(suffix: String): String =
    schemaName(suffix) + "." + DefaultComponentRunsTableName

  private def interimsTableWithSchema(suffix: String, user: String): String =
    // Non-alphanumerics in the user become underscores: user "a.b@c" gives table "interimsa_b_c".
    schemaName(suffix) + "." + DefaultInterimTableName + user.replaceAll("[^a-zA-Z0-9]", "_")

  def initialize(spark: SparkSession,
                 storageDetails: MetricsStorageDetails,
                 store: MetricsStore,
                 readOnly: Boolean): StorageMetadata = {
    store match {
      case MetricsStore.DeltaStore =>
        new DeltaMetricsStorageInitializer(spark, storageDetails).initialize(readOnly)
      case MetricsStore.Hive       =>
        new HiveParquetStorageInitializer(spark, storageDetails).initialize(readOnly)
    }
  }

  /**
   * "tbl_1" and "`x`" stay as they are; "my-db" or "1abc" become "`my-db`" and "`1abc`".
   */
  def withBackticks(s: String): String = {
    s match {
      case EscapedName(_)       => s
      case SimpleName(_)        => s
      case _                    => "`" + s + "`"
    }
  }

  // On Databricks, a provided name lacking catalog and/or database gets the defaults prepended
  private def getTableMetadata(spark: SparkSession, providedFQTN: Option[String])(defaultFQTN: => String): TableMetadata = {
    val prophecySpark = new ProphecySparkSession(spark)

    providedFQTN match {

      case Some(fqtn)                                      =>
        // On Databricks "db.t" splits to two parts and becomes "spark_catalog.db.t" with database
        // "spark_catalog.db"; elsewhere it stays "db.t". Three or more parts are never padded.
        val namespaceSplit: List[String] = DatabaseEntityName.findAllIn(fqtn).map(withBackticks).toList
        val effectiveFQTN = namespaceSplit.length match {
          case 1 if prophecySpark.isDatabricks => List(DefaultCatalog, DefaultDatabase) ++ namespaceSplit
          case 2 if prophecySpark.isDatabricks => List(DefaultCatalog) ++ namespaceSplit
          case _                               => namespaceSplit
        }
        // Supplied tables keep createTable false, so they are expected to exist already.
        TableMetadata(effectiveFQTN.last, effectiveFQTN.mkString("."), effectiveFQTN.init.mkString("."))

      case None                                            =>
        // "`prophecy_abc`.pipeline_runs" gives name "pipeline_runs" and database "`prophecy_abc`".
        val namespaceSplit = defaultFQTN.split("\\.").map(withBackticks)
        TableMetadata(namespaceSplit.last, namespaceSplit.mkString("."), namespaceSplit.init.mkString("."), createTable = true)
    }
  }

  def createStorageMetadata(spark: SparkSession,
                            executionMetricsTables: MetricsTableNames,
                            dbSuffix: Option[String],
                            user: String,
                            metricsStore: MetricsStore,
                            readOnly: Boolean,
                            isPartitioningDisabled: Boolean = false): StorageMetadata = {

    val suffix: String = CreateDbSuffixFromUrl(dbSuffix)

    val pipelineMetricsTable = getTableMetadata(spark, executionMetricsTables.pipelineMetrics)(pipelineRunsTableWithSchema(suffix))
    val componentMetricsTable = getTableMetadata(spark, executionMetricsTables.componentMetrics)(componentRunsTableWithSchema(suffix))
    val interimsTable = getTableMetadata(spark, executionMetricsTables.interims)(interimsTableWithSchema(suffix, user))

    // The default names all live in the prophecy_ schema, so that schema is needed as soon as any
    // table falls back to its default.
    val createDB = pipelineMetricsTable.createTable || componentMetricsTable.createTable || interimsTable.createTable
    val storageDetails = MetricsStorageDetails(pipelineMetricsTable, componentMetricsTable, interimsTable, createDB, suffix, isPartitioningDisabled)

    initialize(spark, storageDetails, metricsStore, readOnly)
  }
}

trait MetricsStorageInitializer extends LazyLogging {

  val spark: SparkSession
  val storageDetails: MetricsStorageDetails

  /**
   * TablesStorageInitializer reads this flag as read-only: when true no DDL runs and only the
   * metadata is returned.
   */
  def initialize(initialize: Boolean): StorageMetadata

  def cleanup(): Unit = {
    logger.info("------- DROPPING DB -------------")
    // CASCADE removes every table in the schema along with it.
    val query = s"DROP DATABASE ${MetricsStorageInitializer.schemaName(storageDetails.dbSuffix)} CASCADE"
    spark.sql(query)
  }
}

trait StorageMetadata {
  val metricsStorageDetails: MetricsStorageDetails
}

/**
 * Creates the metrics database and the pipeline and component runs tables that are to be created
 * (the interims table is created by InterimsTable), then brings the component runs table up to
 * date. A read-only initialization creates nothing.
 */
abstract class TablesStorageInitializer extends MetricsStorageInitializer {
  import org.apache.spark.sql.executionmetrics._
  import org.apache.spark.sql.executionmetrics.componentruns.ComponentRunsDAO
  import org.apache.spark.sql.executionmetrics.pipelineruns.PipelineRunsDAO
  import org.apache.spark.sql.types.StructType

  /** What follows the column list in CREATE TABLE. */
  protected def tableClause(table: TableMetadata, partitionColumns: Seq[String]): String
  protected def metadata: StorageMetadata

  def initialize(readOnly: Boolean): StorageMetadata = {
    if (!readOnly) {
      val details = storageDetails
      if (details.createDB)
        spark.sqlWithLogging(s"CREATE DATABASE IF NOT EXISTS ${MetricsStorageInitializer.schemaName(details.dbSuffix)}")
      // Only tables marked createTable get DDL; the interims table is left out here.
      Seq(
        (details.pipelineMetricsTable, PipelineRunsDAO.schema, Seq(FabricUID, PipelineUri, CreatedBy)),
        (details.componentMetricsTable, ComponentRunsDAO.schema, Seq(FabricUID, ComponentUri, CreatedBy))
      ).foreach {
        case (table, schema, partitionColumns) if table.createTable =>
          // Every column is made nullable, whatever the DAO schema says.
          val columns = StructType(schema.map(_.copy(nullable = true))).toDDL
          val partitions = if (details.isPartitioningDisabled) Nil else partitionColumns
          // IF NOT EXISTS lets repeated initialization skip tables already present.
          spark.sqlWithLogging(s"CREATE TABLE IF NOT EXISTS ${table.fullyQualifiedName} ($columns) ${tableClause(table, partitions)}")
        case _ =>
      }
      // Evolutions run on the component runs table whether it was created here or supplied, but
      // never in read-only mode.
      performUpEvolutions[ComponentRunsSchema](spark, details.componentMetricsTable.fullyQualifiedName)
    }
    // Returned in both modes, so read-only callers still learn where the tables are.
    metadata
  }

  protected def partitionedBy(partitionColumns: Seq[String]): String =
    // Seq("a", "b") gives "PARTITIONED BY (a, b)"; an empty list adds nothing.
    if (partitionColumns.isEmpty) "" else partitionColumns.mkString("PARTITIONED BY (", ", ", ")")
}

class HiveParquetStorageInitializer(val spark: SparkSession, val storageDetails: MetricsStorageDetails)
    extends TablesStorageInitializer {
  protected def tableClause(table: TableMetadata, partitionColumns: Seq[String]): String =
    s"STORED AS PARQUET ${partitionedBy(partitionColumns)}"
  protected def metadata: StorageMetadata =
    // Hive metadata carries no catalog name.
    HiveStorageMetadata(None, storageDetails, storageDetails.isPartitioningDisabled)
}

class DeltaMetricsStorageInitializer(val spark: SparkSession, val storageDetails: MetricsStorageDetails)
    extends TablesStorageInitializer {
  /** Tables live under the configured prefix followed by the database suffix. */
  private val baseLocation: String = DeltaInitializer.baseLocation(spark, storageDetails.dbSuffix)

  protected def tableClause(table: TableMetadata, partitionColumns: Seq[String]): String =
    // Each table gets its own folder with backticks stripped: base "/m" and name "`t`" give
    // LOCATION '/m/t'.
    s"USING DELTA ${partitionedBy(partitionColumns)} LOCATION '$baseLocation/${table.name.replace("`", "")}'"
  /**
   * The same baseLocation used for the tables is passed on, without a catalog name.
   */
  protected def metadata: StorageMetadata = DeltaStorageMetadata(baseLocation, None, storageDetails)
}
