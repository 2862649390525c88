package org.apache.spark.sql

/** The local Spark session that the tests share. */
object SparkTestSession {
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("tests")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()
}
