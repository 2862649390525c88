/*
 * Walks an FFAST schema tree to count its lines, gather its leaf columns with their formats, pair
 * those columns with Spark type strings, and work out byte widths of fixed formats. findColumns
 * does the flattening that findColumnLengthSum and getSparkSchema build on, and fixedLength
 * supplies the widths. readRow cuts one field from a byte buffer, using either fixedLength or a
 * length prefix decoded by makeInt. It returns the bytes consumed, so the caller can move start
 * forward field by field.
 */
package io.prophecy.libs

import io.prophecy.libs.utils.getLengthFromArraySizeInfo

import java.nio.ByteOrder
import scala.collection.mutable

object SchemaUtils {

  case class SparkSchemaRow(column: String, colType: String)

  /**
   * A record or compound row counts one line for itself plus its children, and a simple row counts
   * one, so a record holding two simple rows gives 3; any other node, including a conditional row,
   * throws.
   */
  def countRecordLines(record: FFAST): Int = {
    record match {
      case schemaRecord: FFSchemaRecord =>
        schemaRecord.rows
          .map(countRecordLines)
          .sum + 1 // One line for record itself
      case simpleSchemaRow: FFSimpleSchemaRow =>
        1
      case compoundSchemaRow: FFCompoundSchemaRow =>
        compoundSchemaRow.rows
          .map(countRecordLines)
          .sum + 1 // One line for record itself
      case _ => throw new Exception
    }
  }

  /**
   * Uses fixedLength with its default empty map, and throws on the first column without a fixed
   * width, such as a string with no precision.
   */
  def findColumnLengthSum(record: FFAST): Int = {
    val cols: Seq[(String, FFDataFormat)] = findColumns(record)
    cols.map { col =>
      fixedLength(col._2).getOrElse(
        throw new Exception(
          s"Unsupported variable length fields, during fixed format reading for column: '${col._1}'"
        )
      )
    }.sum
  }

  /**
   * Depth-first, in declaration order; a conditional row yields only its wrapped row's columns,
   * and its condition is ignored.
   */
  def findColumns(record: FFAST): Seq[(String, FFDataFormat)] = {
    record match {
      case schemaRecord: FFSchemaRecord =>
        schemaRecord.rows.flatMap(findColumns)
      case simpleSchemaRow: FFSimpleSchemaRow =>
        Seq(simpleSchemaRow.name -> simpleSchemaRow.format)
      case compoundSchemaRow: FFCompoundSchemaRow =>
        compoundSchemaRow.rows.flatMap(findColumns)
      case conditionalSchemaRow: FFConditionalSchemaRow =>
        findColumns(conditionalSchemaRow.schemaRow)
      case _ => throw new Exception
    }
  }

  def getSparkSchema(record: FFSchemaRecord): Seq[SparkSchemaRow] = {
    val cols: Seq[(String, FFDataFormat)] = findColumns(record)
    cols.map {
      case (colName, fFormat) => {
        val colType = fFormat.getSparkType
        SparkSchemaRow(colName, colType)
      }
    }
  }

  /**
   * Any format not matched below, such as a number without precision, throws, while a string
   * without precision gives None; columnValueMap is only used to size arrays.
   */
  def fixedLength(
    format:         FFDataFormat,
    columnValueMap: mutable.Map[String, Any] = mutable.Map[String, Any]()
  ): Option[Int] = {
    format match {
      case f: FFNumberFormat if f.precision.isDefined => {
        val precision = f.precision.get
        // Packed numbers hold two digits per byte: precision 5 gives ceil(2.5) = 3 bytes.
        if (f.miscProperties.contains("packed") && f.miscProperties("packed").asInstanceOf[Boolean])
          Some(Math.ceil(precision.toDouble / 2).toInt)
        else Some(precision)
      }
      case s: FFStringFormat if s.precision.isDefined =>
        val precision = s.precision.get
        s.props match {
          // The width adds the pckLen prefix bytes: precision 10 with pckLen "2" gives 12, and
          // props without pckLen add 0.
          case Some(m) => Some(precision + m.get("pckLen").getOrElse("0").toInt)
          case None    => Some(precision)
        }
      case _: FFStringFormat =>
        None
      case d: FFDateFormat if d.format.isDefined =>
        // The width is the pattern's character count, so "yyyyMMdd" gives 8.
        Some(d.format.get.length)
      case d: FFDateTimeFormat if d.format.isDefined =>
        Some(d.format.get.length)
      case s: FFStructFormat if s.precision.isDefined =>
        Some(s.precision.get)
      case a: FFStringArrayFormat if a.precision.isDefined =>
        // Element width times the element count that getLengthFromArraySizeInfo derives from the
        // size info.
        Some(a.precision.get * getLengthFromArraySizeInfo(a.arraySizeInfo.getOrElse(""), columnValueMap))
      case a: FFNumberArrayFormat if a.precision.isDefined =>
        Some(a.precision.get * getLengthFromArraySizeInfo(a.arraySizeInfo.getOrElse(""), columnValueMap))
      case _ =>
        throw new Exception("Can't infer length of the supplied format")
    }
  }

  /**
   * Masking with 0xff stops sign extension; big-endian input is reversed first, so big-endian
   * bytes 0x01 0x02 become 0x02 | 0x01 << 8 = 258.
   */
  def makeInt(buffer: Array[Byte], order: ByteOrder): Int = {
    var res = 0
    val buf = if (order == ByteOrder.BIG_ENDIAN) buffer.reverse else buffer
    for ((b, i) <- buf.zipWithIndex)
      res |= (b & 0xff) << (i * 8)
    res
  }

  def readRow(
    start:          Int,
    buffer:         Array[Byte],
    format:         FFDataFormat,
    columnValueMap: mutable.Map[String, Any]
  ): (Array[Byte], Int) = { // Returns row and size of row
    format match {
      // A packed string reads the true length from its pckLen-byte prefix (little-endian unless
      // endian is "big"), then returns that many bytes and pckLen + len as the size consumed.
      case f: FFStringFormat if f.precision.isDefined && f.props.isDefined && f.props.get.contains("pckLen") => {
        val precision = f.precision.get
        val m         = f.props.get
        val pckLen    = m("pckLen").toInt
        val endian =
          if (m.get("endian") == Some("big")) ByteOrder.BIG_ENDIAN
          else ByteOrder.LITTLE_ENDIAN
        val len = makeInt(buffer.slice(start, start + pckLen), endian)
        if (len > precision) {
          throw new Exception(s"Packed width ($len) > Fixed width ($precision)")
        }
        (buffer.slice(start + pckLen, start + pckLen + len), pckLen + len)
      }
      case _ => {
        // get throws when fixedLength gives None, and slice stops at the buffer end, so a short
        // buffer returns fewer bytes but still reports len.
        val len = fixedLength(format, columnValueMap).get
        (buffer.slice(start, start + len), len)
      }
    }
  }

}
