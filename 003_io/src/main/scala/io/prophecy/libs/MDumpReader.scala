/*
 * Parses a text dump into one map per record, from schema column name to quoted value, then loads
 * the maps into a Spark DataFrame of string columns. readDataFrame calls read and fills absent
 * columns with null.
 */
package io.prophecy.libs

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import java.io.File
import scala.io.Source

class MDumpReader(val schema: FFSchemaRecord, val file: File) {

  private val recordLinesLength = SchemaUtils.countRecordLines(schema)

  private val columns = SchemaUtils.findColumns(schema).map(_._1)

  def read(): List[Map[String, String]] = {
    val source = Source.fromFile(file)
    val lines = try source.mkString.split("\n") finally source.close()

    // Blocks hold 3 + recordLinesLength lines, e.g. 5 when the schema spans 2 lines; blocks not
    // headed by Record are dropped.
    lines.grouped(3 + recordLinesLength).filter(_.head.startsWith("Record")).map { record =>
      record.flatMap { column =>
        column.trim().split(" ").headOption.flatMap { name =>
          if (columns.contains(name)) {
            // Takes the first single- or double-quoted string; stripping the quotes turns id "42"
            // into id -> 42.
            s"""(["'])(?:(?=(\\\\?))\\2.)*?\\1""".r.findFirstIn(column).map { value =>
              name -> value.substring(1, value.length - 1)
            }
          } else {
            None
          }
        }
      }.toMap
    }.toList
  }

  def readDataFrame(spark: SparkSession): DataFrame = {
    // remove duplicate columns
    val uniqueColumns = columns.distinct
    val data = read()
    // A record missing any column yields null for that field.
    val rdd = spark.sparkContext.parallelize(
      data.map(values => Row.fromSeq(uniqueColumns.map(values.getOrElse(_, null))))
    )
    val schema = StructType(uniqueColumns.map(StructField(_, StringType)))
    spark.createDataFrame(rdd, schema)
  }

}
