package org.apache.spark.sql

import java.nio.file.Files

/** The local Spark session that the tests share, with a Hive catalog in a temporary folder. */
object SparkTestSession {
  private lazy val dir = Files.createTempDirectory("spark-tests").toFile
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("tests")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2")
    .config("spark.sql.warehouse.dir", new java.io.File(dir, "warehouse").getPath)
    .config("javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=${new java.io.File(dir, "metastore")};create=true")
    .enableHiveSupport().getOrCreate()
}
