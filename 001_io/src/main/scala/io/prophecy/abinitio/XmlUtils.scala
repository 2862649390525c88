/*
 * Converts an XML string into a JSON string, guided by a DML schema whose "XML_fields()" row maps
 * each target field name to a way of reading it: a child element, an attribute or text.
 * splitIntoNormalizedJSON cleans the input and parses it, doit walks the element tree recursively
 * to build a JsObject, and normalize reshapes that object and adds a sequence-number field when
 * one is declared. The mutable debug flag is shared by every call and turns on per-field logging.
 */
package io.prophecy.abinitio

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.abinitio.dml.DMLSchema
import io.prophecy.libs.{
  FFAST,
  FFCompoundSchemaRow,
  FFConditionalSchemaRow,
  FFNumberArrayFormat,
  FFSchemaRecord,
  FFSchemaRow,
  FFSimpleSchemaRow,
  FFStringArrayFormat,
  FFStringFormat,
  FFStructArrayType
}
import play.api.libs.json.{JsArray, JsNull, JsNumber, JsObject, JsString, JsValue}
import io.prophecy.libs.xml.Xml.stringToJsValue
import scala.xml.{Elem, XML}

object XmlUtils extends LazyLogging {

  /**
   * Object-wide switch: when true, doit logs each attribute and text value as it maps it.
   */
  var debug = false

  def splitIntoNormalizedJSON(input: String,
                              dmlStr: String,
  ): String = {
    val schemaWithXMLFields: FFSchemaRecord =
      new DMLSchema().parse(dmlStr, xml = true).asInstanceOf[FFSchemaRecord]
    // Wrapping in root lets input with several top-level elements parse as one document, and doit
    // then reads them as children of root.
    val cleanedInput = "<root>" + clean(input) + "</root>"
    val xmlParsed = XML.loadString(cleanedInput)
    val jsObj = doit(xmlParsed, schemaWithXMLFields.rows).asInstanceOf[JsObject]
    normalize(jsObj, schemaWithXMLFields.rows).toString()
  }

  /**
   * When the object's only field is an array, for example {"rec":[a,b]}, each element becomes its
   * own object, {"rec":a,"seq":0} and {"rec":b,"seq":1}, where seq stands for the SequenceNumber
   * target. Otherwise the single object gets sequence number 0. Only the first SequenceNumber
   * entry is used.
   */
  def normalize(jsObj: JsObject, rows: Seq[FFSchemaRow]) = {
    val seqNum = getXmlFieldParts(rows).filter(a => a._2 == SequenceNumber())
    if (jsObj.fields.size == 1 && jsObj.fields.head._2.isInstanceOf[JsArray]) {
      val name = jsObj.fields.head._1
      val values =
        jsObj.fields.head._2.asInstanceOf[JsArray].value
      val innerObjects = values.zipWithIndex
        .map {
          case (v, idx) =>
            val base = Map(name -> v)
            val innerValue =
              if (seqNum.nonEmpty) base ++ Map(seqNum(0)._1 -> JsNumber(idx))
              else base
            JsObject(innerValue)
        }
      JsArray(innerObjects)
    } else {
      if (seqNum.nonEmpty) jsObj + (seqNum(0)._1 -> JsNumber(0))
      else jsObj
    }
  }

  /**
   * Values of string-format rows stay strings and the rest get their type inferred by
   * stringToJsValue; if the format lookup throws, inference is used instead.
   */
  private def getJsValue(text: String, field: String, rowMap: Map[String, FFSchemaRow]) = {
    try {
      if (rowMap.contains(field) && getRowFormat(rowMap(field)).isInstanceOf[FFStringFormat]) {
        JsString(text)
      } else {
        stringToJsValue(text)
      }
    } catch {
      case e: Throwable =>
        stringToJsValue(text)
    }
  }

  /**
   * Sequence-number entries are skipped because normalize adds them later. rowMap lookups throw
   * for names with no row. Child elements recurse with the compound row's own rows.
   */
  def doit(elem: Elem, rows: Seq[FFSchemaRow]): JsValue = {
    val xmlFieldParts = getXmlFieldParts(rows)
      .filterNot(a => a._2 == SequenceNumber())
    val rowMap = rows.flatMap {
      case r: FFSimpleSchemaRow =>
        if (r.name.nonEmpty) {
          Some(r.name -> r)
        } else None
      case r: FFCompoundSchemaRow =>
        if (r.compound.name.nonEmpty) {
          Some(r.compound.name.get -> r)
        } else None
      case _ => None
    }.toMap
    val jsFields = xmlFieldParts.map {
      case (target, accessInfo) =>
        target -> (accessInfo match {
          case SimpleFieldAccess(name) =>
            val r = rowMap(name)
            assert(r.isInstanceOf[FFCompoundSchemaRow])
            val nodes = elem \ name
            val result = nodes.map { n =>
              doit(
                n.asInstanceOf[Elem],
                r.asInstanceOf[FFCompoundSchemaRow].rows
              )
            }
            castToJsArrayIfNeeded(result, r)

          case AttributeAccess(name) =>
            val attrs = elem.attribute(name).getOrElse(List())
            val result = attrs.map { e =>
              if (debug)
                logger.info(s"$target -> attribute $e")
              getJsValue(e.text, target, rowMap)
            }
            // When the element lacks the attribute, attrs is empty and the field becomes null.
            result.headOption.getOrElse(JsNull)

          // With a name, this reads the text of each matching child element; without one, it reads
          // all text under the current element.
          case TextAccess(fieldNameOption) =>
            fieldNameOption match {
              case Some(name) =>
                val nodes = elem \ name
                val r = rowMap(name)
                val result = nodes.map { n =>
                  if (debug)
                    logger.info(s"$target -> inner text ${n.text}")
                  getJsValue(n.text, target, rowMap)
                }
                castToJsArrayIfNeeded(result, r)

              case None =>
                val e = elem.text
                if (debug)
                  logger.info(s"$target -> text $e")
                getJsValue(e, target, rowMap)
            }

          case _ =>
            throw new Exception("unsupported access type")
        })
    }
    JsObject(jsFields.toMap)
  }

  // Reads the "XML_fields()" row value, strips its enclosing characters and
  // parses each "target=access" entry.
  private def getXmlFieldParts(rows: Seq[FFSchemaRow]) = {
    var xmlFields = rows
      .filter {
        case r: FFSimpleSchemaRow => r.name == "XML_fields()"
        case _                    => false
      }
      .head
      .asInstanceOf[FFSimpleSchemaRow]
      .value
      .getValue
    // Drops the first and last characters, the enclosing delimiters, so "[t1=A,t2=B]" gives the
    // pairs ("t1", parse("A")) and ("t2", parse("B")). An entry with no "=" fails on a(1), and a
    // missing XML_fields() row fails on head.
    xmlFields = xmlFields.slice(1, xmlFields.length - 1)
    xmlFields
      .split(",")
      .map(a => a.split("=").take(2))
      .map(a => (a(0), parse(a(1))))
  }

  private def getRowFormat(row: FFSchemaRow): FFAST =
    row match {
      case r: FFSimpleSchemaRow      => r.format
      case r: FFCompoundSchemaRow    => r.compound
      case r: FFConditionalSchemaRow => getRowFormat(r.schemaRow)
    }

  private def castToJsArrayIfNeeded(result: Seq[JsValue],
                                    row:    FFSchemaRow,
  ) = {
    val format = getRowFormat(row)
    // One match on a non-array row gives the bare value. Zero or several matches give a JsArray,
    // and an array-format row always gives an array, even with one element.
    if (!isArrayFormat(format) && result.size == 1) {
      result.head
    } else {
      JsArray(result)
    }
  }

  private def isArrayFormat(format: FFAST) = {
    format match {
      case _: FFStructArrayType  => true
      case _: FFNumberArrayFormat => true
      case _: FFStringArrayFormat => true
      case _ => false
    }
  }

  def parse(content: String): FieldsAccess = {
    // When parsing fails, toOption yields None and get throws NoSuchElementException.
    XMLFieldsProcessor(content).toOption.get
  }

  /**
   * Strips one surrounding pair of quotes, removes the literal two-character sequence backslash-n
   * (not real newlines) and collapses doubled quotes, so "<a b=""1""/>" becomes <a b="1"/>.
   */
  def clean(input: String) = {
    var cleanedInput = input
    cleanedInput = if (input.startsWith("\"") && input.endsWith("\"")) {
      cleanedInput.slice(1, cleanedInput.length - 1)
    } else {
      cleanedInput
    }
    cleanedInput = cleanedInput.replace("\\n", "")
    val pattern = "\"\"(.*?)\"\"".r
    cleanedInput = pattern.replaceAllIn(
      cleanedInput,
      m => {
        "\"" + m.group(1) + "\""
      }
    )
    cleanedInput
  }

}
