/*
 * Converts the fixed-format schema model to and from Play JSON. Data formats, schema rows and
 * compound types each have a hand-written Format. It wraps a macro-derived case-class format in a
 * {"type", "value"} envelope keyed by the class's simple name, and reads by dispatching on that
 * name. Default values mix bare strings, untagged objects and tagged objects. Rows and compound
 * types refer to each other, so every format is a lazy val. A loose Map[String, Any] format
 * handles scalar-valued maps, and an implicit conversion renders a whole FFSchemaRecord as a JSON
 * string.
 */
package io.prophecy.libs

import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.json.Json.JsValueWrapper
import play.api.libs.functional.syntax._
import scala.util.{Success, Failure, Try}
import scala.language.implicitConversions

object FixedFormatSchemaImplicits {

  /**
   * Reads only flat objects whose values are numbers, booleans or strings. A non-object input
   * makes as[JsObject] throw rather than return a JsError. A null, array or nested-object value
   * matches no case and throws a MatchError.
   */
  implicit val mapReads: Reads[Map[String, Any]] = new Reads[Map[String, Any]] {
    override def reads(jv: JsValue): JsResult[Map[String, Any]] =
      JsSuccess(jv.as[JsObject].value.map { case (k, v) =>
        k -> (v match {
          case (jsNumber: JsNumber) =>
            // Narrowest numeric type that can hold the value, falling back to its text form
            jsNumber.asOpt[Long] match {
              case Some(value) => value
              case None =>
                jsNumber.asOpt[Int] match {
                  case Some(value) => value
                  case None =>
                    jsNumber.asOpt[Double] match {
                      case Some(value) => value
                      case None =>
                        jsNumber.asOpt[Float] match {
                          case Some(value) => value
                          case None        => jsNumber.toString
                        }
                    }
                }
            }
          case (jsBoolean: JsBoolean) => jsBoolean.as[Boolean]
          case (jsString: JsString)   => jsString.as[String]
        })
      }.toMap)
  }

  /**
   * Writes each value by its runtime type, so Map("a" -> 1, "b" -> "x") becomes {"a":1,"b":"x"}.
   * Values of any other type, Float included, match no case and throw a MatchError.
   */
  implicit val mapWrites: Writes[Map[String, Any]] = new Writes[Map[String, Any]] {
    override def writes(map: Map[String, Any]): JsValue =
      Json.obj(map.map { case (s, any) =>
        val ret: (String, JsValueWrapper) = any match {
          case _: Int    => s -> JsNumber(any.asInstanceOf[Int])
          case _: Long   => s -> JsNumber(any.asInstanceOf[Long])
          case _: Double => s -> JsNumber(any.asInstanceOf[Double])

          case _: Boolean => s -> JsBoolean(any.asInstanceOf[Boolean])

          case str: String => s -> JsString(str)
        }
        ret
      }.toSeq: _*)

  }

  /**
   * Pairs the two map codecs above so callers that need a single Format pick up both directions.
   */
  implicit lazy val jsonMapFormat: Format[Map[String, Any]] = Format(mapReads, mapWrites)

  /**
   * Macro-derived formats for each concrete data-format class; ffDataFormatFormat uses them for
   * the "value" field. As lazy vals they are built on first use, so they can refer to formats
   * declared later in this object.
   */
  implicit lazy val ffTypeNameFormat       = Json.format[FFTypeName]
  implicit lazy val ffDateTimeFormatFormat = Json.format[FFDateTimeFormat]
  implicit lazy val ffNumberFormatFormat   = Json.format[FFNumberFormat]
  implicit lazy val ffStringFormatFormat   = Json.format[FFStringFormat]
  implicit lazy val ffDateFormatFormat     = Json.format[FFDateFormat]
  implicit lazy val ffUnknownFormat        = Json.format[FFUnknownFormat]
  implicit lazy val ffStringArrayFormat    = Json.format[FFStringArrayFormat]
  implicit lazy val ffNumberArrayFormat    = Json.format[FFNumberArrayFormat]
  implicit lazy val ffVoidFormat           = Json.format[FFVoidFormat]
  implicit lazy val ffBitVectorFormat      = Json.format[FFBitVectorFormat]
  implicit lazy val ffBitVectorArrayFormat = Json.format[FFBitVectorArrayFormat]
  implicit lazy val ffBooleanFormat        = Json.format[FFBooleanFormat]
  implicit lazy val ffStructFormat         = Json.format[FFStructFormat]

  // Sub-types are written as {"type": <class name>, "value": <sub-type json>}
  implicit lazy val ffDataFormatFormat: Format[FFDataFormat] = new Format[FFDataFormat] {
    override def writes(o: FFDataFormat) = {
      // The instance is kept as a Product only to read its class name for the "type" tag. For
      // example, an FFNumberFormat becomes {"type":"FFNumberFormat","value":{...its fields...}}.
      val (prod: Product, sub) = o match {
        case fst: FFDateTimeFormat  => (fst, Json.toJson(fst)(ffDateTimeFormatFormat))
        case fst: FFNumberFormat    => (fst, Json.toJson(fst)(ffNumberFormatFormat))
        case fst: FFStringFormat    => (fst, Json.toJson(fst)(ffStringFormatFormat))
        case fst: FFDateFormat      => (fst, Json.toJson(fst)(ffDateFormatFormat))
        case fst: FFUnknownFormat   => (fst, Json.toJson(fst)(ffUnknownFormat))
        case fst: FFStringArrayFormat => (fst, Json.toJson(fst)(ffStringArrayFormat))
        case fst: FFNumberArrayFormat => (fst, Json.toJson(fst)(ffNumberArrayFormat))
        case fst: FFVoidFormat      => (fst, Json.toJson(fst)(ffVoidFormat))
        case fst: FFBitVectorFormat => (fst, Json.toJson(fst)(ffBitVectorFormat))
        case fst: FFBitVectorArrayFormat => (fst, Json.toJson(fst)(ffBitVectorArrayFormat))
        case fst: FFBooleanFormat   => (fst, Json.toJson(fst)(ffBooleanFormat))
        case fst: FFStructFormat    => (fst, Json.toJson(fst)(ffStructFormat))
        case _ => throw new Exception(s"Invalid SubType: ${o.getClass} for FFDataFormat")
      }
      JsObject(
        Seq(
          "type"  -> JsString(prod.getClass.getSimpleName),
          "value" -> sub
        ))
    }

    // The "type" string must equal a class's simple name exactly, mirroring writes. A missing
    // "type" or "value" key throws from the map lookup. A "value" that fails its format throws
    // from as[...] instead of producing a JsError. Only an unknown type name or a non-object input
    // returns a JsError.
    override def reads(json: JsValue): JsResult[FFDataFormat] = json match {
      case JsObject(v) =>
        v("type") match {
          case JsString(subType) =>
            subType match {
              case "FFDateTimeFormat"  => JsSuccess(v("value").as[FFDateTimeFormat])
              case "FFNumberFormat"    => JsSuccess(v("value").as[FFNumberFormat])
              case "FFStringFormat"    => JsSuccess(v("value").as[FFStringFormat])
              case "FFDateFormat"      => JsSuccess(v("value").as[FFDateFormat])
              case "FFUnknownFormat"   => JsSuccess(v("value").as[FFUnknownFormat])
              case "FFStringArrayFormat" => JsSuccess(v("value").as[FFStringArrayFormat])
              case "FFNumberArrayFormat" => JsSuccess(v("value").as[FFNumberArrayFormat])
              case "FFVoidFormat"      => JsSuccess(v("value").as[FFVoidFormat])
              case "FFBitVectorFormat" => JsSuccess(v("value").as[FFBitVectorFormat])
              case "FFBitVectorArrayFormat" => JsSuccess(v("value").as[FFBitVectorArrayFormat])
              case "FFBooleanFormat"   => JsSuccess(v("value").as[FFBooleanFormat])
              case "FFStructFormat"    => JsSuccess(v("value").as[FFStructFormat])
              case _                   => JsError(s"Invalid object for FFDataFormat: $v")
            }
        }
      case x => JsError(s"Invalid object for FFDefaultVal: $json")
    }
  }

  implicit lazy val ffDefFormat: Format[FFDefaultVal] = new Format[FFDefaultVal] {
    // Untagged case-class formats, local to this codec; writes and reads pick among them by class
    // or by trial.
    lazy val ffStringDefaultValFmt = Json.format[FFStringDefaultVal]
    lazy val ffIntDefaultValFmt    = Json.format[FFIntDefaultVal]
    lazy val ffDoubleDefaultValFmt = Json.format[FFDoubleDefaultVal]
    lazy val ffBooleanDefaultValFmt = Json.format[FFBooleanDefaultVal]
    lazy val ffFloatDefaultValFmt   = Json.format[FFFloatDefaultVal]

    // Defaults that the untagged shapes above cannot tell apart carry a {"type", "value"} envelope.
    private def tagged(o: FFDefaultVal, value: JsValue) =
      Json.obj("type" -> o.getClass.getSimpleName, "value" -> value)

    // The two empty defaults are written as bare strings. Valued defaults are written as plain
    // objects with no type tag; a NULL with a value is tagged.
    override def writes(o: FFDefaultVal): JsValue =
      o match {
        case _: FFNoDefaultVal     => JsString("FFNoDefaultVal")
        // A String payload stays a JSON string; any other payload is rendered through its toString
        // into a JsNumber. So FFNullDefaultVal(Some(5)) becomes
        // {"type":"FFNullDefaultVal","value":5}. A non-string payload whose text is not numeric
        // throws when BigDecimal parses it.
        case fst @ FFNullDefaultVal(Some(v: String)) => tagged(fst, JsString(v))
        case fst @ FFNullDefaultVal(Some(v)) => tagged(fst, JsNumber(BigDecimal(v.toString)))
        // Reached only when the NULL default carries no value, since both Some cases are matched
        // first.
        case _: FFNullDefaultVal   => JsString("FFNullDefaultVal")
        case fst: FFStringDefaultVal => Json.toJson(fst)(ffStringDefaultValFmt)
        case fst: FFIntDefaultVal    => Json.toJson(fst)(ffIntDefaultValFmt)
        case fst: FFDoubleDefaultVal => Json.toJson(fst)(ffDoubleDefaultValFmt)
        case fst: FFBooleanDefaultVal => tagged(fst, Json.toJson(fst)(ffBooleanDefaultValFmt))
        case fst: FFFloatDefaultVal   => tagged(fst, Json.toJson(fst)(ffFloatDefaultValFmt))
        // The expression is kept as its text and can only be written.
        case fst: FFExpressionDefaultVal => tagged(fst, JsString(fst.toString))
      }

    // Inputs come in three shapes: a bare string names an empty default, an object with a "type"
    // key is a tagged default, and any other object is tried against the untagged formats.
    override def reads(json: JsValue): JsResult[FFDefaultVal] = json match {
      case JsString(v) =>
        v match {
          case "FFNoDefaultVal"   => JsSuccess(FFNoDefaultVal())
          case "FFNullDefaultVal" => JsSuccess(FFNullDefaultVal())
          case _                  => JsError(s"Invalid Json Value Type for pDefaultVal: $v")
        }
      case jso: JsObject if jso.keys.contains("type") =>
        jso("type").as[String] match {
          case "FFBooleanDefaultVal" => jso("value").validate[FFBooleanDefaultVal](ffBooleanDefaultValFmt)
          case "FFFloatDefaultVal"   => jso("value").validate[FFFloatDefaultVal](ffFloatDefaultValFmt)
          // Restores the payload's Scala type from the JSON number. 5 has scale 0 and fits an Int,
          // so it reads back as Int 5. 5.5 and 5.0 both have a positive scale and read back as
          // Doubles. A non-number payload must be a string, or as[String] throws.
          case "FFNullDefaultVal"    => JsSuccess(FFNullDefaultVal(Some(jso("value") match {
              case JsNumber(n) => if (n.isValidInt && n.scale <= 0) n.toInt else n.toDouble
              case v           => v.as[String]
            })))
          // Tagged FFExpressionDefaultVal objects land here too and are rejected.
          case other                 => JsError(s"Invalid object for pDefaultVal: $other")
        }
      case jso: JsObject =>
        // The untagged formats are tried in order String, Int, Double, and the first that parses
        // wins, so reordering changes the result for any object that fits more than one. If all
        // three fail, .get throws on None, and Try turns that into a JsError.
        Try(
          json
            .asOpt[FFStringDefaultVal](ffStringDefaultValFmt)
            .orElse(json.asOpt[FFIntDefaultVal](ffIntDefaultValFmt))
            .orElse(json.asOpt[FFDoubleDefaultVal](ffDoubleDefaultValFmt))
            .get) match {
          case Success(value)     => JsSuccess(value)
          case Failure(exception) => JsError(s"Invalid object for pDefaultVal: $jso, $exception")
        }
      case x => JsError(s"Invalid object for pDefaultVal: $json")
    }
  }

  // rows are read and written lazily, as FFSchemaRow and FFCompoundSchemaRow formats refer to each other.
  implicit lazy val ffCompoundSchemaRowReadFmt: Reads[FFCompoundSchemaRow] = (
    (JsPath \ "compound").read[FFCompoundType](ffCompoundTypeFmt) ~
      (JsPath \ "rows")
        .lazyRead(Reads.seq[FFSchemaRow](ffSchemaRowFmt))
  )(FFCompoundSchemaRow)

  /**
   * Writes {"compound": <tagged compound type>, "rows": [<tagged rows>]}, the shape
   * ffCompoundSchemaRowReadFmt expects. The two directions are separate values because
   * ffSchemaRowFmt calls each one explicitly.
   */
  implicit lazy val ffCompoundSchemaRowWriteFmt: OWrites[FFCompoundSchemaRow] = (
    (JsPath \ "compound").write[FFCompoundType](ffCompoundTypeFmt) ~
      (JsPath \ "rows").lazyWrite(Writes.seq[FFSchemaRow](ffSchemaRowFmt))
  )(unlift(FFCompoundSchemaRow.unapply _))

  /**
   * Macro-derived formats for the remaining row kinds; ffSchemaRowFmt puts their output inside its
   * envelope.
   */
  implicit lazy val ffSimpleSchemaRowFmt        = Json.format[FFSimpleSchemaRow]
  implicit lazy val ffConditionSchemaRowFmt     = Json.format[FFConditionalSchemaRow]
  implicit lazy val ffIncludeFileRowFmt         = Json.format[FFIncludeFileRow]
  implicit lazy val ffMarkerIncludeFileRowFmt   = Json.format[FFMarkerIncludeFileRow]

  implicit lazy val ffSchemaRowFmt: Format[FFSchemaRow] = new Format[FFSchemaRow] {
    override def writes(o: FFSchemaRow): JsValue = {
      // Compound rows go through the hand-built writer above rather than a macro format, so their
      // nested rows are written with their own type tags.
      val (prod: Product, sub) = o match {
        case fst: FFSimpleSchemaRow   => (fst, Json.toJson(fst)(ffSimpleSchemaRowFmt))
        case fst: FFCompoundSchemaRow => (fst, Json.toJson(fst)(ffCompoundSchemaRowWriteFmt))
        case fst: FFConditionalSchemaRow =>
          (fst, Json.toJson(fst)(ffConditionSchemaRowFmt))
        case fst: FFIncludeFileRow       => (fst, Json.toJson(fst)(ffIncludeFileRowFmt))
        case fst: FFMarkerIncludeFileRow => (fst, Json.toJson(fst)(ffMarkerIncludeFileRowFmt))
        case _ => throw new Exception(s"Invalid SubType for pSchemaRow: $o")
      }
      JsObject(
        Seq(
          "type"  -> JsString(prod.getClass.getSimpleName),
          "value" -> sub
        ))
    }
    // Reads the "value" with the format that matches the tag, the compound-row reader included. As
    // in the data-format reader, missing keys or a malformed "value" throw instead of returning a
    // JsError.
    override def reads(json: JsValue): JsResult[FFSchemaRow] = json match {
      case JsObject(v) =>
        v("type") match {
          case JsString(subType) =>
            val value = v("value")
            subType match {
              case "FFSimpleSchemaRow"      => JsSuccess(value.as[FFSimpleSchemaRow](ffSimpleSchemaRowFmt))
              case "FFCompoundSchemaRow"    => JsSuccess(value.as[FFCompoundSchemaRow](ffCompoundSchemaRowReadFmt))
              case "FFConditionalSchemaRow" => JsSuccess(value.as[FFConditionalSchemaRow](ffConditionSchemaRowFmt))
              case "FFIncludeFileRow"       => JsSuccess(value.as[FFIncludeFileRow](ffIncludeFileRowFmt))
              case "FFMarkerIncludeFileRow" => JsSuccess(value.as[FFMarkerIncludeFileRow](ffMarkerIncludeFileRowFmt))
              case _                        => JsError(s"Invalid object for pSchemaRow: $subType")
            }
        }
      case x => JsError(s"Invalid object for pSchemaRow: $json")
    }
  }

  /**
   * Macro-derived format for the whole record; ffSchemaRecordToString uses it.
   */
  implicit lazy val ffSchemaRecord = Json.format[FFSchemaRecord]

  implicit lazy val ffStructTypeFmt       = Json.format[FFStructType]
  implicit lazy val ffStructArrayTypeFmt  = Json.format[FFStructArrayType]
  implicit lazy val ffUnionTypeFmt        = Json.format[FFUnionType]
  /**
   * Uses the same envelope as rows and data formats, with the simple class name as the tag. A
   * compound row therefore nests one envelope inside another.
   */
  implicit lazy val ffCompoundTypeFmt: Format[FFCompoundType] = new Format[FFCompoundType] {

    override def writes(o: FFCompoundType): JsValue = {
      val (prod: Product, sub) = o match {
        case fst: FFStructType      => (fst, Json.toJson(fst)(ffStructTypeFmt))
        case fst: FFUnionType       => (fst, Json.toJson(fst)(ffUnionTypeFmt))
        case fst: FFStructArrayType => (fst, Json.toJson(fst)(ffStructArrayTypeFmt))
        case _ => throw new Exception(s"Invalid SubType: ${o.getClass} for pDataFormat")
      }

      JsObject(
        Seq(
          "type"  -> JsString(prod.getClass.getSimpleName),
          "value" -> sub
        ))
    }

    // Dispatches on the tag like the other readers. Only an unknown tag or a non-object input
    // gives a JsError, while a malformed "value" throws.
    override def reads(json: JsValue): JsResult[FFCompoundType] = json match {
      case JsObject(v) =>
        v("type") match {
          case JsString(subType) =>
            subType match {
              case "FFStructType"      => JsSuccess(v("value").as[FFStructType])
              case "FFUnionType"       => JsSuccess(v("value").as[FFUnionType])
              case "FFStructArrayType" => JsSuccess(v("value").as[FFStructArrayType])
              case _                   => JsError(s"Invalid object for FFDataFormat: $v")
            }
        }
      case x => JsError(s"Invalid object for pDefaultVal: $json")
    }
  }

  /**
   * Lets an FFSchemaRecord be passed where a String is expected; the result is compact JSON with
   * no whitespace. Reading that string back needs Json.parse followed by the ffSchemaRecord
   * format.
   */
  implicit def ffSchemaRecordToString(schema: FFSchemaRecord): String =
    Json.stringify(Json.toJson(schema)(ffSchemaRecord))

}
