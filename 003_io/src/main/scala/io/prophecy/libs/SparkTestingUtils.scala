/*
 * Builds Spark DataFrames for tests from in-code rows, JSON schema resources and JSON data files,
 * and compares two DataFrames with an optional numeric tolerance. Text values are parsed into each
 * column's Spark type by convertStringValueToDatatype, and columns left out of the input are
 * filled from per-type defaults keyed by lower-cased field name. assertDFEquals post-processes and
 * sorts both frames, then checks the row count, then the column types, then the rows by position,
 * and returns the first failure as Left. writeData and readData move small frames to delimited
 * text files and from JSON arrays.
 */
package io.prophecy.libs

import org.apache.commons.io.FileUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.{col, lit, when}
import play.api.libs.json._

import java.io.File
import java.math.BigDecimal
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, Paths}
import java.sql.{Date, Timestamp}
import scala.collection.JavaConverters._

object SparkTestingUtils {
  def readResource(path: String): String =
    // The resource is located through the class loader, and its lines are joined with "\n", so any
    // trailing newline is lost.
    Files.readAllLines(Paths.get(getClass.getResource(path).getPath)).asScala.mkString("\n")

  def schemaToFieldMap(schema: StructType): Map[String, DataType] =
    // Keys are lower-cased, so fields whose names differ only in case collapse into one entry, and
    // toMap keeps the last.
    schema.fields.map { case StructField(name, dataType, _, _) => name.toLowerCase -> dataType }.toMap

  def defaultsForSchema(schema: StructType): Map[String, Any] =
    schema.fields.map { case StructField(name, dataType, _, _) => name.toLowerCase -> defaultForDatatype(dataType) }.toMap

  /**
   * Date and timestamp defaults are the current time, so two calls give different values. The
   * function has no case for null, so applying it to null throws MatchError.
   */
  def defaultForDatatype: PartialFunction[DataType, Any] = {
    case StringType    => ""
    case IntegerType   => 0
    case ShortType     => 0.toShort
    case LongType      => 0L
    case ByteType      => 0.toByte
    case FloatType     => 0.0f
    case DoubleType    => 0.0
    case BinaryType    => Array[Byte](0.toByte)
    case BooleanType   => false
    case DateType      => new Date(System.currentTimeMillis())
    case TimestampType => new Timestamp(System.currentTimeMillis())
    case _: DecimalType => new BigDecimal(0)
    case x: DataType if x != null    => new Exception("default value for datatype: " + x + " not found")
  }

  /**
   * Any casing of "null" becomes a real null for every type except StringType, which keeps the
   * text; nullify later handles that for output ports. For example, ("42", IntegerType) gives 42
   * and ("NULL", LongType) gives null. Unparsable text throws from the underlying parser.
   */
  def convertStringValueToDatatype(dataType: DataType, value: String): Any = {
    dataType match {
      case StringType  => value.asInstanceOf[String]
      case IntegerType => if (value.toLowerCase() == "null") null else value.toInt
      case ShortType   => if (value.toLowerCase() == "null") null else value.toShort
      case LongType    => if (value.toLowerCase() == "null") null else value.toLong
      case ByteType    => if (value.toLowerCase() == "null") null else value.toByte
      case FloatType   => if (value.toLowerCase() == "null") null else value.toFloat
      case DoubleType  => if (value.toLowerCase() == "null") null else value.toDouble
      // Binary values are parsed as one byte, so "7" gives Array(7).
      case BinaryType  => if (value.toLowerCase() == "null") null else Array(value.toByte)
      case BooleanType => if (value.toLowerCase() == "null") null else value.toBoolean
      case DateType    => if (value.toLowerCase() == "null") null else Date.valueOf(value)
      case TimestampType => if (value.toLowerCase() == "null") null else value.toDateTime
      case _: DecimalType => if (value.toLowerCase() == "null") null else new BigDecimal(value)
      case _ =>
        println(s"Unrecognized type: $dataType, returning same value for it.")
        value
    }
  }

  implicit def addDTMethods(s: String): StringColumnExtensions = new StringColumnExtensions(s)

  class StringColumnExtensions(val s: String) {
    def toDate: Date = Date.valueOf(s)
    /**
     * Input must be in ISO local form with a 'T' separator. Text longer than 23 characters is cut
     * to millisecond precision, so "…05.123456" is parsed as "…05.123".
     */
    def toDateTime: Timestamp = Timestamp.valueOf(java.time.LocalDateTime.parse(if (s.length > 23) s.substring(0, 23) else s))
  }

  /**
   * Rows match only if they have equal length and the same null positions. Number pairs are
   * compared as doubles only when tol > 0: with tol 0.01, 1.005 against 1.0 differs by 0.005 and
   * passes. With tol 0, numbers fall through to toString, so 1 and 1L match but 1.0 and 1 do not.
   */
  def rowEquals(r1: Row, r2: Row, tol: Double): Boolean = {
    if (r1.length != r2.length) {
      false
    }
    else {
      for (idx <- 0 until r1.length) {
        if (r1.isNullAt(idx) != r2.isNullAt(idx)) {
          return false
        }
        if (!r1.isNullAt(idx)) {
          val o1 = r1.get(idx)
          val o2 = r2.get(idx)
          o1 match {
            // Numbers on both sides may differ by at most tol.
            case n1: Number if o2.isInstanceOf[Number] && tol > 0 =>
              if (math.abs(n1.doubleValue - o2.asInstanceOf[Number].doubleValue) > tol) {
                return false
              }
            case b1: Array[Byte] if o2.isInstanceOf[Array[Byte]] =>
              if (!java.util.Arrays.equals(b1, o2.asInstanceOf[Array[Byte]])) {
                return false
              }
            case _ =>
              if (o1.toString != o2.toString) {
                return false
              }
          }
        }
      }
      true
    }
  }

  /**
   * Only string columns that hold the literal text "null" are turned into real nulls; column order
   * and names stay the same.
   */
  def nullify(df: DataFrame): DataFrame = {
    val exprs = df.schema.map { f =>
      if (f.dataType == StringType)
        when(
          col(f.name) === "null",
          lit(null).cast(StringType)
        ).otherwise(col(f.name)).as(f.name)
      else col(f.name)
    }
    df.select(exprs: _*)
  }

  def createDF(
                spark: SparkSession,
                columns: Seq[String],
                values: Seq[Seq[Any]],
                defaults: Map[String, Any],
                typeMap: Map[String, DataType],
                port: String
              ): DataFrame = {
    val loweredColumns = columns.map(_.toLowerCase())
    // Missing columns are schema fields not named in columns, with case ignored. For columns
    // ["ID"] and defaults keys {id, name}, the result is [name], appended after the given columns.
    val missingColumns = (defaults.keySet -- columns.toSet).toList.filter(x => !loweredColumns.contains(x.toLowerCase()))
    val allColumns = columns ++ missingColumns

    val allValues = values.map(row => {
      // Each given column takes the row's value at its index, or a default when the row is
      // shorter. Both lookups use the name as given, while the maps have lower-case keys, so a
      // mixed-case name gets StringType, and a short row throws NoSuchElementException for it.
      val rowWithData = columns.zipWithIndex.map {
        case (columnName, idx) =>
          row.lift(idx).map {
            // Text given for a column of another type is parsed into that type.
            case v: String => convertStringValueToDatatype(typeMap.getOrElse(columnName, StringType), v)
            case v         => v
          }.getOrElse(defaults(columnName))
      }
      // Defaults are appended in the same order as missingColumns, which keeps each value aligned
      // with allColumns.
      rowWithData ++ missingColumns.map(column => defaults(column))
    })
    val rdd   = spark.sparkContext.parallelize(allValues.map(v => Row.fromSeq(v)))
    val schema = StructType(allColumns.map(column => StructField(column, typeMap.getOrElse(column, StringType))))
    val df    = spark.createDataFrame(rdd, schema)
    // Ports whose names start with "out" get nullify, so "null" text in expected output becomes a
    // real null.
    if (port.startsWith("out")) {
      nullify(df)
    } else {
      df
    }

  }

  /**
   * Rows are sorted by every column so that row order does not matter for the comparison by
   * position in _assertEqualsValues.
   */
  private def _sort(df: DataFrame) = df.orderBy(df.columns.map(col): _*)

  private def fetchTypes(df: DataFrame): Array[(String, DataType)] = {
    df.schema.fields.map(f => (f.name, f.dataType))
  }

  private def _assertEqualsTypes(dfExpected: DataFrame, dfActual: DataFrame) = {
    val expectedTypes = fetchTypes(dfExpected)
    val actualTypes = fetchTypes(dfActual)
    // This is a multiset difference over (name, dataType) pairs, so column order is ignored and
    // names are compared case-sensitively. Only expected pairs that are absent from actual cause a
    // failure.
    if (expectedTypes.diff(actualTypes).nonEmpty) {
      Left(
        new Error(
          s"Types NOT equal! " +
            s"${expectedTypes.mkString(",")}" +
            s"\t!=\t" +
            s"${actualTypes.mkString(",")}"))
    } else
      Right("")
  }

  private def _assertEqualsCount(
                                  dfExpected:           DataFrame,
                                  dfActual:             DataFrame,
                                  maxUnequalRowsToShow: Int) = {
    // On a count mismatch, up to maxUnequalRowsToShow rows of each side are put into the message.
    if (dfExpected.rdd.count() != dfActual.rdd.count()) {

      Left(
        new Error(
          "Length not Equal." + "\n" +
            s"Expected: ${dfExpected.take(maxUnequalRowsToShow).mkString(",")}" + "\n" +
            s"Actual: ${dfActual.take(maxUnequalRowsToShow).mkString(",")}"))
    } else {
      Right("")
    }
  }

  private def _assertEqualsValues(
                                   dfExpected:           DataFrame,
                                   dfActual:             DataFrame,
                                   tol:                  Double,
                                   maxUnequalRowsToShow: Int) = {
    // Rows are keyed by position after the sort, and the join pairs rows with equal index. The
    // count check runs first, so both sides have the same indices.
    val expectedVal = dfExpected.rdd.zipWithIndex.map { case (v, i) => (i, v) }
    val resultVal = dfActual.rdd.zipWithIndex.map { case (v, i) => (i, v) }
    val unequalRDD: RDD[(Long, (Row, Row))] =
      expectedVal.join(resultVal).filter {
        case (idx, (r1, r2)) =>
          !rowEquals(r1, r2, tol)
      }
    // Any row in the filtered RDD means a mismatch. The second take reruns the join to build the
    // message.
    if (unequalRDD.take(maxUnequalRowsToShow).length != 0) {

      Left(
        new Error(
          "Expected != Actual" + "\n" +
            s"Mismatch: ${unequalRDD.take(maxUnequalRowsToShow).mkString("    +    ")}"))
    } else {
      Right("")
    }
  }

  /**
    * Postprocessing to a dataframe, before comparison
    */
  def postProcess(origDf: DataFrame): DataFrame = {
    // na.fill fills only string columns, so null strings and the text "null" compare and sort
    // alike.
    val df = origDf.na.fill("null")
    df.sqlContext.createDataFrame(
      df.rdd,
      // Making all fields nullable
      StructType(df.schema.map(_.copy(nullable = true)))
    )
  }

  /**
    * Compares if two dataframes are equal to each other.
    */
  def assertDFEquals(
                      expectedUnsorted:      DataFrame,
                      resultUnsorted:        DataFrame,
                      maxUnequalRowsToShow:  Int,
                      tol:                   Double     = 0.0): Either[Error, String] = {

    // Post-processing runs before the sort so that filled "null" strings are ordered the same way
    // on both sides.
    val expected = _sort(postProcess(expectedUnsorted))
    val result = _sort(postProcess(resultUnsorted))
    try {
      // Both RDDs are cached because count, take and the join each run jobs over them, and finally
      // unpersists them even when a check throws.
      expected.rdd.cache()
      result.rdd.cache()

      // The checks run in order count, types, values, and the first Left stops the chain. Success
      // returns Right("").
      _assertEqualsCount(expected, result, maxUnequalRowsToShow).fold(
        Left(_),
        _ => _assertEqualsTypes(expected, result).fold(
          Left(_),
          _ => _assertEqualsValues(expected, result, tol, maxUnequalRowsToShow).fold(Left(_), x => Right(x))
        )
      )

    } finally {
      expected.rdd.unpersist()
      result.rdd.unpersist()
    }
  }

  def createDfFromSchemaFile(spark: SparkSession, schemaDefinitionPath: String, port: String, columns: Seq[String], values: Seq[Seq[Any]]): DataFrame = {
    // The resource must hold Spark's JSON form of a struct type, or the cast fails.
    val schema           = DataType.fromJson(readResource(schemaDefinitionPath)).asInstanceOf[StructType]
    val colDefaults      = defaultsForSchema(schema)
    val colDataTypes     = schemaToFieldMap(schema)
    createDF(spark, columns, values, colDefaults, colDataTypes, port)
  }

  /**
   * The data resource is a JSON object with a "columns" name list and a "values" list of rows.
   * Each cell is turned into text first and then parsed by the column's schema type.
   */
  def createDfFromResourceFiles(spark: SparkSession, schemaDefinitionPath: String, dataPath: String, port: String): DataFrame = {
    val schema           = DataType.fromJson(readResource(schemaDefinitionPath)).asInstanceOf[StructType]
    val colDataMap       = schema.map(field => field.name.toLowerCase -> field.dataType).toMap
    val jsonData         = Json.parse(readResource(dataPath))
    val cols             = (jsonData \ "columns").as[JsArray].value.map(_.as[String].toLowerCase)
    val data             = (jsonData \ "values").as[JsArray].value.map(_.as[JsArray].value.map {
      case JsString(str)     => str
      case JsNumber(num)     => num.toString()
      case JsBoolean(bool)   => bool.toString
      case JsNull            => "null"
    })
    val values = data.map(row => {
      (row zip cols map { case (value: String, colName: String) =>
        colDataMap(colName) match {
          // An empty string gives the type's default, for example 0 for IntegerType and the
          // current time for dates.
          case StringType  => if (value != "") value.asInstanceOf[String]        else ""
          case IntegerType => if (value != "") value.toInt                       else 0
          case ShortType   => if (value != "") value.toShort                     else 0.toShort
          case LongType    => if (value != "") value.toLong                      else 0L
          case ByteType    => if (value != "") value.toByte                      else 0.toByte
          case FloatType   => if (value != "") value.toFloat                     else 0.0f
          case DoubleType  => if (value != "") value.toDouble                    else 0.0
          case BinaryType  => if (value != "") Array(value.toByte)               else Array[Byte](0.toByte)
          case BooleanType => if (value != "") value.toBoolean                   else false
          case DateType    => if (value != "") value.toDate                      else new Date(System.currentTimeMillis())
          case TimestampType => if (value != "") value.toDateTime               else new Timestamp(System.currentTimeMillis())
          // DecimalType() matches any precision and scale.
          case DecimalType()      => if (value != "") new BigDecimal(value)            else new BigDecimal(0)
        }
      }).toList
    }).toList
    val colDefaults      = defaultsForSchema(schema)
    val colDataTypes     = schemaToFieldMap(schema)
    createDF(spark, cols, values, colDefaults, colDataTypes, port)
  }

  def readData(spark: SparkSession, schema: StructType, path: String): DataFrame = {
    // The file must be a top-level JSON array of arrays. Inner arrays are matched to schema fields
    // by position.
    val dataArray: List[JsArray] = Json
      .parse(FileUtils.readFileToString(new File(path), Charset.defaultCharset()))
      .as[List[JsArray]]
    val rowSeq = dataArray.map { values =>
      Row.fromSeq(asSeq(values, schema))
    }
    spark.createDataFrame(spark.sparkContext.parallelize(rowSeq), schema)
  }

  def writeData(pathPrefix: String, fileName: String, df: DataFrame, separator: String, maxRows: Int = 100): Unit = {
    Files.createDirectories(Paths.get(pathPrefix))
    val headers = df.schema.fieldNames.mkString(separator).concat("\n")
    // Only the first maxRows rows are written, one per line after a header of field names. Values
    // that contain the separator are not quoted.
    val fields = df.take(maxRows).map(mkString(_, separator)).mkString("\n")
    FileUtils.writeStringToFile(new File(pathPrefix + "/" + fileName), headers + fields, StandardCharsets.UTF_8.name())
  }

  def mkString(row: Row, sep: String): String = {
    (0 until row.size).map {
      row.get(_) match {
        // Timestamps are written in ISO form with a 'T', which toDateTime parses back, and nulls
        // become "null", which convertStringValueToDatatype reads back as null.
        case t: Timestamp => t.toLocalDateTime
        case a => if (a == null) "null" else a.toString
      }
    }.mkString(sep)
  }

  private def asSeq(values: JsArray, schema: StructType): Seq[Any] = {
    schema.fields.zipWithIndex.map(field => {
      // Non-string JSON values keep their JSON text, for example 5 gives "5" and null gives
      // "null". Strings lose their quotes through the match below.
      val value = values(field._2).toString()
      val trimmed = values.value(field._2) match {
        case JsString(str) => str // remove quotes
        case _             => value
      }
      convertStringValueToDatatype(field._1.dataType, trimmed)
    })
  }
}
