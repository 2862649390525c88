package io.prophecy.abinitio

import java.sql.Timestamp
import scala.collection.mutable

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{Column, SparkSession}
import org.apache.spark.sql.functions.{col, expr}
import play.api.libs.json.Json
import io.prophecy.libs.{FFCompoundSchemaRow, FFConditionalSchemaRow, FFSchemaRecord, FFSchemaRow, FFSimpleSchemaRow}

case class FileInfo(name: String,
                    path: String,
                    size: Long,
                    creation_time: Timestamp,
                    modification_time: Timestamp,
                    parent_directory: String,
                    file_type: String
                   )

// Matches the WrappedArray that Spark hands a UDF when all its elements are Long values
object LongWrappedArray {
  def unapply(input: Any): Option[mutable.WrappedArray[Long]] = {
    input match {
      case a: mutable.WrappedArray[_] =>
        // An empty array passes forall and matches; the cast itself is unchecked because element
        // types are erased.
        if(a.forall(_.isInstanceOf[Long])) {
          Some(a.asInstanceOf[mutable.WrappedArray[Long]])
        } else {
          None
        }
      case _                      => None
    }
  }
}


case class Period(days: Long,
                  hours: Long,
                  minutes: Long,
                  seconds: Long,
                  microseconds: Long
                 ) {}

class ScalaLookup {
  /**
   * Keys compare by List equality, so an Array element in a key matches only that same instance.
   */
  val lookupMap: collection.mutable.Map[List[Any], List[Array[Any]]] = scala.collection.mutable.Map()

  def lookup(keys: List[Any]): Array[Any] =
    // A missing key yields an empty array, never an exception; the other lookups likewise return
    // empty, zero or false.
    lookupMap.getOrElse(keys, List[Array[Any]]()).headOption.getOrElse(Array())

  def lookup_row(keys: List[Any]): Array[Array[Any]] =
    lookupMap.getOrElse(keys, List[Array[Any]]()).toArray

  def lookup_count(keys: List[Any]): Int =
    lookupMap.getOrElse(keys, List[Array[Any]]()).size

  def lookup_match(keys: List[Any]): Boolean =
    lookupMap.getOrElse(keys, List[Array[Any]]()).nonEmpty

  def lookup_last(keys: List[Any]): Array[Any] =
    lookupMap.getOrElse(keys, List[Array[Any]]()).lastOption.getOrElse(Array())

  def lookup_first(keys: List[Any]): Array[Any] =
    lookupMap.getOrElse(keys, List[Array[Any]]()).headOption.getOrElse(Array())

}

/** Helpers that the transform code and the DataFrame extensions call. */
object ScalaFunctions {

  /**
   * Type named in null.asInstanceOf[...] for a field of a record handed to a UDF: Spark gives
   * array fields of a Row as Seq, so Array[T] becomes Seq[T]; binary (Array[Byte]) stays as is.
   */
  def updateAsInstanceOfForRecordFormat(format: xfr.ast.CustomDataFormat): String = {
    val theType = format.getAsInstanceOfType
    if (theType == "Array[Byte]") theType else theType.replace("Array[", "Seq[")
  }

  /** A JSON array of strings, such as ["a asc", "b desc"]. */
  def jsonStrToList(input: String): List[String] = Json.parse(input).as[List[String]]

  /** A JSON array of SQL expressions, each with its alias if it has one ("a + 1 as b"). */
  def getInnerColumnsWithAlias(input: String): Seq[Column] = jsonStrToList(input).map(expr)

  /** A JSON array of column names. */
  def getColumnList(input: String): List[Column] = jsonStrToList(input).map(col)

  def convertToConditionExpression(condition: String): Column = expr(condition)

  /** Deletes the file or directory (with its contents) on its file system. */
  def deleteDir(path: String, spark: SparkSession): Unit = {
    val p = new Path(path)
    p.getFileSystem(spark.sparkContext.hadoopConfiguration).delete(p, true)
  }

  /** The column name a schema row gives its value, if it gives one. */
  def getRowName(row: FFSchemaRow): Option[String] = row match {
    case simple: FFSimpleSchemaRow         => Some(simple.name)
    case compound: FFCompoundSchemaRow     => compound.compound.name.filter(_.nonEmpty)
    case conditional: FFConditionalSchemaRow => getRowName(conditional.schemaRow)
    case _                                 => None
  }

  /** The names of the record's top-level columns, in order. */
  def getTopLevelColumns(schema: Option[FFSchemaRecord]): Seq[String] =
    schema.toSeq.flatMap(_.rows.flatMap(getRowName))
}
