package org.apache.spark.sql

import java.nio.file.{Files, Paths}

/**
 * The local Spark session that the tests share: Hive-enabled, with Delta, its warehouse and Derby
 * metastore in a fresh folder under target/.
 */
object SparkTestSession {
  lazy val spark: SparkSession = {
    val dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "spark-").toAbsolutePath
    System.setProperty("derby.stream.error.file", s"$dir/derby.log")
    SparkSession.builder().master("local[2]").appName("tests")
      .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2")
      .config("spark.sql.warehouse.dir", s"$dir/warehouse")
      .config("spark.hadoop.javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=$dir/metastore;create=true")
      .config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
      .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")
      .enableHiveSupport().getOrCreate()
  }
}
