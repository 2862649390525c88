/*
 * Parses DML record schema text into an FFAST tree and provides helpers that walk, flatten or
 * reshape such trees. The companion's entry points (a string, a file, or a DataFrame's first
 * column joined by newlines) all end in DMLSchema.parse. That method normalises the text, drops
 * let statements and hands the rest to pSchemaCompiler through parseSchema. Results are memoised
 * in one shared map keyed by the flags and the cleaned text, so a repeated schema skips the
 * compiler; failures are logged and thrown. The remaining methods work on trees that are already
 * parsed, apart from flattenSchema, which strips record headers from raw text with regexes.
 */
package io.prophecy.abinitio.dml
import io.prophecy.libs._
import org.apache.commons.io.FileUtils
import org.apache.commons.lang.StringEscapeUtils
import org.apache.spark.sql.DataFrame
import org.slf4j.{Logger, LoggerFactory}
import play.api.libs.json.{JsNumber, JsString, JsValue}

import java.io.File
import scala.collection.mutable

object DMLSchema {
  private val logger: Logger = LoggerFactory.getLogger(classOf[DMLSchema])
  private[dml] val debug = false
  /**
   * Shared by every DMLSchema instance, since parse creates a fresh instance per call. Nothing
   * here removes entries, so the map grows with each distinct key.
   */
  private[dml] val cache = mutable.Map[String, FFAST]()

  def parse(schema:    String,
            keepConditions: Boolean = false,
            keepIncludes: Boolean = false,
            keepFunctionColumns: Boolean = false,
            xml: Boolean = false
           ): FFAST = {
    new DMLSchema().parse(schema, keepConditions, keepIncludes, keepFunctionColumns, xml)
  }

  def parseFile(path:   String,
                keepConditions: Boolean = false,
                keepIncludes: Boolean = false,
                keepFunctionColumns: Boolean = false
               ): FFAST = {
    // The xml flag is not passed, so file schemas are parsed with xml false; the text is read with
    // the platform default charset.
    parse(FileUtils.readFileToString(new File(path)), keepConditions, keepIncludes, keepFunctionColumns)
  }

  def parseDataFrame(df: DataFrame): FFAST =
    // Only a DataFrame with no columns is rejected; column 0 of every row is read as a string,
    // other columns are ignored, and rows are joined with newlines.
    df.schema.fields.headOption match {
      case None => throw new Exception("Data frame has to contain a single field with a schema")
      case _    => parse(df.collect().map(_.getString(0)).mkString("\n"))
    }

}

class DMLSchema {

  import DMLSchema._

  private def parseSchema(schema: String,
                          keepConditions: Boolean = false,
                          keepIncludes: Boolean = false,
                          keepFunctionColumns: Boolean = false
                         ): Either[String, FFAST] = {
    val trimmedSchema = schema.trim
    // Strips one enclosing pair of single quotes, so 'record int a; end;' compiles as record int
    // a; end;.
    val coreSchema = if (trimmedSchema.startsWith("'") && trimmedSchema.endsWith("'")) {
      trimmedSchema.substring(1, trimmedSchema.length() - 1)
    } else {
      trimmedSchema
    }
    val assignRemovedSchema = removeAllLetAssignments(coreSchema.trim)

    val compiledAST = pSchemaCompiler(assignRemovedSchema, keepConditions=keepConditions,keepIncludes=keepIncludes,keepFunctionColumns=keepFunctionColumns)
    compiledAST match {
      case Right(schemaRecord) => Right(schemaRecord)
      case Left(errorDetails) =>
        // The error carries the full cleaned schema text so the log shows exactly what the
        // compiler saw.
        Left(s"Error parsing \nERR::SCHEMA: ${assignRemovedSchema}\nERR::ERROR: $errorDetails")
    }
  }

  /**
   * Splits on every semicolon, including ones inside quoted literals, but segments are rejoined
   * unchanged unless their trimmed text starts with "let ".
   */
  private def removeAllLetAssignments(input: String): String = {
    val finalValue = input
      .split(";")
      .filterNot(line => line.trim.startsWith("let "))
      .mkString(";")
    // String.split drops trailing empty pieces, so a final semicolon is lost and must be restored.
    // Example: "let x=1; record int a; end;" gives " record int a; end" and then " record int a;
    // end;".
    if (input.trim.endsWith(";")) s"${finalValue};" else finalValue
  }

  def parse(schema: String,
            keepConditions: Boolean = false,
            keepIncludes: Boolean = false,
            keepFunctionColumns: Boolean = false,
            xml: Boolean = false
           ): FFAST = {
    // Non-breaking spaces become plain spaces and XML entities such as &lt; are decoded before any
    // other processing.
    val newSchema = StringEscapeUtils.unescapeXml(schema.replace("\u00a0", " "))
    val assignRemovedSchema = removeAllLetAssignments(newSchema.trim)
    // The trimmed schema text is the cache key as written, so schemas whose quoted literals differ
    // only in spacing get separate entries. The flags lead the key, xml counting as
    // keepFunctionColumns: it keeps the XML_fields() pseudo-row, a function column.
    val key = s"$keepConditions,$keepIncludes,${keepFunctionColumns || xml}:" +
      assignRemovedSchema.trim()
    // A hit returns the same FFAST instance that earlier callers received.
    if (cache.contains(key)) {
      cache(key)
    } else {
      parseSchema(assignRemovedSchema, keepConditions=keepConditions, keepIncludes=keepIncludes, keepFunctionColumns=keepFunctionColumns || xml) match {
        case Right(pAst) =>
          cache.put(key, pAst)
          pAst
        case Left(errorStr) =>
          // The error is logged before being rethrown, so it shows up even when a caller catches
          // the exception.
          logger.error(errorStr)
          throw new Exception(s"Parsing schema failed with: $errorStr")
      }
    }
  }

  /**
   * Tallies delimiters of simple rows. Any compound row adds a marker key with count 1, so nested
   * structures make a single shared delimiter unlikely.
   */
  private def computeDelimiter(rows: Seq[FFSchemaRow]): Option[String] = {
    val delimCounts = scala.collection.mutable.Map[String, Int]()
    val addDelimCount = (x: String) => {
      delimCounts(x) = if (delimCounts.contains(x)) {
        delimCounts(x) + 1
      } else {
        1
      }
    }

    rows.foreach {
      case FFSimpleSchemaRow(name: String, format: FFDataFormat, value: FFDefaultVal) =>
        format match {
          case format: FFDateTimeFormat if format.name != null =>
            format.name.delimiter
              .foreach(addDelimCount)
          case format: FFDateFormat if format.name != null =>
            format.name.delimiter
              .foreach(addDelimCount)
          case format: FFNumberFormat if format.name != null =>
            format.name.delimiter
              .foreach(addDelimCount)
          case format: FFStringFormat if format.name != null =>
            // A string field is counted unless its precision is 1 and its name is "newline".
            if (!format.precision.isDefined
                || format.precision.get != 1
                || format.name.name != "newline"
            ) {
              format.name.delimiter
                .foreach(addDelimCount)
            }
          case _ =>
        }
      case FFCompoundSchemaRow(c, r) =>
        c match {
          case FFUnionType(_) => delimCounts("UnionType") = 1
          case FFStructType(_, _) => delimCounts("StructType") = 1
          case FFStructArrayType(_, _, _) => delimCounts("StructType") = 1
        }
      // Lists are not expected here; callers must flatten them first.
      case FFSimpleSchemaList(r) => throw new Exception("unexpected")
    }
    if (debug) {
      logger.info(s"Delimits $delimCounts")
    }
    delimCounts.size match {
      // One distinct key gives that delimiter, except the key "None", which gives None. Example:
      // {",": 3} yields Some(",").
      case 1 => return if (delimCounts.head._1 == "None") None else Some(delimCounts.head._1)
      case 2 =>
        if (debug) {
          logger.info("Found two delims")
        }
        val oneDelim = delimCounts.head._1
        val oneDelimCount = delimCounts.head._2

        var twoDelim = delimCounts.tail.head._1
        var twoDelimCount = delimCounts.tail.head._2

        // A newline delimiter used only once ends the record, so the other delimiter is the one to use
        List("\\n", "\\r\\n").foreach(newLine => {
          if (oneDelim == newLine || twoDelim == newLine) {
            if (oneDelim == newLine && oneDelimCount == 1) {
              return Some(twoDelim)
            }
            if (twoDelim == newLine && twoDelimCount == 1) {
              return Some(oneDelim)
            }
          }
        })

      case _ =>
    }
    new Exception(s"Don't know how to handle delimited in parsed schema $rows")
    None
  }

  private def getDefaultValue(theDefault: FFDefaultVal): JsValue = {
    theDefault match {
      // Absent defaults become the string "NA" and null defaults the string "Null", not JSON null.
      case _: FFNoDefaultVal               => JsString("NA")
      case _: FFNullDefaultVal             => JsString("Null")
      case FFStringDefaultVal(value: String) => JsString(value)
      case FFIntDefaultVal(value)          => JsNumber(value)
      case FFDoubleDefaultVal(value)       => JsNumber(value)
    }
  }

  def removeUnion(schemaAST: FFAST): FFAST = {
    schemaAST match {
      // Only a top-level record is accepted; any other FFAST throws.
      case record: FFSchemaRecord =>
        val rows = record.rows.flatMap(r => removeUnionUtil(r))
        record.copy(rows = rows)
      case _ => throw new Exception("Could found a valid type ")
    }
  }

  def removeUnionUtil(schemaAST: FFSchemaRow): Seq[FFSchemaRow] = {
    schemaAST match {
      case c: FFSimpleSchemaRow       => Seq(c)
      // List contents are returned as they are, without recursion, so a union inside a list stays.
      case FFSimpleSchemaList(r)      => r
      case FFCompoundSchemaRow(c, r)  =>
        c match {
          // A union's children are spliced into its parent in its place; other compound types keep
          // their wrapper with cleaned children.
          case _: FFUnionType => r.flatMap(r => removeUnionUtil(r))
          case _              => Seq(FFCompoundSchemaRow(c, r.flatMap(r => removeUnionUtil(r))))
        }
    }
  }

  /**
   * Pre-order visit: func sees the node first. Formats, defaults and compound types are passed to
   * func directly but not descended into. Rows inside compounds, lists and records are visited
   * recursively.
   */
  def foreachSchema(pAst: FFAST, func: FFAST => Unit): Unit = {
    def iter(elems: Seq[FFAST]): Unit = {
      for (elem <- elems) {
        foreachSchema(elem, func)
      }
    }
    def opt(elem: Option[FFAST]): Unit = {
      for (e <- elem) {
        foreachSchema(e, func)
      }
    }
    func(pAst)
    pAst match {
      case FFSimpleSchemaRow(name, format, value) =>
        func(format)
        func(value)
      case FFCompoundSchemaRow(c, r) =>
        func(c)
        iter(r)
      case FFSimpleSchemaList(rows) =>
        iter(rows)
      case FFSchemaRecord(_, rows) =>
        iter(rows)
      case _ => ()
    }
  }

  /**
   * Works on raw text, not a parsed tree. Each pass replaces record, union, ascii, if, type,
   * metadata and end patterns with newlines, and the result is wrapped in one outer record.
   */
  def flattenSchema(schema: String): String = {
    val whiteSpace = "(\\s|$)"
    val recordStart1 = s"(^|\\s)(ebcdic\\s)?record$whiteSpace"
    val recordStart2 = s"(^|\\s)(ebcdic\\s)?union$whiteSpace"
    val recordStart3 = s"(^|\\s)ascii$whiteSpace"
    val recordElse = s"(^|\\s)else$whiteSpace"
    val recordIf =
      s"""(\\s)*(if)(\\s+)(\\()(.+)(\\))(\\s+)record$whiteSpace"""
    val recordType =
      s"(\\s)*(type)(\\s+)(.+)(=)(\\s+)record$whiteSpace"
    val recordEndWithSpace = s"(^|\\s*)end[a-zA-Z0-9_ ]+;$whiteSpace"
    val recordEnd = s"(^|\\s*)end;$whiteSpace"
    val recordMetadataType = "(.*)(metadata)(\\s+)(type)(\\s+)=(.+)"

    // Strip nested record/union/ascii headers and their ends until nothing changes
    var x = schema; var prevX = x;
    var looping = true
    while (looping) {
      prevX = x
      x = x.trim
        .replaceAll(recordElse, "\n")
        .replaceAll(recordIf, "\n")
        .replaceAll(recordType, "\n")
        .replaceAll(recordMetadataType, "\n")
        .replaceAll(recordStart1, "\n")
        .replaceAll(recordStart2, "\n")
        .replaceAll(recordStart3, "\n")
        .replaceAll(recordEndWithSpace, "\n")
        .replaceAll(recordEnd, "\n")
      // The check is by substring, so a field name such as recordId keeps the loop going until a
      // pass changes nothing.
      if (!x.contains("record") && !x.contains("union") && !x.contains("ascii")) {
        looping = false
      } else {
        looping = !(prevX == x)
      }
    }

    "record\n" + x + "\nend ;\n"
  }

  /**
   * Turns nested rows into one flat list with dotted names. Example: a compound named addr holding
   * zip gives addr.zip; under prefix p it gives p.addr.zip.
   */
  def getFlattenedSchema(rows: Seq[FFSchemaRow],
                         prefix:    String = ""): Seq[FFSchemaRow] = {
    rows.flatMap {
      case FFSimpleSchemaList(rows) => getFlattenedSchema(rows, prefix)
      case FFCompoundSchemaRow(dataType, rows) =>
        val nPrefix = dataType.name
          .map(x => if (prefix.nonEmpty) prefix + "." + x else x)
          .getOrElse(prefix)
        rows.flatMap(
          row => getFlattenedSchema(Seq(row), prefix = nPrefix)
        )
      case FFSimpleSchemaRow(name, dataType, value) =>
        Seq(
          FFSimpleSchemaRow(
            (if (prefix.nonEmpty) prefix + "." else "") + name,
            dataType,
            value)
        )
    }
  }

}
