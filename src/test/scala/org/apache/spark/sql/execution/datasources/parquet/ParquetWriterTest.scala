/*
 * Writes two Catalyst rows to a fresh temp path with ParquetWriter.write and reads the file back
 * through Spark. The rows are compared as sets, so the order they come back in does not matter.
 */
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.spark.sql.SparkTestSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.runner.RunWith
import org.scalatest.funsuite.AnyFunSuite
import org.scalatestplus.junit.JUnitRunner

import java.nio.file.Files

@RunWith(classOf[JUnitRunner])
class ParquetWriterTest extends AnyFunSuite {
  private val spark = SparkTestSession.spark
  import spark.implicits._

  test("write gives a parquet file that spark reads back with the same rows") {
    val path = Files.createTempDirectory("pw").resolve("part.parquet").toString
    val schema = StructType(Seq(StructField("id", IntegerType), StructField("name", StringType)))
    // Rows hold Catalyst's internal values, so strings go in as UTF8String; the second row's null
    // name checks that a null string survives the write.
    ParquetWriter.write(path, schema)(Seq(InternalRow(1, UTF8String.fromString("a")), InternalRow(2, null)))
    assert(spark.read.parquet(path).as[(Int, String)].collect().toSet == Set((1, "a"), (2, null)))
  }
}
